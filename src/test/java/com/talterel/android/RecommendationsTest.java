package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static com.talterel.android.AppRun.serverGet;
import static com.talterel.android.AppRun.until;
import static com.talterel.android.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recommendations tab (RecommendationsFragment). */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest
{
	ActMain main;
	ListView list;

	/** Opens ActMain on the recommendations tab. */
	void show()
	{
		main = MainScreenTest.openMain();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		list = AppRun.fragment(main, RecommendationsFragment.class).getView().findViewById(R.id.listView1);
	}

	View row(int i)
	{
		return list.getAdapter().getView(i, null, list);
	}

	static int[] THUMBS = { R.id.recapp1, R.id.recapp2, R.id.recapp3, R.id.recapp4, R.id.recapp5 };

	/** How many of the five further apps the row shows. */
	static int more(View row)
	{
		int n = 0;
		for (int id : THUMBS)
			n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		return n;
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	/** A row per category of the device's apps: the apps it lacks, a main one and up to five more; a tap records and opens. */
	@Test
	public void rowsAndTap() throws Exception
	{
		MainScreenTest.prepare("usr_alice", System.currentTimeMillis());
		for (int i = 0; i < 8; i++)
			serverGet(TrendingTest.submit("org.example.other" + i));
		DataHandler.sendInstalledApps(app(), "org.example.other0|");
		show();
		// Productivity, Games, Photography (usr_alice's stored apps), Other
		assertTrue(until(() -> list.getCount() == 4));
		View productivity = row(0);
		assertEquals("Productivity", text(productivity.findViewById(R.id.title)));
		assertEquals("Task Garden", text(productivity.findViewById(R.id.item_name)));
		assertEquals(1, more(productivity));
		assertEquals(View.GONE, row(2).findViewById(R.id.previousblock).getVisibility());
		// 7 apps lacking: the main one and five more
		assertEquals(5, more(row(3)));
		assertFalse(main.findViewById(R.id.workingLayout).isShown());

		row(1).findViewById(R.id.recapp1).performClick();
		assertEquals("106", MainScreenTest.openedApp());
		assertTrue(StaticTools.getDataBaseHandler(app()).getAllClickedEntities().startsWith("106|"));
	}

	/** No stored apps for the device yet: the "working" panel. */
	@Test
	public void workingPanel() throws Exception
	{
		MainScreenTest.prepare("usr_eva", System.currentTimeMillis());
		show();
		assertTrue(until(main.findViewById(R.id.workingLayout)::isShown));
		assertEquals(0, list.getCount());
	}

	/** The main screen closes while the fetch runs: the late answer finds no activity, and is dropped. */
	@Test
	public void closedWhileFetching() throws Exception
	{
		MainScreenTest.prepare("usr_alice", System.currentTimeMillis());
		show();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		until(() -> false, 1500);
	}
}
