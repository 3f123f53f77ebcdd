/*
 * Drives the box screen (ActBox) and the search screen (ActSearch) under Robolectric, against a
 * server that reset starts for usr_eva before every test. Each test starts a screen, waits with
 * grid until its grid holds an exact count, then scrolls or taps and checks the grid again. It
 * also checks the class of the activity each tap starts. A next screen is opened with AppRun.open
 * only when the test needs to look inside it. The static ActSearch.currentQuery is the one piece
 * of app state shared across tests, so reset clears it.
 */
package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.talterel.android.models.V1Entity;
import com.talterel.android.tools.DataHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** A box's grid and the search grid, paged to their end, and where their entities lead. */
@RunWith(RobolectricTestRunner.class)
public class BoxSearchTest
{
	@Before
	public void reset() throws Exception
	{
		// The field is static, so a query from an earlier test would otherwise still be set when
		// the next search screen opens.
		ActSearch.currentQuery = "";
		AppRun.startServer("usr_eva");
	}

	@After
	public void stop()
	{
		// JUnit runs this even when the test fails, so no server is left running when the next
		// test's reset starts a new one.
		AppRun.server.stop();
	}

	/**
	 * The count check uses equality. If the grid reaches 17 when 16 is expected, the wait never
	 * succeeds and the test fails, so overshooting a page is caught as well as falling short.
	 */
	static GridView grid(Activity a, int count)
	{
		GridView grid = a.findViewById(R.id.gridview);
		assertTrue(AppRun.until(() -> grid.getCount() == count));
		return grid;
	}

	/** Taps the entity at position, and gives the class of the app's activity it starts. */
	static String tap(GridView grid, int position)
	{
		// getView builds a fresh row for that position. Passing it to performItemClick runs the
		// grid's item listener as a tap would, with the position also given as the id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// nextStarted gives null when nothing starts within 1000 ms, and getComponent then throws,
		// which fails the test.
		return AppRun.nextStarted(1000).getComponent().getClassName();
	}

	/** Scrolls to the end of the grid, which then asks for the next page if it expects one. */
	static void scrollToEnd(GridView grid)
	{
		grid.setSelection(grid.getCount() - 1);
		// A condition that is never true turns until into a 300 ms pause, leaving time for any
		// page request to be answered and added.
		AppRun.until(() -> false, 300);
	}

	@Test
	public void boxEntitiesOpenTheirScreens()
	{
		ActBox.startActBox(app(), 1L, "Home");
		Activity home = AppRun.follow(2000);
		// Box 1 holds 12 entities. Positions 0, 2 and 7 to 11 are tapped below, each leading
		// somewhere different.
		GridView grid = grid(home, 12);
		assertEquals(ActBox.class.getName(), tap(grid, 0));
		Activity games = AppRun.open(new Intent(app(), ActBox.class));
		grid(games, 3);
		assertEquals("Games", games.getActionBar().getTitle());
		assertEquals(ActAppDetails.class.getName(), tap(grid, 2));
		Activity given = AppRun.open(new Intent(app(), ActAppDetails.class));
		assertTrue(AppRun.until(() -> AppDetailsTest.shows(given, "Quick Notes")));
		// This entity opens a web link instead of one of the app's activities, so the started
		// intent's data is read directly instead of going through tap.
		grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 7);
		assertEquals("http://blog.app.example/tips", shadowOf(app()).getNextStartedActivity().getDataString());
		assertEquals(ActProfile.class.getName(), tap(grid, 8));
		assertEquals(ActSearch.class.getName(), tap(grid, 9));
		assertEquals(ActAddInvite.class.getName(), tap(grid, 11));
		assertEquals(ActAppDetails.class.getName(), tap(grid, 10));
		Activity random = AppRun.open(new Intent(app(), ActAppDetails.class));
		assertTrue(AppRun.until(() -> ((TextView) random.findViewById(R.id.app_name)).length() > 0));
		String name = ((TextView) random.findViewById(R.id.app_name)).getText().toString();
		AppRun.viewWithText(random, random.getString(R.string.similarapps)).performClick();
		Activity similar = AppRun.follow(1000);
		assertTrue(AppRun.until(() -> AppDetailsTest.shows(similar, name)));
		AppRun.resumeAgain(random);	// no other random app on return
		// The until must fail for the whole second. On return, the random app's name must never
		// change to another one.
		assertFalse(AppRun.until(() -> !AppDetailsTest.shows(random, name), 1000));

