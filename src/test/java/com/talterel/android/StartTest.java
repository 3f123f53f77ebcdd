/*
 * Robolectric tests that open ActSplash against AppRun's server and check what it shows or which
 * activity it starts next. Each test starts the server itself, with "usr_alice" or an empty
 * string, and the @After method stops it. The network is cut through the ConnectivityManager
 * shadow. The last version-check time is written straight into DataHandler's preferences, so each
 * case is reached without waiting.
 */
package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.talterel.android.tools.DataHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** ActSplash's checks (connection, the 4-hour version check) and its routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void stop()
	{
		// Runs after each test, passed or failed, since every test starts the server.
		AppRun.server.stop();
	}

	/**
	 * Stores a check time msAgo milliseconds back, e.g. 3 * 3600 * 1000 for three hours ago;
	 * commit() writes it before the next splash opens.
	 */
	private static void setLastCheck(long msAgo)
	{
		DataHandler.getEditor(app()).putString("newerchecktime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - msAgo))).commit();
	}

	private static boolean shown(ActSplash splash, int id)
	{
		return splash.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void routesByStateAndRetriesWhenOffline()
	{
		AppRun.startServer("");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network from here on; online is kept to put it back later.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActSplash splash = AppRun.open(ActSplash.class);
		AppRun.until(() -> shown(splash, R.id.nointernettryagain));
		assertEquals(View.GONE, splash.findViewById(R.id.imageView1).getVisibility());
		// While offline nothing is started, even once the retry view shows.
		assertNull(AppRun.nextStarted(1500));

		shadowOf(cm).setActiveNetworkInfo(online);
		splash.findViewById(R.id.nointernettryagain).performClick();
		// With the network restored, the retry tap alone leads on to ActCountries.
		assertEquals(ActCountries.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void signedInOpensMain()
	{
		AppRun.startServer("usr_alice");
		ActSplash splash = AppRun.open(ActSplash.class);
		assertEquals(ActMain.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void versionCheckAtMostEveryFourHours()
	{
		AppRun.startServer("");
		// The server reports version 99 for this package, so a check that runs finds an update.
		AppRun.server.setVersionCode(app().getPackageName(), 99);
		// first run: only the time is stored
		AppRun.open(ActSplash.class);
		assertEquals(ActCountries.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
		assertNotNull(DataHandler.getPreferences(app()).getString("newerchecktime", null));
		// within 4 h: no check
		setLastCheck(3 * 3600 * 1000L);
		AppRun.open(ActSplash.class);
		assertEquals(ActCountries.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
		// after 4 h: the newer version shows the update image, whose tap opens the store listing
		setLastCheck(5 * 3600 * 1000L);
		ActSplash splash = AppRun.open(ActSplash.class);
		AppRun.until(() -> shown(splash, R.id.updateavaiable));
		assertEquals(View.GONE, splash.findViewById(R.id.imageView1).getVisibility());
		// The update screen holds the splash: no activity follows.
		assertNull(AppRun.nextStarted(1500));
		splash.findViewById(R.id.updateavaiable).performClick();
		Intent store = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), store.getDataString());
	}
}
