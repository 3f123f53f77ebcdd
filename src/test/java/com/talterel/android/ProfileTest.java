/*
 * Drives the profile screens under Robolectric against a server started per test for one uid, and
 * checks results through on-screen text, toasts, started intents and held preferences. The helpers
 * work together: addDownloads records downloads over HTTP so a history has more than one page, and
 * checkPagedHistory waits for the first page, scrolls with the network off and then on, and
 * expects the grown list to end with a given app id. The @After step stops the server and clears
 * static fields that the edit flow sets, so one test's choices do not leak into the next.
 */
package com.talterel.android;

import static com.talterel.android.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.android.models.V1Community;
import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.StaticTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;

/** The own profile (ActProfile), its editing (ActEditProfile) and another user's profile (ActViewProfile). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
	@After
	public void stop() throws Exception
	{
		AppRun.server.stop();
		// the edit flow's choices are static in the app; keep them from later tests
		ReflectionHelpers.setStaticField(ActCountries.class, "fromEditProfile", false);
		ReflectionHelpers.setStaticField(ActEditProfile.class, "country", "");
	}

	/** Has the server record n downloads by uid, so that the history has a second page. */
	private static void addDownloads(String uid, int n) throws Exception
	{
		// Each pass opens its own connection with Proxy.NO_PROXY and reads the whole body, so each
		// download request finishes before the next starts; every one records app 104.
		for (int i = 0; i < n; i++)
			try (InputStream in = new URL(AppRun.server.baseUrl() + "actions/download?id=104&uid=" + uid)
					.openConnection(Proxy.NO_PROXY).getInputStream())
			{
				in.readAllBytes();
			}
	}

	private static String text(Activity act, int id)
	{
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Selects rows 0 to 20 in turn, passes times, pausing for a page of history to land. */
	private static void scrollThrough(ListView list, int passes)
	{
		// With passes = 1 there are 21 selections, each waiting at most 50 ms for the list to
		// reach 21 rows, so a pass takes about a second at most and ends early once the second
		// page is in.
		for (int pass = 0; pass < passes; pass++)
			for (int p = 0; p <= 20; p++)
			{
				list.setSelection(p);
				AppRun.until(() -> list.getCount() == 21, 50);
			}
	}

	private static void checkPagedHistory(Activity act, String oldestAppId)
	{
		ListView list = act.findViewById(R.id.listView1);
		// 17 rows is the first page; the row count of 21 checked below is the list after one more
		// page.
		assertTrue(AppRun.until(() -> list.getCount() == 17));
		// the second page, asked for offline, fails; back online, it is asked for again
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored after the offline pass.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the page request made during the first pass fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		scrollThrough(list, 1);
		shadowOf(cm).setActiveNetworkInfo(online);
		// Two passes give the retried request time to be made and to land.
		scrollThrough(list, 2);
		assertTrue(AppRun.until(() -> list.getCount() == 21, 2000));
		// Position 20 is the 21st row, the last one, which holds the oldest download.
		assertEquals(oldestAppId, ((V1Community) list.getItemAtPosition(20)).appid);
	}

	@Test
	public void profileHeaderHistoryAndLogout() throws Exception
	{
		AppRun.startServer("usr_eva");
		// These 17 downloads are what give usr_eva's history a second page for checkPagedHistory.
		addDownloads("usr_eva", 17);
		ActProfile act = AppRun.open(ActProfile.class);
		assertTrue(AppRun.until(() -> text(act, R.id.name).equals("Eva Novak")));
		assertEquals("eva@example.com", text(act, R.id.email));
		assertEquals("19", text(act, R.id.userappdownloaded));
		assertEquals("1", text(act, R.id.userappshared));
		assertEquals("0", text(act, R.id.userfriends));
		checkPagedHistory(act, "113");

		// Menu item 2 opens ActEditProfile; item 1, below, asks to log out.
		shadowOf(act).clickMenuItem(2);
		assertEquals(ActEditProfile.class.getName(), CountryLoginTest.started(AppRun.nextStarted(500)));

		shadowOf(act).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.logoutmsg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work so the toast and finish from the confirmed logout
		// have happened before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.logoutsuccessfull), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		assertFalse(DataHandler.getUserLoggedIn(app()));
		assertEquals("", StaticTools.getUniqueID(app()));
		// The stored userid is waited for rather than read at once, so the check does not depend
		// on when it is cleared.
		assertTrue(AppRun.until(() -> DataHandler.getPreferences(app()).getString("userid", "x").isEmpty()));
	}

	@Test
	public void profileSignedOutOrFailedFetch()
	{
		// An empty uid means no one is signed in, so the profile only shows a toast and starts
		// nothing.
		AppRun.startServer("");
		ActProfile act = AppRun.open(ActProfile.class);
		assertEquals(act.getString(R.string.loginforprofile), ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.nextStarted(500));

		// signed in, but the fetch fails: signed out and ActLogin
		AppRun.server.stop();
		// The app is set up as signed in for usr_eva, but the server is stopped at once, so the
		// profile fetch fails; the wait for ActLogin allows up to 5 seconds.
		AppRun.startServer("usr_eva").stop();
		AppRun.open(ActProfile.class);
		assertEquals(ActLogin.class.getName(), CountryLoginTest.started(AppRun.nextStarted(5000)));
		assertFalse(DataHandler.getUserLoggedIn(app()));
	}

	@Test
	public void editProfileSavesAll()
	{
		AppRun.startServer("usr_eva");
		DataHandler.setCountryISO(app(), "DE");
		ActProfile profile = AppRun.open(ActProfile.class);
		AppRun.until(() -> text(profile, R.id.name).length() > 0);
		shadowOf(profile).clickMenuItem(2);
		ActEditProfile edit = (ActEditProfile) AppRun.follow(500);
		assertEquals("DE", text(edit, R.id.city));

		// country through ActCountries
		edit.findViewById(R.id.city).performClick();
		ActCountries countries = (ActCountries) AppRun.follow(500);
		// Opening the country list finishes the edit screen; the pick comes back in a new intent
		// with a "country" extra.
		assertTrue(edit.isFinishing());
		CountryLoginTest.pick(countries, "FR");
		countries.findViewById(R.id.languageContinueB).performClick();
		Intent back = AppRun.nextStarted(500);
		assertEquals("FR", back.getStringExtra("country"));
		// Picking a country from the edit flow does not store it until the profile is saved.
		assertEquals("DE", DataHandler.getCountryISO(app()));
		edit = AppRun.open(back);
		assertEquals("FR", text(edit, R.id.city));
		// left unsaved, the pick is not on the next edit screen from the profile
		shadowOf(profile).clickMenuItem(2);
		// A fresh edit screen from the profile still shows DE, since the FR pick was never saved.
		assertEquals("DE", text(AppRun.follow(500), R.id.city));
		// Reopened from the intent carrying FR, so the save below sends FR.
		edit = AppRun.open(back);

		edit.findViewById(R.id.edit_name_button).performClick();
		EditText name = edit.findViewById(R.id.editName);
		assertEquals("Eva Novak", name.getText().toString());
		name.setText("Eva Maria Novak");
		((ViewGroup) name.getParent()).getChildAt(1).performClick();
		edit.findViewById(R.id.edit_email_button).performClick();
		EditText email = edit.findViewById(R.id.editEmail);
		email.setText("eva@nowhere");
		((ViewGroup) email.getParent()).getChildAt(1).performClick();
		shadowOf(edit).clickMenuItem(1);
		// An address without a dot in its domain is refused with a toast and nothing starts.
		assertEquals(edit.getString(R.string.addvalidemail), ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.nextStarted(500));
		email.setText("eva.novak@example.com");

		edit.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 6 is July, which is why the field reads
		// 15-7-1992.
		picker.updateDate(1992, 6, 15);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15-7-1992", text(edit, R.id.birthday).trim());
		edit.findViewById(R.id.radio_male).performClick();
		// Tapping show_photo flips the setting, so the held user below has showImageUrl false.
		edit.findViewById(R.id.show_photo).performClick();

		shadowOf(edit).clickMenuItem(1);
		// Saving finishes into ActProfile; up to 5 seconds is allowed for the save round trip.
		ActProfile saved = (ActProfile) AppRun.follow(5000);
		assertEquals(edit.getString(R.string.editprofile), ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.until(() -> text(saved, R.id.name).equals("Eva Maria Novak")));
		assertEquals("eva.novak@example.com", text(saved, R.id.email));
		// The line joins country, gender and birthday, here the FR, male and date chosen above.
		assertEquals("FR, Male, 15-7-1992", text(saved, R.id.countryinfo));
		V1User held = GsonParse.parseUser(DataHandler.getUser(app()));
		assertEquals("male", held.gender);
		assertEquals("15-7-1992", held.birthday);
		assertFalse(held.showImageUrl);
		assertEquals("FR", DataHandler.getCountryISO(app()));
		// a later start of the country list, a country stored, goes on to sign in
		assertTrue(AppRun.open(ActCountries.class).isFinishing());
	}

	@Test
	public void viewProfileAndAddFriend() throws Exception
	{
		AppRun.startServer("usr_eva");
		// 15 downloads by usr_bob make his history page on to 21 rows ending with app 106.
		addDownloads("usr_bob", 15);
		ActViewProfile.startActViewProfile(app(), "usr_bob");
		ActViewProfile bob = (ActViewProfile) AppRun.follow(500);
		checkPagedHistory(bob, "106");

		ActViewProfile.startActViewProfile(app(), "usr_carla");
		ActViewProfile act = (ActViewProfile) AppRun.follow(500);
		assertTrue(AppRun.until(() -> text(act, R.id.name).equals("Carla Rossi")));
		assertEquals("IT, Female", text(act, R.id.countryinfo));
		assertEquals("2", text(act, R.id.userappdownloaded));
		assertEquals("1", text(act, R.id.userappsuggested));
		String[] answers = { act.getString(R.string.requestsentok), act.getString(R.string.requestsentalready) };
		// The first request gets the sent answer; repeating it gets the already-sent answer.
		for (String answer : answers)
		{
			act.findViewById(R.id.addasfriend).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(act.getString(R.string.addasfriend) + " Carla Rossi?", shadowOf(confirm).getMessage().toString());
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppRun.until(() -> answer.equals(ShadowToast.getTextOfLatestToast())));
		}
		AppRun.resumeAgain(bob);	// Back to Bob's profile: still Bob's
		assertFalse(AppRun.until(() -> !text(bob, R.id.name).equals("Bob Schulz"), 1000));
		// The earlier scroll already brought in the second page, so more scrolling must leave the
		// count at 21.
		ListView rows = bob.findViewById(R.id.listView1);	// and pages on from his own end, repeating none
		scrollThrough(rows, 1);
		assertFalse(AppRun.until(() -> rows.getCount() != 21, 1000));

		// one's own id opens ActProfile
		ActViewProfile.startActViewProfile(app(), "usr_eva");
		ActViewProfile own = (ActViewProfile) AppRun.follow(500);
		// Viewing one's own uid starts ActProfile instead and finishes the viewer.
		assertEquals(ActProfile.class.getName(), CountryLoginTest.started(AppRun.nextStarted(5000)));
		assertTrue(own.isFinishing());
	}

	@Test
	public void addFriendSignedOutAsksToSignIn()
	{
		AppRun.startServer("");
		ActViewProfile.startActViewProfile(app(), "usr_carla");
		ActViewProfile act = (ActViewProfile) AppRun.follow(500);
		AppRun.until(() -> text(act, R.id.name).length() > 0);
		// Signed out, adding a friend asks to sign in; the positive button leads to ActLogin.
		act.findViewById(R.id.addasfriend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.mustsigninforinvite), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ActLogin.class.getName(), CountryLoginTest.started(AppRun.nextStarted(500)));
	}
}
