package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static com.talterel.android.AppRun.serverGet;
import static com.talterel.android.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pulltorefresh.PullToRefreshListView;
import com.talterel.android.models.V1Entity;
import com.talterel.android.models.V1Recommendations;
import com.talterel.android.models.V1Trending;
import com.talterel.android.models.V1TrendingList;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.GsonParse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The Trending tab (FragTrending). */
@RunWith(RobolectricTestRunner.class)
public class TrendingTest
{
	ActMain main;
	PullToRefreshListView pull;
	ListView list;

	/** Opens ActMain of usr_alice on the Trending tab, after the server is sent the calls given. */
	void open(String... calls) throws Exception
	{
		MainScreenTest.prepare("usr_alice", System.currentTimeMillis());
		for (String call : calls)
			serverGet(call);
		show();
	}

	void show()
	{
		main = MainScreenTest.openMain();
		pull = AppRun.fragment(main, FragTrending.class).getView().findViewById(R.id.listView1);
		list = pull.getRefreshableView();
	}

	static String submit(String pkg)
	{
		return "apps/submit?uid=usr_bob&url=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3D" + pkg;
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	/** 9 apps with actions in the last 30 days, 8 more shared: a page of 16, then 1 (also on a fling past the prefetch row), then no more asking. */
	@Test
	public void pagingStopsAtShortPage() throws Exception
	{
		String[] calls = new String[8];
		for (int i = 0; i < calls.length; i++)
			calls[i] = submit("org.example.app" + i);
		open(calls);
		assertTrue(until(() -> list.getCount() == 16));
		list.setSelection(list.getCount() - 1);
		assertTrue(until(() -> list.getCount() == 17));
		AppRun.scrollDown(list);
		assertFalse(until(() -> list.getCount() != 17, 1500));
	}

	/** A pull reloads the list from the server, even after its end was reached. */
	@Test
	public void pullReloads() throws Exception
	{
		open();
		assertTrue(until(() -> list.getCount() == 9));
		serverGet(submit("org.example.fresh"));
		AppRun.pull(pull);
		assertTrue(until(() -> list.getCount() == 10));
	}

	/** A tap on the app opens it, on a user's picture the profile; over 5 users show "+N". */
	@Test
	public void tapsAndMoreUsers() throws Exception
	{
		MainScreenTest.prepare("usr_alice", System.currentTimeMillis());
		String newcomer = GsonParse.parseUser(DataHandler.login(app(), "zoe@example.com", "Zoe Lang", "zoe123")).unique_id;
		serverGet("actions/download?id=104&uid=usr_carla");
		serverGet("actions/download?id=104&uid=" + newcomer);
		show();
		assertTrue(until(() -> list.getCount() == 9 && list.getChildCount() > 1));
		// Star Hop (104): usr_eva, usr_alice, usr_dan, usr_bob, usr_carla and the newcomer, latest first
		assertEquals(104L, (long) ((V1Trending) list.getAdapter().getItem(0)).entity.id);
		View row = list.getChildAt(0);
		assertTrue(row.findViewById(R.id.com_text).isShown());
		assertEquals("+1", MainScreenTest.text(row.findViewById(R.id.com_text)));
		ViewGroup users = row.findViewById(R.id.usersdownloaded);
		assertEquals(5, users.getChildCount());
		assertFalse(list.getChildAt(1).findViewById(R.id.com_text).isShown());

		((ViewGroup) users.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(".ActViewProfile", MainScreenTest.started());
		assertEquals("usr_carla", ActViewProfile.uid);
		row.findViewById(R.id.com_appname).performClick();
		assertEquals("104", MainScreenTest.openedApp());
	}

	/** obj written as Serializable and read back. */
	@SuppressWarnings("unchecked")
	static <T> T serialized(T obj) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(obj);
		}
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** A page of trending apps with their users, an app with its lists and recommendations with their apps write and read back as Serializable. */
	@Test
	public void modelsSerialize() throws Exception
	{
		AppRun.startServer("usr_alice");
		V1TrendingList page = serialized(GsonParse.getGson().fromJson(serverGet("trending?offset=0&count=16"), V1TrendingList.class));
		assertEquals(9, page.list.size());
		assertFalse(page.list.get(0).users.get(0).friendName.isEmpty());
		V1Entity app = serialized(GsonParse.parseBoxResponse(serverGet("app?id=104")).list.get(0));
		assertEquals(2, app.usersDownloaded.list.size());
		assertEquals("Tile Quest", app.alsoInCategory.list.get(0).name);
		V1Recommendations recs = serialized(GsonParse.getGson().fromJson(serverGet("recommendations/getrecs?uid=usr_alice"), V1Recommendations.class));
		assertEquals("Task Garden", recs.list.get(0).apps.get(0).name);
	}
}
