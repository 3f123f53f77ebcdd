/*
 * Tests how the app tracks installed apps and reports clicks, against a server started for usr_eva
 * before each test. Packages are added through Robolectric's package manager shadow. Package
 * broadcasts are handed by the test to each receiver registered for that action. stored and clicks
 * read the app's database through new DataBaseHandler instances, and recommendations reads what
 * the server derived from Eva's apps. Tests cover the new-apps screen, install notifications,
 * upgrading a version-1 database, batched click sending, the install referrer, and the re-shown
 * alert.
 */
package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talterel.android.models.PInfo;
import com.talterel.android.tools.DataBaseHandler;
import com.talterel.android.tools.ReferralReceiver;
import com.talterel.android.tools.StaticTools;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The device's installed apps found, sent and stored, install broadcasts, click
 * reporting and the install referrer; the database upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest
{
	@Before
	public void reset() throws Exception
	{
		AppRun.startServer("usr_eva");
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	static void install(String pkg)
	{
		// Only the package name is set, which is enough for the app's next scan of installed
		// packages to find it.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	/** Delivers a package broadcast as the system does (Robolectric registers receivers without their data scheme). */
	static void broadcast(String action, String pkg)
	{
		// The package: data URI matches what the system puts on package broadcasts. Each matching
		// receiver runs on this thread, so its work is started by the time this returns.
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction(action))
				w.getBroadcastReceiver().onReceive(app(), intent);
	}

	// Read through a connection of their own: the app's handler closes its one after each call.
	// Holding the app's handler (its getWritableDatabase is synchronized on it) keeps the app's
	// threads from making the database at the same time as this one.
	static List<String> stored()
	{
		synchronized (StaticTools.getDataBaseHandler(app()))
		{
			return new DataBaseHandler(app()).getPrevInstalledApps();
		}
	}

	// The app empties the table by dropping and making it again: a read between the two finds none.
	static int clicks()
	{
		try
		{
			// Each stored click ends with a comma, for example "104|1000,". Splitting with -1
			// keeps the trailing empty piece, so one click gives two pieces and a count of 1, and
			// an empty string gives 0. The value -1 marks a read that hit the dropped table.
			return new DataBaseHandler(app()).getAllClickedEntities().split(",", -1).length - 1;
		}
		catch (SQLiteException e)
		{
			return -1;
		}
	}

	/** What the server recommends to Eva from the apps it holds for her. */
	static String recommendations()
	{
		return AppRun.serverGet("recommendations/getrecs?uid=usr_eva");
	}

	@Test
	public void newAppsFoundAfterTheFirstRunAreSent()
	{
		StaticTools.checkForNewInstalledApps(app());	// first run: stores the list, shows nothing
		assertTrue(AppRun.until(() -> stored().contains(app().getPackageName())));
		install("com.example.trailmap");
		install("com.example.lenslab");
		StaticTools.checkForNewInstalledApps(app());
		Activity found = AppRun.follow(1000);
		ListView list = found.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		// The order of the two found apps is not fixed, so the lenslab row is looked up.
		int lens = ((PInfo) list.getAdapter().getItem(0)).getPname().equals("com.example.lenslab") ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(lens, null, list), lens, lens);
		// Rows start checked, and one click unchecks lenslab.
		assertFalse(((CheckBox) list.getAdapter().getView(lens, null, list).findViewById(R.id.friendCheckBox)).isChecked());
		// Back does not close the screen here.
		found.onBackPressed();
		assertFalse(found.isFinishing());
		found.findViewById(R.id.send).performClick();
		assertTrue(found.isFinishing());
		// Send closes the screen and stores lenslab locally even though it was unchecked. Only
		// trailmap reaches the server, so its Travel shows up in recommendations and lenslab's
		// Photography does not.
		assertTrue(AppRun.until(() -> stored().contains("com.example.lenslab")));
		String recs = recommendations();
		assertTrue(recs, recs.contains("Travel") && !recs.contains("Photography"));

		StaticTools.checkForNewInstalledApps(app());	// nothing new since
		assertNull(AppRun.nextStarted(300));
		install("com.example.beatbox");
		StaticTools.checkForNewInstalledApps(app());
		Activity again = AppRun.follow(1000);
		// Only beatbox is new. Two Backs are needed before this screen closes.
		assertEquals(1, ((ListView) again.findViewById(R.id.listView1)).getCount());
		again.onBackPressed();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void installNotificationSendsAppAndRemovalForgetsIt()
	{
		install("com.example.tilequest");
		install("com.example.lenslab");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.tilequest");
		AppRun.until(() -> false, 50);	// the notification id is seeded from the clock
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.lenslab");
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// One notification per broadcast: 2 for the two packages.
		assertEquals(2, shown.size());
		for (Notification n : shown)
		{
			// The first action of each notification carries a saved intent. The screen it opens
			// finishes on its own, clearing that notification and storing the app.
			Activity r = AppRun.open(shadowOf(n.actions[0].actionIntent).getSavedIntent());
			assertTrue(AppRun.until(r::isFinishing));
		}
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(stored().contains("com.example.tilequest") && stored().contains("com.example.lenslab"));
		assertTrue(recommendations().contains("Games"));

		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.tilequest");
		// The removal broadcast runs synchronously on this thread, so the app is gone from the
		// stored list at once.
		assertFalse(stored().contains("com.example.tilequest"));
	}

	@Test
	public void upgradeFromVersionOneKeepsClicksAndAddsInstalledApps()
	{
		// A database left at version 1, holding only the clickedevents table with one click, so
		// opening it through the app's handler runs the upgrade.
		app().getDatabasePath("Talterel").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("Talterel"), null);
		old.execSQL("CREATE TABLE clickedevents(id INTEGER PRIMARY KEY, entityID TEXT, entityDate TEXT)");
		old.execSQL("INSERT INTO clickedevents(entityID, entityDate) VALUES ('104', '1000')");
		old.setVersion(1);
		old.close();
		DataBaseHandler db = StaticTools.getDataBaseHandler(app());
		// The old click survives the upgrade in id|date form followed by a comma.
		assertEquals("104|1000,", db.getAllClickedEntities());
		db.addInstalledAppFromTalterel("https://play.google.com/store/apps/details?id=com.example.starhop");
		assertEquals(List.of("com.example.starhop"), db.getPrevInstalledApps());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void clicksSentFromTheTenthWhenConnected() throws Exception
	{
		DataBaseHandler db = StaticTools.getDataBaseHandler(app());
		// "10" + i gives ids 101 to 109. Ids 110 and 111 follow below.
		for (int i = 1; i <= 9; i++)
			db.addClickedEntity("10" + i);
		AppRun.until(() -> false, 300);
		assertEquals(9, clicks());
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no network the tenth click is stored but not sent, and the count reaches 10.
		shadowOf(cm).setActiveNetworkInfo(null);
		db.addClickedEntity("110");
		AppRun.until(() -> false, 300);
		assertEquals(10, clicks());

		shadowOf(cm).setActiveNetworkInfo(online);
		Object server = ReflectionHelpers.getField(AppRun.server, "store");
		synchronized (server)	// the server answers nothing meanwhile: the click must not wait for it
		{
			// The click is stored at once (11) even while the server can answer nothing.
			db.addClickedEntity("111");
			assertEquals(11, clicks());
		}
		// Once the server is free, all clicks are sent and the table empties.
		assertTrue(AppRun.until(() -> clicks() == 0));
		String sent = ((List<String>) ReflectionHelpers.getField(server, "clicks")).get(0);
		// The first batch the server records starts at 101 and includes 110 and 111, so all eleven
		// go out together.
		assertTrue(sent, sent.startsWith("101|") && sent.contains(",110|") && sent.contains(",111|"));
	}

	@Test
	public void referrerStoredAndReadBySplash()
	{
		// The referrer arrives URL-encoded. Once decoded, it holds two parameters, utm_source and
		// utm_medium.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail"));
		assertTrue(AppRun.until(() -> ReferralReceiver.retrieveReferralParams(app()).size() == 2));
		// Opening through the launch intent makes the app read the stored referrer, which it logs
		// under the Mint tag.
		AppRun.open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		assertTrue(AppRun.until(() -> ShadowLog.getLogsForTag("Mint").stream()
				.anyMatch(l -> l.msg.contains("Referral") && l.msg.contains("utm_source=news") && l.msg.contains("utm_medium=mail"))));
	}

	/** The "select something" alert, open when its screen is destroyed, shows again on the next such screen. */
	@Test
	public void alertShowsAgainAfterItsScreenIsDestroyed()
	{
		StaticTools.checkForNewInstalledApps(app());
		assertTrue(AppRun.until(() -> stored().contains(app().getPackageName())));
		install("com.example.trailmap");
		AlertDialog shown = null;
		for (int i = 0; i < 2; i++)
		{
			StaticTools.checkForNewInstalledApps(app());
			Activity found = AppRun.follow(1000);
			ListView list = found.findViewById(R.id.listView1);
			// Tapping the only row unchecks it, so Send finds nothing selected and shows the
			// alert.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			found.findViewById(R.id.send).performClick();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Each round must show a newly made alert. After the first screen is destroyed with
			// its alert still open, the second screen shows its own alert instead of reusing the
			// first.
			assertTrue(alert != shown && alert.isShowing());
			shown = alert;
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(found);
		}
	}
}
