/*
 * Broadcast receiver for package installs and removals. A removal deletes the package from the
 * installed-apps table via StaticTools.getDataBaseHandler; an install of a package not yet
 * recorded there and not containing com.android posts a notification whose action opens
 * ActReceiveIntentNewapps with the package name and the notification's id, and whose tap opens
 * ActSplash.
 */
package com.talterel.android.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.talterel.android.ActReceiveIntentNewapps;
import com.talterel.android.ActSplash;
import com.talterel.android.R;
import com.talterel.android.models.PInfo;

import java.util.ArrayList;
import java.util.Random;

public class InstallReceiver extends BroadcastReceiver {

	public static final String NOTIF_ID = "NOTIF_ID";
	public static final String IDTOCANCEL = "IDTOCANCEL";
	public static final String APPPACKNAME = "APPPACKNAME";
	public static final int NOTIF_IDD = 42;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// Data strings look like package:com.example.app, so stripping the prefix leaves
			// com.example.app.
			String instPacName = intent.getDataString().replace("package:", "");
			StaticTools.getDataBaseHandler(ctx).deleteInstalledApp(instPacName);
		}

		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Random id from 0 to 9998, used both as the notification id and as the action's
			// request code.
			int randID = new Random(System.currentTimeMillis()).nextInt(9999);
			String instPacName = intent.getDataString().replace("package:", "");

			ArrayList<String> prevInstalledApps = StaticTools.getDataBaseHandler(ctx)
					.getPrevInstalledApps();
			// The com.android check matches anywhere in the name, not only at the start.
			if ((!prevInstalledApps.contains(instPacName))
					&& (!instPacName.contains("com.android"))) {
				PInfo app = StaticTools.getAppFromPackage(ctx, instPacName);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
						.setAutoCancel(true)
						.setLargeIcon(StaticTools.drawableToBitmap(app.getIcon()))
						.setSmallIcon(R.drawable.notification)
						.setContentTitle(ctx.getString(R.string.app_name))
						.setContentText(ctx.getString(R.string.installnewapptitle) + " "
								+ app.getAppname());

				int icon = R.drawable.ic_note_add_white_36dp;
				String title = ctx.getString(R.string.installnewappaction);

				Intent actionIntent = new Intent(ctx, ActReceiveIntentNewapps.class);
				actionIntent.putExtra(NOTIF_ID, NOTIF_IDD);
				// IDTOCANCEL carries the id the notification is posted under, while NOTIF_ID
				// always carries 42.
				actionIntent.putExtra(IDTOCANCEL, randID);
				actionIntent.putExtra(APPPACKNAME, instPacName);
				// The notification id as request code gives each notification's action its own
				// PendingIntent and extras.
				PendingIntent pIntent = PendingIntent.getActivity(ctx, randID, actionIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setAutoCancel(true);
				mBuilder.addAction(icon, title, pIntent);
				NotificationManager mNotifyManager = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// A max of 0 with indeterminate false shows no progress bar.
				mBuilder.setProgress(0, 0, false);

				Intent resultIntent = new Intent(ctx, ActSplash.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT, so every notification's tap shares one
				// PendingIntent for ActSplash.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				mNotifyManager.notify(randID, mBuilder.build());
			}
		}
	}
}
