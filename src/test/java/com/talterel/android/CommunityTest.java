package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static com.talterel.android.AppRun.serverGet;
import static com.talterel.android.AppRun.until;
import static com.talterel.android.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.pulltorefresh.PullToRefreshListView;
import com.talterel.android.models.V1Community;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

/** The Friends tab (CommunityFragment), and the offline path of a feed. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest
{
	ActMain main;
	PullToRefreshListView pull;
	ListView list;

	/** Opens ActMain of uid on the Friends tab, after the server is sent the calls given. */
	void open(String uid, String... calls) throws Exception
	{
		MainScreenTest.prepare(uid, System.currentTimeMillis());
		for (String call : calls)
			serverGet(call);
		main = MainScreenTest.openMain();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
		pull = AppRun.fragment(main, CommunityFragment.class).getView().findViewById(R.id.listView2);
		list = pull.getRefreshableView();
	}

	/** Turns to the next page and back, so the Friends tab is shown again. */
	void showAgain()
	{
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
	}

	V1Community row(int i)
	{
		return (V1Community) list.getAdapter().getItem(i);
	}

	boolean rows(int n)
	{
		return until(() -> list.getCount() == n);
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	/** Signed in: the friends' feed; the menu switches to the country's feed and back. */
	@Test
	public void friendsFeedAndCountryFeed() throws Exception
	{
		open("usr_alice");
		// usr_bob's 5 and usr_carla's 3 actions, newest first
		assertTrue(rows(8));
		assertTrue(row(0).message.contains("Bob Schulz") && row(0).message.contains("Star Hop"));
		shadowOf(main).clickMenuItem(0);
		// those of DE's users: usr_alice, usr_bob, usr_eva
		assertTrue(rows(12));
		assertEquals("usr_alice", row(1).userid);
		shadowOf(main).clickMenuItem(0);
		assertTrue(rows(8));
	}

	/** Pages of 16 while they come back full; a short page ends the asking. */
	@Test
	public void pagingStopsAtShortPage() throws Exception
	{
		String[] downloads = new String[10];
		java.util.Arrays.fill(downloads, "actions/download?id=113&uid=usr_bob");
		open("usr_alice", downloads);
		assertTrue(rows(16));
		// shown again while the second page loads: that page is dropped, the feed starts over
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		AppRun.scrollDown(list);
		AsyncTask<?, ?, ?> second = (AsyncTask<?, ?, ?>) ReflectionHelpers.getField(AppRun.fragment(main, CommunityFragment.class), "mGetCommunity");
		hold.countDown();
		second.get();	// fetched, not yet shown
		showAgain();
		assertTrue(rows(16));
		AppRun.scrollDown(list);
		assertTrue(rows(18));
		AppRun.scrollDown(list);
		assertFalse(until(() -> list.getCount() != 18, 1500));
	}

	/** A pull reloads the feed, showing what happened since. */
	@Test
	public void pullReloads() throws Exception
	{
		open("usr_alice");
		assertTrue(rows(8));
		serverGet("actions/suggest?id=111&uid=usr_carla");
		AppRun.pull(pull);
		assertTrue(until(() -> list.getCount() == 9 && row(0).message.contains("Beat Box Studio")));
	}

	/** Offline: the no-internet dialog and an empty list; back online, a pull fills it. */
	@Test
	public void offlineFeed() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open("usr_alice");
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.nointernet_string), shadowOf(dialog).getMessage().toString());
		assertEquals(0, list.getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(cm).setActiveNetworkInfo(online);
		AppRun.pull(pull);
		assertTrue(rows(8));
	}

	@Test
	public void notSignedInPanel() throws Exception
	{
		open("");
		assertTrue(until(main.findViewById(R.id.notsignedin)::isShown));
		// signed in since, a pull shows the feed in place of the panel
		DataHandler.getEditor(app()).putString("userid", "usr_alice").commit();
		DataHandler.setUserLoggedIn(app(), true);
		StaticTools.setUniqueID(app(), "usr_alice");
		AppRun.pull(pull);
		assertTrue(rows(8));
		assertFalse(main.findViewById(R.id.notsignedin).isShown());
	}

	@Test
	public void noFriendsPanel() throws Exception
	{
		open("usr_eva");
		assertTrue(until(main.findViewById(R.id.nofriends)::isShown));
		// a friend made since, the tab shown again shows the friend's feed in place of the panel
		serverGet("invites/send?id=usr_eva&uid=usr_bob");
		serverGet("invites/approve?id=usr_bob&uid=usr_eva&approved=true");
		showAgain();
		assertTrue(rows(5));
		assertFalse(main.findViewById(R.id.nofriends).isShown());
	}

	/** Own rows: share and suggest; others' rows: view and download; the user's picture opens the profile. */
	@Test
	public void rowActions() throws Exception
	{
		open("usr_alice");
		shadowOf(main).clickMenuItem(0);
		assertTrue(rows(12) && until(() -> list.getChildCount() > 1));
		// usr_bob downloaded Star Hop (104); usr_alice shared Quick Notes (101)
		View other = list.getChildAt(0), own = list.getChildAt(1);
		View view = other.findViewById(R.id.com_bleft), download = other.findViewById(R.id.com_bright);
		View share = own.findViewById(R.id.com_bleft), suggest = own.findViewById(R.id.com_bright);
		assertEquals("View Download Share Suggest", text(view) + " " + text(download) + " " + text(share) + " " + text(suggest));

		view.performClick();
		assertEquals("104", MainScreenTest.openedApp());
		other.findViewById(R.id.com_picuser).performClick();
		assertEquals(".ActViewProfile", MainScreenTest.started());
		assertEquals("usr_bob", ActViewProfile.uid);

		download.performClick();
		Intent[] store = new Intent[1];
		assertTrue(until(() -> (store[0] = shadowOf(app()).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, store[0].getAction());
		assertTrue(store[0].getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.starhop&"));
		DeviceDataTest.install("com.example.starhop");
		download.performClick();
		assertTrue(until(() -> main.getString(R.string.appalready).equals(AppDetailsTest.dialog())));

		suggest.performClick();
		assertTrue(until(() -> main.getString(R.string.likesent).equals(ShadowToast.getTextOfLatestToast())));
		share.performClick();
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// the server holds the download, the suggestion and the share, newest first
		assertTrue(until(() -> serverGet("user/history?id=usr_alice&offset=0&count=3")
				.matches("(?s).*\"SHARED\".*Quick Notes.*\"SUGGESTED\".*Quick Notes.*\"DOWNLOADED\".*Star Hop.*")));
	}
}
