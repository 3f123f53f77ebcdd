package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static com.talterel.android.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's sidebar, tabs and start-up work. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/** Fresh server and app state for uid, country DE, the installed apps last uploaded at uploaded. */
	static void prepare(String uid, long uploaded) throws Exception
	{
		AppRun.startServer(uid);
		DataHandler.setCountryISO(app(), "DE");
		app().getSharedPreferences("uploadnewapps", 0).edit().putLong("uploadnewappstime", uploaded).commit();
		ReflectionHelpers.setStaticField(CommunityFragment.class, "selection", 0);
	}

	/** ActMain of uid, with the sidebar filled from the server; no upload due. */
	static ActMain openMain(String uid) throws Exception
	{
		prepare(uid, System.currentTimeMillis());
		return openMain();
	}

	static ActMain openMain()
	{
		ActMain main = AppRun.open(ActMain.class);
		View name = main.findViewById(R.id.sideproftext);
		assertTrue(until(() -> !text(name).isEmpty() && !text(name).equals(main.getString(R.string.profile))
				|| !DataHandler.getUserLoggedIn(app()) || !StaticTools.isConnected(app())));
		return main;
	}

	static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	/** The screen started next, e.g. ".ActLogin"; null when none starts. */
	static String started()
	{
		Intent next = AppRun.nextStarted(2000);
		return next == null ? null : next.getComponent().getShortClassName();
	}

	/** The id of the app the next started screen shows; null when no ActAppDetails starts. */
	static String openedApp() throws Exception
	{
		return ".ActAppDetails".equals(started()) ? (String) ReflectionHelpers.getStaticField(ActAppDetails.class, "appid") : null;
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	@Test
	public void sidebarTabsAndInviteBadge() throws Exception
	{
		ActMain main = openMain("usr_alice");
		assertEquals("Alice Meyer", text(main.findViewById(R.id.sideproftext)));
		// usr_eva's invite to usr_alice
		assertEquals("1 new invite", text(main.findViewById(R.id.sideincommingtext)));
		View badge = main.findViewById(R.id.menunotification);
		assertTrue(badge.isShown());
		assertEquals("1", text(main.findViewById(R.id.menunotification)));
		AppRun.resumeAgain(main);	// a return to the main screen keeps the count and badge
		assertEquals("1 new invite", text(main.findViewById(R.id.sideincommingtext)));
		assertTrue(badge.isShown());
		ActMain again = openMain();	// a new main screen (e.g. turned) fills its sidebar from the held profile
		assertEquals("1 new invite", text(again.findViewById(R.id.sideincommingtext)));
		assertTrue(again.findViewById(R.id.menunotification).isShown());

		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Trending", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		assertTrue(main.findViewById(R.id.indicator).isShown());

		View sidebar = main.findViewById(R.id.sidesearch);
		assertFalse(sidebar.isShown());
		main.findViewById(R.id.menuicon1).performClick();
		assertTrue(sidebar.isShown());
		main.findViewById(R.id.menuicon2).performClick();
		assertFalse(sidebar.isShown());
		badge.performClick();
		assertTrue(sidebar.isShown());
		main.onBackPressed();
		assertTrue(until(() -> !sidebar.isShown()));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void sidebarRows() throws Exception
	{
		ActMain main = openMain("usr_alice");
		TextView text = main.findViewById(R.id.sidesearchtext);
		text.setText("Star");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(".ActSearch", started());
		assertEquals("Star", ActSearch.currentQuery);
		text.setText("Lens");
		main.findViewById(R.id.sidesearch).performClick();
		assertEquals(".ActSearch", started());
		assertEquals("Lens", ActSearch.currentQuery);
		main.findViewById(R.id.sideprofile).performClick();
		assertEquals(".ActProfile", started());
		main.findViewById(R.id.sideincominginvites).performClick();
		assertEquals(".ActIncomingInvites", started());
		main.findViewById(R.id.sideaddinvite).performClick();
		assertEquals(".ActAddInvite", started());
	}

	@Test
	public void signedOutAddInviteAsksToSignIn() throws Exception
	{
		ActMain main = openMain("");
		main.findViewById(R.id.sideaddinvite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.mustsigninforinvite), shadowOf(dialog).getMessage().toString());
		assertNull(started());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(".ActLogin", started());
	}

	/** Under 4 friends, the add-friends screen opens at the second qualifying fetch, then every 11th. */
	@Test
	public void addFriendsPromptRule() throws Exception
	{
		openMain("usr_eva");
		assertNull(started());
		ActMain.clearUser();
		openMain();
		assertEquals(".ActAddInvite", started());
		DataHandler.getEditor(app()).putInt("showfriendsdialog", 10).commit();
		ActMain.clearUser();
		openMain();
		assertEquals(".ActAddInvite", started());
	}

	/** The installed apps go to the server once the last upload is over 3 days old. */
	@Test
	public void installedAppsUploadEveryThreeDays() throws Exception
	{
		String recs = "recommendations/getrecs?uid=usr_eva";
		long day = 24 * 3600 * 1000L;
		prepare("usr_eva", System.currentTimeMillis() - 2 * day);
		openMain();
		assertFalse(until(() -> !AppRun.serverGet(recs).equals("working"), 1500));
		app().getSharedPreferences("uploadnewapps", 0).edit().putLong("uploadnewappstime", System.currentTimeMillis() - 3 * day - 60000).commit();
		ActMain.clearUser();
		openMain();
		assertTrue(until(() -> !AppRun.serverGet(recs).equals("working")));
	}

	/** The first start stores the installed apps; a later start lists the ones installed since. */
	@Test
	public void newAppsCheck() throws Exception
	{
		openMain("usr_alice");
		assertTrue(until(() -> StaticTools.getDataBaseHandler(app()).getPrevInstalledApps().size() > 0));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.newgame";
		shadowOf(app().getPackageManager()).installPackage(info);
		DataHandler.getEditor(app()).putInt("showfriendsdialog", 0).commit();
		ActMain.clearUser();
		openMain();
		assertEquals(".ActFoundNewApps", started());
	}
}
