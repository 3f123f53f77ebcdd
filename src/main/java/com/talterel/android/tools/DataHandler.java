package com.talterel.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Community;
import com.talterel.android.models.V1CommunityList;
import com.talterel.android.models.V1Country;
import com.talterel.android.models.V1CountryList;
import com.talterel.android.models.V1Friend;
import com.talterel.android.models.V1FriendsList;
import com.talterel.android.models.V1Trending;
import com.talterel.android.models.V1TrendingList;
import com.talterel.android.models.V1UserIncomingInvite;
import com.talterel.android.models.V1UserIncomingInviteList;

import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings and server calls. Every call goes to getServerUrl + path + "?" + its own
 * parameters + getTail. Reads use InternetFetcher.getJsonData, sends use postData.
 */
public class DataHandler
{
	public static final String PREFS_NAME = "talterel";
	public static final String DEFAULT_SERVER = "https://api.app.example/v1/";

	public static SharedPreferences getPreferences(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context ctx)
	{
		return getPreferences(ctx).edit();
	}

	/**
	 * Loads the settings file; getPreferences does the same on demand.
	 */
	public static void init(Context ctx)
	{
		getPreferences(ctx);
	}

	/**
	 * Nothing fetched is kept in memory here, so there is nothing to drop.
	 */
	public static void clearData()
	{
	}

	public static boolean getUserLoggedIn(Context ctx)
	{
		return getPreferences(ctx).getBoolean("userloggedin", false);
	}

	public static void setUserLoggedIn(Context ctx, boolean loggedIn)
	{
		getEditor(ctx).putBoolean("userloggedin", loggedIn).commit();
	}

	/**
	 * Returns "" until a country is chosen.
	 */
	public static String getCountryISO(Context ctx)
	{
		return getPreferences(ctx).getString("countryiso", "");
	}

	public static void setCountryISO(Context ctx, String iso)
	{
		getEditor(ctx).putString("countryiso", iso).commit();
	}

	/**
	 * True on the first call only; the call itself marks the first run as over.
	 */
	public static boolean getFirstTime(Context ctx)
	{
		boolean first = getPreferences(ctx).getBoolean("firsttime", true);
		if (first)
			getEditor(ctx).putBoolean("firsttime", false).commit();
		return first;
	}

	/**
	 * The server's base address, ending in "/".
	 */
	public static String getServerUrl(Context ctx)
	{
		return getPreferences(ctx).getString("server", DEFAULT_SERVER);
	}

