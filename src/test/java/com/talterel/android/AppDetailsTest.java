package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talterel.android.tools.DataHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** App details and similar apps; like (ADDED, then ALREADY), share and install recorded on the server. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsTest
{
	@Before
	public void reset() throws Exception
	{
		// Starting the server also resets the signed-in user, the click database and the dialogs
		// already shown, so no test sees another's state.
		AppRun.startServer("usr_eva");
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	static boolean shows(Activity a, String name)
	{
		// contentEquals compares the text by characters, since getText returns a CharSequence
		// rather than a String.
		return name.contentEquals(((TextView) a.findViewById(R.id.app_name)).getText());
	}

	/** Whether Eva's profile on the server has these counts. */
	static boolean eva(String counts)
	{
		// getUser returns the raw profile JSON, so a substring such as "\"appsSuggestedCount\":1"
		// matches one exact key and value.
		return DataHandler.getUser(app()).contains(counts);
	}

	static String dialog()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string when no alert has been shown, so comparing it with an expected message
		// is false instead of throwing.
		return d == null ? "" : shadowOf(d).getMessage().toString();
	}

	static boolean toast(Activity a, int text)
	{
		return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Taps Share and Like on a screen that shows no app: neither crashes, on the UI thread or the like's own. */
	static void shareAndLikeNothing(Activity a)
	{
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler catches exceptions on any thread, including the background thread a
		// Like starts, which the UI-thread clicks alone would not reveal.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try
		{
			shadowOf(a).clickMenuItem(R.id.share);
			shadowOf(a).clickMenuItem(R.id.like);
			// This waits the full second unless a crash arrives first, giving the Like's
			// background call time to fail.
			AppRun.until(() -> crash[0] != null, 1000);
		}
		finally
		{
			// The previous handler is restored even when a click throws, so later tests keep
			// normal crash reporting.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
	}

	@Test
	public void detailsShowTheAppAndLeadOn()
	{
		ActAppDetails.startActAppDetails(app(), "104");
		Activity a = AppRun.follow(2000);
		assertTrue(AppRun.until(() -> shows(a, "Star Hop")));
		// The rating bar has to show 4.1 to within 0.01.
		assertEquals(4.1f, ((RatingBar) a.findViewById(R.id.ratingbar)).getRating(), 0.01f);
		assertEquals(View.GONE, a.findViewById(R.id.screenshot2).getVisibility());
		a.findViewById(R.id.screenshot1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery1).getVisibility());

		AppRun.viewWithText(a, a.getString(R.string.send)).performClick();
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		// Send starts a chooser, and the link is in the text of the intent it wraps, not in the
		// chooser itself.
		assertEquals("https://www.app.example/app/104", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		AppRun.viewWithText(a, a.getString(R.string.similarapps)).performClick();
		assertEquals(ActFindSimilar.class.getName(), AppRun.nextStarted(1000).getComponent().getClassName());

		ViewGroup downloaded = a.findViewById(R.id.recentusersdownloaded);
		assertEquals(2, downloaded.getChildCount());	// Bob, Alice
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.recentuserssuggested)).getChildCount());	// Dan
		((ViewGroup) downloaded.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(ActViewProfile.class.getName(), AppRun.nextStarted(1000).getComponent().getClassName());
		ViewGroup also = a.findViewById(R.id.alsoincategory);
		assertEquals(2, also.getChildCount());
		((ViewGroup) also.getChildAt(0)).getChildAt(0).performClick();
		Activity next = AppRun.follow(1000);
		assertTrue(AppRun.until(() -> shows(next, "Tile Quest")));
		// Back: the first screen still shows its own app
		AppRun.resumeAgain(a);
		// After a second details screen has opened, pausing and resuming the first must not
		// replace its app with the newer one.
		assertTrue(shows(a, "Star Hop"));
	}

	@Test
	public void likeShareAndInstallAreRecorded()
	{
		ActAppDetails.startActAppDetails(app(), "104");
		Activity a = AppRun.follow(2000);
		assertTrue(AppRun.until(() -> shows(a, "Star Hop")));
		shadowOf(a).clickMenuItem(R.id.like);
		// The first Like sends a toast and raises Eva's suggested count on the server to 1; a
		// second Like only gets the already-liked toast.
		assertTrue(AppRun.until(() -> toast(a, R.string.likesent)));
		assertTrue(eva("\"appsSuggestedCount\":1"));
		shadowOf(a).clickMenuItem(R.id.like);
		assertTrue(AppRun.until(() -> toast(a, R.string.likealready)));
		shadowOf(a).clickMenuItem(R.id.share);
		assertTrue(AppRun.until(() -> eva("\"appsSharedCount\":2")));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		View install = AppRun.viewWithText(a, a.getString(R.string.downloadapp));
		install.performClick();
		assertTrue(shadowOf(app()).getNextStartedActivity().getDataString()
				.startsWith("https://play.google.com/store/apps/details?id=com.example.starhop&referrer="));
		assertTrue(AppRun.until(() -> eva("\"appsDownloadedCount\":3")));
		assertTrue(AppRun.until(() -> DeviceDataTest.stored().contains("com.example.starhop")));
		DeviceDataTest.install("com.example.starhop");
		install.performClick();
		// Once the package is marked as installed on the device, Install shows the
		// already-installed dialog and starts no activity, as the null check below confirms.
		assertTrue(AppRun.until(() -> a.getString(R.string.appalready).equals(dialog())));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void findSimilarByIdOrSharedLink()
	{
		ActFindSimilar.startActFindSimilar(app(), "104");
		Activity f = AppRun.follow(2000);
		GridView grid = BoxSearchTest.grid(f, 2);	// Tile Quest, Word Lattice
		assertTrue(shows(f, "Star Hop"));
		shadowOf(f).clickMenuItem(R.id.like);
		assertTrue(AppRun.until(() -> toast(f, R.string.likesent)));
		shadowOf(f).clickMenuItem(R.id.share);
		assertTrue(AppRun.until(() -> eva("\"appsSharedCount\":2")));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ActAppDetails.class.getName(), BoxSearchTest.tap(grid, 1));
		// The intent carries no id, yet the opened details screen is expected to show the app
		// tapped in the grid.
		Activity details = AppRun.open(new Intent(app(), ActAppDetails.class));
		assertTrue(AppRun.until(() -> shows(details, "Word Lattice")));

		Activity shared = AppRun.open(ShareTest.shared(ActFindSimilar.class, "https://play.google.com/store/apps/details?id=com.example.lenslab"));
		GridView related = BoxSearchTest.grid(shared, 1);	// Snap Frame
		assertTrue(shows(shared, "Lens Lab"));
		AppRun.resumeAgain(shared);	// the link is not fetched again
		// Resuming must not fetch the shared link again, so the related grid stays at one entry
		// for the whole second.
		assertFalse(AppRun.until(() -> related.getCount() > 1, 1000));
		ActFindSimilar.startActFindSimilar(app(), "113");	// the only app of its category
		Activity none = AppRun.follow(2000);
		assertTrue(AppRun.until(() -> none.getString(R.string.nosimilarsfound).equals(dialog())));
		// the first screen's Like still acts on its own app, liked above
		shadowOf(f).clickMenuItem(R.id.like);
		// Opening other similar screens has not changed which app the first screen's Like acts on,
		// so it still reports the earlier like.
		assertTrue(AppRun.until(() -> toast(f, R.string.likealready)));
	}

	/** Screens without their app: an unknown id, a similar screen made anew, an unknown shared link after other apps. */
	@Test
	public void screensWithoutTheirApp()
	{
		ActAppDetails.startActAppDetails(app(), "999");
		shareAndLikeNothing(AppRun.follow(2000));

		ActAppDetails.startActAppDetails(app(), "104");
		Activity a = AppRun.follow(2000);
		assertTrue(AppRun.until(() -> shows(a, "Star Hop")));
		AppRun.viewWithText(a, a.getString(R.string.similarapps)).performClick();
		Intent similar = AppRun.nextStarted(1000);
		BoxSearchTest.grid(AppRun.open(similar), 2);
		// Opening the same intent a second time stands in for a rotation; the new screen must load
		// its grid and app without a fresh tap.
		Activity anew = AppRun.open(similar);	// as on rotation
		BoxSearchTest.grid(anew, 2);
		assertTrue(shows(anew, "Star Hop"));

		String unknown = "https://play.google.com/store/apps/details?id=com.example.none";
		Activity shared = AppRun.open(ShareTest.shared(ActFindSimilar.class, unknown));
		assertTrue(AppRun.until(() -> shared.getString(R.string.nointernetorerrorapp).equals(dialog())));
		assertFalse(shared.findViewById(R.id.loadingimage).isShown());
		// A link the server does not know must not leave the app from an earlier screen showing;
		// the check waits half a second for it.
		assertFalse(AppRun.until(() -> shows(shared, "Star Hop"), 500));
		shareAndLikeNothing(shared);
		ActFindSimilar.startActFindSimilar(app(), "104");
		BoxSearchTest.grid(AppRun.follow(2000), 2);
		Activity again = AppRun.open(ShareTest.shared(ActFindSimilar.class, unknown));
		AppRun.resumeAgain(again);
		// Even after another similar screen has loaded app 104, resuming the unknown-link screen
		// keeps it empty.
		assertFalse(AppRun.until(() -> shows(again, "Star Hop"), 1000));
	}
}