		shadowOf(home).clickMenuItem(1);
		AppRun.until(() -> true);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void boxPagesToItsEndOrIsEmpty()
	{
		ActBox.startActBox(app(), 4L, "All apps");
		Activity all = AppRun.follow(2000);
		GridView grid = grid(all, 16);
		ActBox.startActBox(app(), 2L, "Games");	// an inner box, then Back: the next page is still of All apps
		grid(AppRun.follow(2000), 3);
		// The first page is 16 and the second adds 2 (16 to 18). A page shorter than 16 ends the
		// paging, so a second scroll asks for nothing and 18 remains.
		scrollToEnd(grid);
		grid(all, 18);
		scrollToEnd(grid);
		assertEquals(18, grid.getCount());

		// Box 99 has no entities, and the screen shows the emptybox toast instead of an empty
		// grid.
		ActBox.startActBox(app(), 99L, "None");
		Activity empty = AppRun.follow(2000);
		assertTrue(AppRun.until(() -> AppDetailsTest.toast(empty, R.string.emptybox)));

		ActBox.startActBox(app(), 4L, "All apps");
		GridView failing = grid(AppRun.follow(2000), 16);
		AppRun.server.stop();	// the next page's request fails: the first page is not added again
		scrollToEnd(failing);
		// The until must fail for its full 1500 ms. The count stays at 16 after the failed
		// request.
		assertFalse(AppRun.until(() -> failing.getCount() != 16, 1500));
	}

	@Test
	public void searchFromActionBarPagedAndFromSystem()
	{
		// Each share of a package named zeta_0 to zeta_16 must answer ADDED, leaving 17 apps for
		// the "zeta" search to find: one full page of 16, then 1.
		for (int i = 0; i < 17; i++)
			assertEquals("ADDED", DataHandler.shareApplication(app(), "https://play.google.com/store/apps/details?id=com.example.zeta_" + i));
		Activity s = AppRun.open(ActSearch.class);
		RoboMenu menu = new RoboMenu(s);	// its onCreateOptionsMenu calls no super, which would record the window's menu
		s.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		ShadowToast.reset();
		// A two-letter query only gives the searchbigger toast.
		search.setQuery("ab", true);
		assertTrue(AppDetailsTest.toast(s, R.string.searchbigger));
		search.setQuery("zeta", true);
		GridView grid = grid(s, 16);
		scrollToEnd(grid);
		grid(s, 17);
		// The latest dialog is cleared, so the empty result of dialog() shows the extra scroll
		// past the short page opened no dialog.
		ShadowAlertDialog.reset();
		scrollToEnd(grid);
		assertEquals(17, grid.getCount());
		assertEquals("", AppDetailsTest.dialog());
		search.setQuery("nothing like it", true);
		// A query with no results shows the searchnotfound dialog and empties the grid left by the
		// last search.
		assertTrue(AppRun.until(() -> s.getString(R.string.searchnotfound).equals(AppDetailsTest.dialog())));
		assertEquals(0, grid.getCount());
		search.setQuery("lens", true);
		assertEquals(ActAppDetails.class.getName(), tap(grid(s, 1), 0));

		// An ACTION_SEARCH intent aimed at this package, with the query in SearchManager.QUERY, is
		// how the system's search reaches the app. The 1000 ms pause gives any extra page time to
		// appear, and the count must still be 1.
		Activity system = AppRun.open(new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName()).putExtra(SearchManager.QUERY, "star"));
		GridView found = grid(system, 1);
		AppRun.until(() -> found.getCount() > 1, 1000);
		assertEquals(1, found.getCount());
		assertEquals("Star Hop", ((V1Entity) found.getAdapter().getItem(0)).name);
	}
}