	/**
	 * The query every server call carries: user id, country, language, location and app version.
	 */
	public static String getTail(Context ctx)
	{
		int version = 0;
		try
		{
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return "uid=" + enc(StaticTools.getUniqueID(ctx))
				+ "&country=" + enc(getCountryISO(ctx))
				+ "&lang=" + enc(Locale.getDefault().getLanguage())
				+ "&lat=" + enc(String.valueOf(GPSReceiver.getCurrentPureLatitude()))
				+ "&lng=" + enc(String.valueOf(GPSReceiver.getCurrentPureLongtitude()))
				+ "&ver=" + version;
	}

	private static String enc(String value)
	{
		if (value == null)
			return "";
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	private static String url(Context ctx, String path, String params)
	{
		return getServerUrl(ctx) + path + "?" + (params.length() > 0 ? params + "&" : "") + getTail(ctx);
	}

	/**
	 * The body, or the fetcher's marker: "nointernet" offline, "" when the call failed.
	 */
	private static String get(Context ctx, DialogShower shower, String path, String params)
	{
		return new InternetFetcher().getJsonData(ctx, shower, url(ctx, path, params)).trim();
	}

	/**
	 * The body, "nointernet" offline, or "internetexception" when the call failed.
	 */
	private static String post(Context ctx, String path, String... namesAndValues)
	{
		if (!StaticTools.isConnected(ctx))
			return "nointernet";
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return new InternetFetcher().postData(url(ctx, path, ""), form).trim();
	}

	/**
	 * Null when the text is not JSON of the given type (markers, errors, "").
	 */
	private static <T> T parse(String response, Class<T> type)
	{
		try
		{
			return GsonParse.getGson().fromJson(response, type);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static ArrayList<V1Community> communityList(String response)
	{
		V1CommunityList result = parse(response, V1CommunityList.class);
		return result == null ? null : result.list;
	}

	private static ArrayList<V1Friend> friendsList(String response)
	{
		V1FriendsList result = parse(response, V1FriendsList.class);
		return result == null || result.list == null ? null : new ArrayList<V1Friend>(result.list);
	}

	// user

	/**
	 * V1User JSON (a new email registers), "wrongpassword", or a marker.
	 */
	public static String login(Context ctx, String email, String name, String password)
	{
		return post(ctx, "user/login", "email", email, "name", name, "password", password);
	}

	/**
	 * V1User JSON of the signed-in user, or a marker.
	 */
	public static String getUser(Context ctx)
	{
		return get(ctx, null, "user/get", "");
	}

	/**
	 * V1User JSON of the user with that id, "notfound", or a marker.
	 */
	public static String getOtherUser(Context ctx, String id)
	{
		return get(ctx, null, "user/other", "id=" + enc(id));
	}

	/**
	 * "OK" when saved; the show-photo choice and a chosen country are then kept locally too.
	 */
	public static String saveUserProfile(Context ctx, String password, String email, String name, String city,
			String gender, String birthday, boolean showImage, String country, String imageUrl, String phone)
	{
		String result = post(ctx, "user/save", "password", password, "email", email, "name", name, "city", city,
				"gender", gender, "birthday", birthday, "showImage", String.valueOf(showImage), "country", country,
				"imageUrl", imageUrl, "phone", phone);
		if (result.equals("OK"))
		{
			if (country.length() > 0)
				setCountryISO(ctx, country);
			getEditor(ctx).putBoolean("showImage", showImage).commit();
		}
		return result;
	}

	/**
	 * Empty when the call fails.
	 */
	public static ArrayList<V1Country> getCountries(Context ctx)
	{
		V1CountryList result = parse(get(ctx, null, "countries", ""), V1CountryList.class);
		if (result == null || result.list == null)
			return new ArrayList<V1Country>();
		return result.list;
	}

	// apps and boxes

	public static V1BoxResponse getBoxByID(Context ctx, String id, int offset, int count)
	{
		return parse(get(ctx, null, "box", "id=" + enc(id) + "&offset=" + offset + "&count=" + count), V1BoxResponse.class);
	}

	public static V1BoxResponse getApp(DialogShower shower, String id)
	{
		return parse(get((Context) shower, shower, "app", "id=" + enc(id)), V1BoxResponse.class);
	}

	public static V1BoxResponse getAppByUrl(Context ctx, String url)
	{
		return parse(get(ctx, null, "app/byurl", "url=" + enc(url)), V1BoxResponse.class);
	}

	public static V1BoxResponse getRandom(Context ctx)
	{
		return parse(get(ctx, null, "app/random", ""), V1BoxResponse.class);
	}

	/**
	 * The apps related to id. Null when the call fails or finds none.
	 */
	public static V1BoxResponse getAppsRelative(Context ctx, String id, int count)
	{
		V1BoxResponse result = parse(get(ctx, null, "app/relative", "id=" + enc(id) + "&count=" + count), V1BoxResponse.class);
		return result == null || result.list == null || result.list.isEmpty() ? null : result;
	}

	public static V1BoxResponse search(Context ctx, String query, int offset, int count) throws UnsupportedEncodingException
	{
		return parse(get(ctx, null, "search", "q=" + URLEncoder.encode(query, "UTF-8") + "&offset=" + offset + "&count=" + count),
				V1BoxResponse.class);
	}

	public static ArrayList<V1Trending> getTrending(Context ctx, DialogShower shower, int offset, int count)
	{
		V1TrendingList result = parse(get(ctx, shower, "trending", "offset=" + offset + "&count=" + count), V1TrendingList.class);
		return result == null ? null : result.list;
	}

	// community

	public static ArrayList<V1Community> getCommunity(Context ctx, DialogShower shower, int offset, int count)
	{
		return communityList(get(ctx, shower, "community", "offset=" + offset + "&count=" + count));
	}

	public static ArrayList<V1Community> getCommunityFriends(Context ctx, DialogShower shower, int offset, int count)
	{
		return communityList(get(ctx, shower, "community/friends", "offset=" + offset + "&count=" + count));
	}

	public static ArrayList<V1Community> getUserHistory(Context ctx, DialogShower shower, String id, int offset, int count)
	{
		return communityList(get(ctx, shower, "user/history", "id=" + enc(id) + "&offset=" + offset + "&count=" + count));
	}

	// friends and invites

	public static ArrayList<V1Friend> getEstablishedfriends(Context ctx, DialogShower shower, int offset, int count)
	{
		return friendsList(get(ctx, shower, "friends", "offset=" + offset + "&count=" + count));
	}

	public static ArrayList<V1Friend> searchFriends(Context ctx, DialogShower shower, String query)
	{
		return friendsList(get(ctx, shower, "friends/search",
				"q=" + enc(query) + "&offset=0&count=" + StaticTools.getResultsBigValue()));
	}

	/**
	 * Null when the call fails.
	 */
	public static ArrayList<V1UserIncomingInvite> getIncomingInvites(Context ctx)
	{
		V1UserIncomingInviteList result = parse(get(ctx, null, "invites/incoming", ""), V1UserIncomingInviteList.class);
		return result == null ? null : result.list;
	}

	public static String approveInvite(Context ctx, String id, boolean approved)
	{
		return get(ctx, null, "invites/approve", "id=" + enc(id) + "&approved=" + approved);
	}

	public static String sendIDInvite(Context ctx, String id)
	{
		return get(ctx, null, "invites/send", "id=" + enc(id));
	}

	public static String deleteFriend(Context ctx, DialogShower shower, String id)
	{
		return get(ctx, shower, "friends/delete", "id=" + enc(id));
	}

	// actions

	public static String addSuggestion(DialogShower shower, String id)
	{
		return get((Context) shower, shower, "actions/suggest", "id=" + enc(id));
	}

	public static String addDownload(DialogShower shower, String id)
	{
		return get((Context) shower, shower, "actions/download", "id=" + enc(id));
	}

	public static String addShared(DialogShower shower, String id)
	{
		return get((Context) shower, shower, "actions/share", "id=" + enc(id));
	}

	/**
	 * "ADDED", "notset" for a link the server does not take or a failed call, or "nointernet".
	 */
	public static String shareApplication(Context ctx, String url)
	{
		String result = get(ctx, null, "apps/submit", "url=" + enc(url));
		return result.length() == 0 ? "notset" : result;
	}

	/**
	 * apps is "pkg1|pkg2|...|".
	 */
	public static String sendInstalledApps(Context ctx, String apps)
	{
		return post(ctx, "apps/send", "apps", apps);
	}

	public static String uploadInstalledApps(Context ctx)
	{
		StringBuilder apps = new StringBuilder();
		for (String app : StaticTools.getInstalledApps(ctx))
			apps.append(app).append("|");
		return post(ctx, "apps/upload", "apps", apps.toString());
	}

	/**
	 * Sends off the calling thread; the click table is emptied once the server answers "OK".
	 */
	public static void sendClickedEvents(final Context ctx, final String data, final DataBaseHandler dbHandler)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (post(ctx, "clicks", "data", data).equals("OK"))
					dbHandler.deleteALLclickedEntities();
			}
		}).start();
	}
}
