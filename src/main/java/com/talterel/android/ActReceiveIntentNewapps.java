package com.talterel.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.InstallReceiver;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

/**
 * Started from a notification. Every path ends by finishing this activity.
 */
public class ActReceiveIntentNewapps extends Activity {

	@Override
	public void onResume() {
		super.onResume();

		// Stays -1 when extras are missing or unreadable, and that value leads to an immediate
		// finish.
		int notifID = -1;

		if (getIntent() != null && getIntent().getExtras() != null) {
			try {
				notifID = getIntent().getExtras().getInt("NOTIF_ID");
			} catch (Exception e) {
			}
		}
		if (notifID == InstallReceiver.NOTIF_IDD) { // we know that this requires action and notif id.
			// The network call runs off the UI thread, and finish() is posted back to the UI
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// we add it as an installed app
						// so next time it is not requested as a possible
						// "new" app
						String appPackageName = getIntent().getExtras()
								.getString("APPPACKNAME"); // package name of the
															// existing
															// application on the
															// phone

						int notifIdToCancel = getIntent().getExtras()
								.getInt("IDTOCANCEL"); // notif id of the notif
														// that was clicked

						String res = DataHandler.sendInstalledApps(ActReceiveIntentNewapps.this, appPackageName + "|");
						// Only an "ADDED" reply records the app locally and cancels the clicked
						// notification.
						if (res.equals("ADDED")) {
							ArrayList<String> newAppInst = new ArrayList<String>(1);
							newAppInst.add(appPackageName);
							StaticTools.getDataBaseHandler(ActReceiveIntentNewapps.this).addInstalledApps(newAppInst);

							// first cancel our notification
							NotificationManager mNotifyManager = (NotificationManager) ActReceiveIntentNewapps.this
							        .getSystemService(Context.NOTIFICATION_SERVICE);
							mNotifyManager.cancel(notifIdToCancel);
						}
						// then close this activity
						ActReceiveIntentNewapps.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});

					} catch (Exception e) {
						// A failed call closes this activity too.
						ActReceiveIntentNewapps.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				}
			}).start();
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}

	}

}
