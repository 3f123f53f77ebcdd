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
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.talterel.android.tools.DataHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Friends and invites (ActAddInvite), incoming invites (ActIncomingInvites). */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest
{
	ListView list;
	ServerSocket silent;

	View child(int i, int id)
	{
		until(() -> list.getChildCount() > i);
		return list.getChildAt(i).findViewById(id);
	}

	boolean shows(int i, int id)
	{
		return until(() -> child(i, id).getVisibility() == View.VISIBLE);
	}

	/** Points the app at a server that takes calls and never answers, so they stay pending until it closes. */
	void hang() throws Exception
	{
		silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		DataHandler.getEditor(app()).putString("server", "http://127.0.0.1:" + silent.getLocalPort() + "/v1/").commit();
	}

	/** Closes the silent server, so the pending call fails, and points the app back at the stand-in. */
	void unhang() throws Exception
	{
		silent.close();
		DataHandler.getEditor(app()).putString("server", AppRun.server.baseUrl()).commit();
	}

	@After
	public void stop() throws Exception
	{
		AppRun.server.stop();
		if (silent != null)
			silent.close();
	}

	/** Friends listed; delete after confirming reloads the list when the server answers deletedok. */
	@Test
	public void friendsTabDelete() throws Exception
	{
		AppRun.startServer("usr_alice");
		ActAddInvite act = AppRun.open(ActAddInvite.class);
		list = AppRun.fragment(act, FragFriendsDelete.class).getView().findViewById(R.id.listView1);
		assertTrue(until(() -> list.getCount() == 2));
		// its view made anew, as a pager does for a page far away: the friends again
		FragFriendsDelete frag = AppRun.fragment(act, FragFriendsDelete.class);
		act.getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
		act.getSupportFragmentManager().beginTransaction().attach(frag).commitNow();
		list = frag.getView().findViewById(R.id.listView1);
		assertTrue(until(() -> list.getCount() == 2));
		assertEquals("Bob Schulz", text(child(0, R.id.title)));
		child(0, R.id.action).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.deletefriendquestion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> list.getCount() == 0));	// emptied while it reloads
		assertTrue(until(() -> list.getCount() == 1 && text(child(0, R.id.title)).equals("Carla Rossi")));
		assertFalse(serverGet("friends?uid=usr_alice").contains("usr_bob"));

		// Gone from the server already: it answers "notfound", and the list stays.
		serverGet("friends/delete?id=usr_carla&uid=usr_alice");
		child(0, R.id.action).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(until(() -> list.getCount() == 0, 1500));
	}

	/** Search of 4+ characters lists people; an invite goes NOTCHECKED, PENDING, then RESPONDED (invited). */
	@Test
	public void searchTabInvites() throws Exception
	{
		AppRun.startServer("usr_alice");
		// made anew, as when turned: the search still reaches the tab shown
		ActAddInvite act = Robolectric.buildActivity(ActAddInvite.class).setup().recreate().get();
		((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
		list = AppRun.fragment(act, FragInvitesSend.class).getView().findViewById(R.id.listView1);
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		search.setQuery("Dan", true);
		assertEquals(act.getString(R.string.searchbigger), ShadowToast.getTextOfLatestToast());
		search.setQuery("Porter", true);
		assertTrue(until(() -> list.getCount() == 1));
		assertEquals("Dan Porter", text(child(0, R.id.title)));

		hang();
		child(0, R.id.action).performClick();
		assertTrue(shows(0, R.id.friendPending));
		assertEquals(View.GONE, child(0, R.id.action).getVisibility());
		unhang();
		// the call failed: the invite can be sent again
		assertTrue(shows(0, R.id.action));
		assertEquals(View.GONE, child(0, R.id.friendPending).getVisibility());

		View invite = child(0, R.id.action);
		invite.performClick();
		invite.performClick();	// a second tap before the row redraws sends nothing
		assertTrue(until(() -> text(child(0, R.id.action)).equals(act.getString(R.string.invited))));
		assertFalse(until(() -> child(0, R.id.action).isEnabled(), 1000));
		assertTrue(serverGet("invites/incoming?uid=usr_dan").contains("usr_alice"));
	}

	/** Refusing does not make friends, approving does; each goes pending, then answered. */
	@Test
	public void incomingInvites() throws Exception
	{
		AppRun.startServer("usr_alice");
		serverGet("invites/send?id=usr_alice&uid=usr_dan");
		ActIncomingInvites act = AppRun.open(ActIncomingInvites.class);
		list = act.findViewById(R.id.listView1);
		// usr_eva's invite, then usr_dan's
		assertTrue(until(() -> list.getCount() == 2));
		assertEquals("Dan Porter", text(child(1, R.id.friendName)));

		hang();
		child(1, R.id.friendApprove).performClick();
		assertTrue(shows(1, R.id.friendPending));
		assertEquals(View.INVISIBLE, child(1, R.id.friendApprove).getVisibility());
		unhang();
		assertTrue(shows(1, R.id.friendApprove));

		child(0, R.id.friendDisApprove).performClick();
		View approve = child(1, R.id.friendApprove);
		approve.performClick();
		approve.performClick();	// a second tap before the row redraws sends nothing
		for (int i = 0; i < 2; i++)
		{
			int row = i;
			assertTrue(until(() -> child(row, R.id.friendApprove).getVisibility() == View.INVISIBLE
					&& child(row, R.id.friendPending).getVisibility() == View.INVISIBLE));
			assertEquals(View.INVISIBLE, child(row, R.id.friendDisApprove).getVisibility());
		}
		assertFalse(until(() -> child(1, R.id.friendApprove).isShown(), 1000));
		String friends = serverGet("friends?uid=usr_alice");
		assertTrue(friends.contains("usr_dan"));
		assertFalse(friends.contains("usr_eva"));
		assertEquals("{\"list\":[]}", serverGet("invites/incoming?uid=usr_alice"));

		child(0, R.id.friendImage).performClick();
		assertEquals(".ActViewProfile", MainScreenTest.started());
		assertEquals("usr_eva", ActViewProfile.uid);
	}

	@Test
	public void noInvitesPanel() throws Exception
	{
		AppRun.startServer("usr_eva");
		assertTrue(until(AppRun.open(ActIncomingInvites.class).findViewById(R.id.noinvites)::isShown));
	}
}
