/*
 * Runs the startup sequence again every time the screen resumes. A background task clears the
 * cached user and data, pauses one second, and starts two threads that are never waited on: one
 * sets up location, the other prunes the image disk cache, creates the cache directory and logs
 * referral parameters. It then reduces connectivity, a version check run at most once per 4 hours,
 * and login state to one of four result strings, which onPostExecute turns into navigation or a
 * changed image. Both time limits keep their last-run time in DataHandler preferences as
 * "yyyy-MM-dd HH:mm:ss" text.
 */
package com.talterel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.InternetFetcher;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.ReferralReceiver;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Splash screen that runs the startup checks on every resume. It then either opens ActMain or
 * ActCountries and closes, or swaps the logo for the retry image or the update image.
 */
public class ActSplash extends PinActivity {

	/**
	 * Created when the activity is built, so its Runnables run on the main thread and may touch
	 * views or start activities.
	 */
	private Handler handler = new Handler();
	private ImageView nointernettryagain;
	private ImageView updateavaiable;
	private ImageView logo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);

		logo = (ImageView) findViewById(R.id.imageView1);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Posting defers the task until onResume has returned, and a new doChecks is made each
		// time because an AsyncTask instance can execute only once.
		handler.post(new Runnable() {
			public void run() {
				new doChecks().execute();
			}
		});
	}

	private class doChecks extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {

			ActMain.clearUser();
			DataHandler.clearData();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Started without being joined, so navigation can happen before either thread has
			// finished.
			new Thread(new Runnable() {
				public void run() {
					StaticTools.setLocationManager(ActSplash.this, ActSplash.this);
				}
			}).start();

			new Thread(new Runnable() {
				public void run() {
					// delete old files
					deleteOldFiles(false);
					// check createimagecachedir
					File cacheDir = new File(StaticTools.getImageCacheDir(ActSplash.this));
					if (cacheDir != null && !cacheDir.exists()) {
						cacheDir.mkdir();
					}

					Map<String, String> retrieveReferralParams = ReferralReceiver.retrieveReferralParams(ActSplash.this);
					if (retrieveReferralParams != null && !retrieveReferralParams.isEmpty()) {
						Mint.logEvent("Referral", MintLogLevel.Info, "name", retrieveReferralParams.toString());
					}

				}
			}).start();

			// The order sets priority: offline skips the version request entirely, and an
			// available update blocks routing by login state.
			if (!StaticTools.isConnected(ActSplash.this)) {
				return "NOINTERNET";
			} else {
				if (thereIsNewer()) {
					return "UPDATEAVAIABLE";
				} else {
					String uid = StaticTools.getUniqueID(ActSplash.this);
					// A uid counts only when longer than 5 characters, e.g. "ab123" (5) is treated
					// as unregistered even when logged in.
					if (!DataHandler.getUserLoggedIn(ActSplash.this) || uid == null || uid.length() <= 5) {
						Mint.setUserIdentifier("UNREGISTERED");
						return "UNREGISTERED";

					} else {
						Mint.setUserIdentifier(uid);
						return "REGISTERED";
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground always returns one of the four constants, so result is never null
			// here.
			if (result.equals("NOINTERNET")) {
				showNoInternetDialog();
			} else if (result.equals("UPDATEAVAIABLE")) {
				showUpdateAvailableDialog();
			} else if (result.equals("REGISTERED")) {
				// A delay of 0 still queues the switch until after onPostExecute returns; finish
				// keeps the splash out of the back stack.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActSplash.this.startActivity(new Intent(ActSplash.this, ActMain.class));
						finish();
					}
				}, 0);
			} else if (result.equals("UNREGISTERED")) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActSplash.this.startActivity(new Intent(ActSplash.this, ActCountries.class));
						finish();
					}
				}, 0);
			}

		}

		private void showUpdateAvailableDialog() {
			updateavaiable = (ImageView) findViewById(R.id.updateavaiable);
			updateavaiable.setVisibility(View.VISIBLE);
			logo.setVisibility(View.GONE);
		}

		private void showNoInternetDialog() {
			nointernettryagain = (ImageView) findViewById(R.id.nointernettryagain);
			nointernettryagain.setVisibility(View.VISIBLE);
			logo.setVisibility(View.GONE);
		}

		/**
		 * The first call only stores the current time and returns false. Later calls do nothing
		 * until more than 4 hours have passed, then store the new time before fetching, so a
		 * failed fetch still waits another 4 hours.
		 */
		private boolean thereIsNewer() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String newerTag = "newerchecktime";

			SharedPreferences settings = DataHandler.getPreferences(ActSplash.this);
			SharedPreferences.Editor editor = settings.edit();

			String saved_date_str = settings.getString(newerTag, null);
			Date saved_date;

			if (saved_date_str != null) {
				try {
					saved_date = sdf.parse(saved_date_str);
					Date current_date = new Date();
					boolean newdays = false;

					// 14,400,000 ms, which fits in int.
					long check_time = 1000 * 60 * 60 * 4;// 4ora

					newdays = current_date.getTime() - saved_date.getTime() > check_time;

					if (newdays) {
						StaticTools.Log("checking for new version...");
						// ok...now save again
						editor.putString(newerTag, sdf.format(current_date));
						editor.commit();
						int oldVerC = 0;
						try {
							PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
							oldVerC = pi.versionCode;
						} catch (PackageManager.NameNotFoundException e) {
						}
						String result = new InternetFetcher().postData("http://www.version-check.example/version.php?app=" + getPackageName(), new ArrayList<>(0));
						int newVerC = 0;
						try {
							// A null reply throws inside trim and non-numeric text fails parseInt;
							// both are caught and leave 0, so no update is reported.
							newVerC = Integer.parseInt(result.trim());
						} catch (Exception e) {
						}

						return newVerC > oldVerC;
					} else {
						return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				Date current_date = new Date();
				// ok... now save this as the last check date
				editor.putString(newerTag, sdf.format(current_date));
				editor.commit();
				return false;
			}

		}
	}

	public void nointernettryagain(View v) {
		new doChecks().execute();
	}

	/**
	 * Falls back to the fixed package name only when looking up the installed package fails.
	 */
	public void updateavaiable(View v) {
		// update...
		String packageName = "com.talterel.android";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		StaticTools.openURL(ActSplash.this, "https://play.google.com/store/apps/details?id=" + packageName);
	}

	/**
	 * forced clears the disk cache at once and leaves the timestamp alone. Otherwise it follows
	 * thereIsNewer's scheme under the "oldfiles_date" key with a 3-hour limit (10,800,000 ms), so
	 * the first run only records the time.
	 */
	private void deleteOldFiles(boolean forced) {
		if (forced) {
			StaticTools.Log("deleting old files FORCED...");
			ImageLoader.getInstance().clearDiscCache();
			return;
		}
		// one time every 3h will prune imageviews
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SharedPreferences settings = DataHandler.getPreferences(this);
		SharedPreferences.Editor editor = settings.edit();

		String saved_date_str = settings.getString("oldfiles_date", null);
		Date saved_date;

		if (saved_date_str != null) {
			try {
				saved_date = sdf.parse(saved_date_str);
				Date current_date = new Date();
				boolean newdays = false;

				long check_time = 1000 * 60 * 60 * 3;// 3ora

				newdays = current_date.getTime() - saved_date.getTime() > check_time;

				if (newdays) {
					StaticTools.Log("deleting old files...");
					// ok...now save again
					editor.putString("oldfiles_date", sdf.format(current_date));
					editor.commit();

					ImageLoader.getInstance().clearDiscCache();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			Date current_date = new Date();
			// ok... now save this as the oldfiles date
			editor.putString("oldfiles_date", sdf.format(current_date));
			editor.commit();
		}
	}
}
