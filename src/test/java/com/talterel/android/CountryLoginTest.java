/*
 * Tests the country choice (ActCountries), sign-in and skip (ActLogin), and the path from a
 * location fix to a preselected country. Each test starts its own server with no user. reset
 * clears two statics that would otherwise carry over between tests: the country being chosen and
 * the cached LocationManager in StaticTools. pick taps a row found by the V1Country tag on its
 * view, login fills and submits the form, and started turns a started intent into a class name.
 * CountryGeocoder stands in for every Geocoder the app creates, answering from one static list.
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
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.android.models.V1Country;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/** The country choice, sign-in and skip, and the location to a country. */
@RunWith(RobolectricTestRunner.class)
public class CountryLoginTest
{
	@Before
	public void reset() throws Exception
	{
		// Both fields are static, so a country picked or a LocationManager cached in one test
		// would otherwise still be set in the next.
		ActCountries.tempCountry = "";
		ReflectionHelpers.setStaticField(StaticTools.class, "locationManager", null);
	}

	@After
	public void stop()
	{
		AppRun.server.stop();
	}

	static String started(Intent intent)
	{
		// A null result is kept for the no-activity case, so callers can compare it directly
		// instead of getting an exception.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Clicks the list row showing that country, as a user's tap does. */
	static void pick(Activity act, String iso)
	{
		// Only rows already laid out are searched, so the wait is for at least one child. A
		// country scrolled out of view is never clicked.
		ListView list = act.findViewById(R.id.listView1);
		AppRun.until(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// A child's index counts from the first visible row, so the adapter position is that
			// row's position plus i.
			if (((V1Country) row.getTag()).shortcode.equals(iso))
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
		}
	}

	@Test
	public void chooseCountryThenLogin()
	{
		AppRun.startServer("");
		ActCountries act = AppRun.open(ActCountries.class);
		View list = act.findViewById(R.id.countrylist);
		ListView rows = act.findViewById(R.id.listView1);
		// The server's list holds 8 countries, and the list panel starts out shown.
		assertTrue(AppRun.until(() -> rows.getAdapter().getCount() == 8));
		assertEquals(View.VISIBLE, list.getVisibility());
		// nothing chosen: back asks for a country
		act.onBackPressed();
		assertEquals(act.getString(R.string.mustselectcountry), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list.getVisibility());

		// Picking GR shows its code at the top and hides the list.
		pick(act, "GR");
		assertEquals("GR", ((TextView) act.findViewById(R.id.languageTop)).getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		// The countryDialog view opens the list again, and Back only closes it.
		act.findViewById(R.id.countryDialog).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		act.onBackPressed();
		assertEquals(View.GONE, list.getVisibility());
		// Back with the list hidden and a country chosen asks to confirm leaving the app. The
		// negative button keeps the screen open.
		act.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.exitappconfirmation), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Running the main looper's queued work lets the dialog's dismissal take effect before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(act.isFinishing());

		// Continue stores the chosen code as the country and moves on to sign-in.
		act.findViewById(R.id.languageContinueB).performClick();
		assertEquals("GR", DataHandler.getCountryISO(app()));
		assertEquals(ActLogin.class.getName(), started(AppRun.nextStarted(1000)));

		// with a country stored the list is skipped
		ActCountries again = AppRun.open(ActCountries.class);
		assertTrue(again.isFinishing());
		assertEquals(ActLogin.class.getName(), started(AppRun.nextStarted(1000)));
	}

	/**
	 * The host's geocoder: Robolectric's ShadowGeocoder keeps its answer per instance, and
	 * GPSReceiver makes a new Geocoder per fix.
	 */
	@Implements(Geocoder.class)
	public static class CountryGeocoder
	{
		/**
		 * The list is static so the test can set it before the app makes its Geocoder. An empty
		 * list, the default, means no address is found for any fix.
		 */
		static List<Address> addresses = List.of();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max)
		{
			return addresses;
		}
	}

	@Test
	@Config(shadows = CountryGeocoder.class)
	public void locationPreselectsCountry()
	{
		AppRun.startServer("");
		// Coarse location is granted up front, so the app can ask for location updates without a
		// permission prompt.
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Address address = new Address(Locale.ITALY);
		address.setCountryCode("it");
		CountryGeocoder.addresses = List.of(address);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);

		AppRun.open(ActSplash.class);
		// The splash leads to the country list, but the test does not open it yet. It first waits
		// for a location listener to be registered, then feeds fixes.
		Intent next = AppRun.nextStarted(5000);
		assertEquals(ActCountries.class.getName(), started(next));
		assertTrue(AppRun.until(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty()));
		// The same fix (41.9, 12.5, accuracy 100 m) is sent through both GPS and network
		// providers. The geocoder ignores the coordinates and answers an address with country code
		// "it", which the screen shows as "IT".
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location fix = new Location(provider);
			fix.setLatitude(41.9);
			fix.setLongitude(12.5);
			fix.setAccuracy(100);
			shadowOf(lm).simulateLocation(fix);
		}

		ActCountries act = AppRun.open(next);
		TextView top = act.findViewById(R.id.languageTop);
		AppRun.until(() -> top.getText().length() > 0);
		assertEquals("IT", top.getText().toString());
		act.findViewById(R.id.languageContinueB).performClick();
		assertEquals("IT", DataHandler.getCountryISO(app()));
	}

	/**
	 * Opens a new ActLogin on each call, fills email, name and password, and taps the login
	 * button. The caller checks what follows.
	 */
	private static ActLogin login(String email, String name, String password)
	{
		ActLogin act = AppRun.open(ActLogin.class);
		((EditText) act.findViewById(R.id.loginEmail)).setText(email);
		((EditText) act.findViewById(R.id.loginName)).setText(name);
		((EditText) act.findViewById(R.id.loginPassword)).setText(password);
		act.findViewById(R.id.loginButton).performClick();
		return act;
	}

	@Test
	public void signInAndRegister()
	{
		AppRun.startServer("");
		// A known email with its right password reaches ActMain, closes the login screen, and
		// stores usr_alice as userid.
		ActLogin act = login("alice@example.com", "Alice", "alice123");
		assertEquals(ActMain.class.getName(), started(AppRun.nextStarted(5000)));
		assertTrue(act.isFinishing());
		assertTrue(DataHandler.getUserLoggedIn(app()));
		assertTrue(AppRun.until(() -> "usr_alice".equals(DataHandler.getPreferences(app()).getString("userid", ""))));

		// a new email registers a new user, whom the server then holds
		login("zoe@example.com", "Zoe Day", "zoe123");
		assertEquals(ActMain.class.getName(), started(AppRun.nextStarted(5000)));
		String uid = StaticTools.getUniqueID(app());
		assertFalse(uid.equals("usr_alice"));
		assertTrue(DataHandler.getOtherUser(app(), uid).contains("\"Zoe Day\""));
	}

	@Test
	public void wrongPasswordEmptyFieldAndSkip()
	{
		AppRun.startServer("");
		// An empty password shows the fillallfields toast.
		ActLogin act = login("alice@example.com", "Alice", "");
		assertEquals(act.getString(R.string.fillallfields), ShadowToast.getTextOfLatestToast());

		// A wrong password shows the wrongpassword dialog. After OK, nothing starts within 500 ms
		// and the user stays signed out.
		login("alice@example.com", "Alice", "wrong");
		AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(act.getString(R.string.wrongpassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(AppRun.nextStarted(500));
		assertFalse(DataHandler.getUserLoggedIn(app()));

		// skip, after its dialog: ActMain signed out, the user left before cleared
		StaticTools.setUniqueID(app(), "usr_alice");
		// Skipping asks through the loginwithoutregister dialog. Its negative button goes on to
		// ActMain signed out and empties the unique ID set just above.
		act.findViewById(R.id.loginSkip).performClick();
		AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.loginwithoutregister), shadowOf(skip).getMessage().toString());
		skip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ActMain.class.getName(), started(AppRun.nextStarted(1000)));
		assertFalse(DataHandler.getUserLoggedIn(app()));
		assertEquals("", StaticTools.getUniqueID(app()));
		assertTrue(act.isFinishing());
	}
}
