// Stand-in for the app's server: its in-memory state, seeded from stubs/server/seed.json, and the
// answers built from it in the JSON shapes of the app's models (com.talterel.android.models).
package stubserver;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store
{
	static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";
	static final String DEFAULT_USER_IMAGE = "http://img.app.example/users/default.png";
	static final String DEFAULT_APP_IMAGE = "http://img.app.example/icons/default.png";
	static final long RECENT_MS = 30L * 24 * 3600 * 1000;
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	static class Country { String pubname, shortcode; Boolean enabled; }
	static class App
	{
		long id;
		int versionCode;
		String pkg, name, category, description, rating, votes, price, version, image, img_banner, img1, img2, img3, img4, submittedBy;
	}
	static class Item { Long app, box; String sys, url, name, image, indicator; }
	static class Box { long id; String name, image, subtype; List<Item> items = new ArrayList<>(); }
	static class User
	{
		String unique_id, name, email, password, country, gender, birthday, imageUrl, city, phone;
		boolean showImageUrl = true;
	}
	static class Action { String user, action; long app, minutesAgo, time; }
	static class Seed
	{
		List<Country> countries; List<App> apps; List<Box> boxes; List<User> users; List<String[]> friends, invites;
		List<Action> actions; Map<String, List<String>> installed; Map<String, Integer> versions;
	}

	final List<Country> countries;
	final List<App> apps;
	final Map<Long, Box> boxes = new HashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Set<String>> friends = new HashMap<>();
	final List<String[]> invites = new ArrayList<>();	// {from, to}
	final List<Action> actions = new ArrayList<>();	// oldest first
	final Map<String, Set<String>> installed = new HashMap<>();	// uid -> packages
	final List<String> clicks = new ArrayList<>();
	final Map<String, Integer> versions = new HashMap<>();
	private final Random random = new Random();
	private int registered = 1000;

	Store(Seed seed)
	{
		countries = seed.countries;
		apps = new ArrayList<>(seed.apps);
		seed.boxes.forEach(b -> boxes.put(b.id, b));
		seed.users.forEach(u -> users.put(u.unique_id, u));
		seed.friends.forEach(p -> befriend(p[0], p[1]));
		invites.addAll(seed.invites);
		long now = System.currentTimeMillis();
		seed.actions.forEach(a -> a.time = now - a.minutesAgo * 60000);
		actions.addAll(seed.actions);
		actions.sort(Comparator.comparingLong(a -> a.time));
		seed.installed.forEach((uid, list) -> installed.put(uid, new LinkedHashSet<>(list)));
		versions.putAll(seed.versions);
	}

	/** An ordered map from key, value pairs; null values are left out of the JSON. */
	static Map<String, Object> m(Object... kv)
	{
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static String nz(String s, String dflt)
	{
		return s == null || s.isEmpty() ? dflt : s;
	}

	static <T> List<T> page(List<T> list, int offset, int count)
	{
		int from = Math.min(Math.max(offset, 0), list.size());
		return new ArrayList<>(list.subList(from, (int) Math.min(list.size(), (long) from + Math.max(count, 0))));
	}

	// ---- lookups and helpers

	App app(String id)
	{
		return apps.stream().filter(a -> String.valueOf(a.id).equals(id)).findFirst().orElse(null);
	}

	App appByPkg(String pkg)
	{
		return apps.stream().filter(a -> a.pkg.equals(pkg)).findFirst().orElse(null);
	}

	User userByEmail(String email)
	{
		return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	Set<String> friendsOf(String uid)
	{
		return friends.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	void befriend(String a, String b)
	{
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	boolean pending(String from, String to)
	{
		return invites.stream().anyMatch(i -> i[0].equals(from) && i[1].equals(to));
	}

	long count(Predicate<Action> p)
	{
		return actions.stream().filter(p).count();
	}

	static String image(User u)
	{
		return u.showImageUrl ? nz(u.imageUrl, DEFAULT_USER_IMAGE) : DEFAULT_USER_IMAGE;
	}

	/** The package named by a store link's id parameter, or null when it is no store link. */
	static String packageOf(String url)
	{
		if (url == null || !(url = url.trim()).toLowerCase().matches("https?://(www\\.)?play\\.google\\.com/store/apps/details\\?.*"))
			return null;
		for (String kv : url.substring(url.indexOf('?') + 1).split("&"))
			if (kv.startsWith("id=") && kv.substring(3).matches("[A-Za-z]\\w*(\\.[A-Za-z]\\w*)+"))
				return kv.substring(3);
		return null;
	}

	void act(String uid, App app, String action)
	{
		Action a = new Action();
		a.user = uid;
		a.app = app.id;
		a.action = action;
		a.time = System.currentTimeMillis();
		actions.add(a);
	}

	// ---- JSON shapes

	Map<String, Object> friend(User u)
	{
		return m("friendId", u.unique_id, "friendName", u.name, "friendImage", image(u), "hasTalterel", true, "selected", false);
	}

	/** V1FriendsList of the distinct users who did action on app, newest first. */
	Map<String, Object> actors(App app, String action)
	{
		List<Map<String, Object>> list = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		for (int i = actions.size() - 1; i >= 0; i--)
		{
			Action a = actions.get(i);
			if (a.app == app.id && a.action.equals(action) && users.containsKey(a.user) && seen.add(a.user))
				list.add(friend(users.get(a.user)));
		}
		return m("list", list);
	}

	Map<String, Object> entity(App a, boolean full)
	{
		Map<String, Object> e = m("type", "APP", "id", a.id, "name", a.name, "image", nz(a.image, DEFAULT_APP_IMAGE),
				"url", STORE_LINK + a.pkg, "category", nz(a.category, ""), "description", nz(a.description, ""),
				"rating", nz(a.rating, "0"), "votes", nz(a.votes, "0"), "price", nz(a.price, "Free"), "version", nz(a.version, "0"),
				"img_banner", a.img_banner, "img1", a.img1, "img2", a.img2, "img3", a.img3, "img4", a.img4, "recommented", false,
				"download_count", count(x -> x.app == a.id && x.action.equals("DOWNLOADED")), "comment_count", 0,
				"suggestion_count", count(x -> x.app == a.id && x.action.equals("SUGGESTED")));
		if (full)
		{
			e.put("usersDownloaded", actors(a, "DOWNLOADED"));
			e.put("usersSuggested", actors(a, "SUGGESTED"));
			e.put("alsoInCategory", m("list", apps.stream().filter(o -> o != a && o.category.equals(a.category))
					.map(o -> entity(o, false)).collect(Collectors.toList())));
		}
		return e;
	}

	Map<String, Object> entity(Box b)
	{
		return plain("BOX", b.name, b.image, "id", b.id, "subtype", nz(b.subtype, "NORMAL"));
	}

	/** A box, link or system entry, with the fields an app entity has filled as well. */
	static Map<String, Object> plain(String type, String name, String image, Object... more)
	{
		Map<String, Object> e = m("type", type, "name", name, "image", image, "category", "", "description", "", "rating", "0",
				"votes", "0", "price", "", "download_count", 0, "comment_count", 0, "suggestion_count", 0);
		e.putAll(m(more));
		return e;
	}

	Map<String, Object> entity(Item i)
	{
		if (i.app != null)
			return entity(app(String.valueOf(i.app)), true);
		if (i.box != null)
			return entity(boxes.get(i.box));
		if (i.sys != null)
			return plain("SYS", i.name, i.image, "syscode", i.sys, "indicator", nz(i.indicator, ""));
		return plain("URL", i.name, i.image, "url", i.url);
	}

	Map<String, Object> user(User u, String viewer)
	{
		String uid = u.unique_id;
		return m("unique_id", uid, "name", nz(u.name, ""), "email", nz(u.email, ""), "activated", true,
				"gender", nz(u.gender, ""), "birthday", nz(u.birthday, ""), "country", nz(u.country, ""),
				"imageUrl", uid.equals(viewer) ? nz(u.imageUrl, DEFAULT_USER_IMAGE) : image(u),
				"showImageUrl", u.showImageUrl, "registeredFrom", "", "friendsCount", friendsOf(uid).size(),
				"appsDownloadedCount", count(a -> a.user.equals(uid) && a.action.equals("DOWNLOADED")),
				"appsSharedCount", count(a -> a.user.equals(uid) && a.action.equals("SHARED")),
				"appsSuggestedCount", count(a -> a.user.equals(uid) && a.action.equals("SUGGESTED")),
				"commentsCount", 0, "appsSubmittedCount", apps.stream().filter(a -> uid.equals(a.submittedBy)).count(),
				"isFriend", friendsOf(uid).contains(viewer),
				"incominginvites", String.valueOf(invites.stream().filter(i -> i[1].equals(uid)).count()));
	}

	Map<String, Object> unregistered(String uid)
	{
		return m("unique_id", "NOTREGISTERED_" + (uid.isEmpty() ? "device" : uid), "name", "", "email", "", "activated", false,
				"gender", "", "birthday", "", "country", "", "imageUrl", DEFAULT_USER_IMAGE, "showImageUrl", true, "registeredFrom", "",
				"friendsCount", 0, "appsDownloadedCount", 0, "appsSharedCount", 0, "appsSuggestedCount", 0, "commentsCount", 0,
				"appsSubmittedCount", 0, "isFriend", false, "incominginvites", "0");
	}

	Map<String, Object> community(Action a)
	{
		User u = users.get(a.user);
		App app = app(String.valueOf(a.app));
		String verb = a.action.equals("SUGGESTED") ? "likes" : a.action.equals("DOWNLOADED") ? "downloaded" : "shared";
		return m("action", a.action, "message", "<b>" + u.name + "</b> " + verb + " <b>" + app.name + "</b>", "userimage", image(u),
				"date", DATE.format(java.time.Instant.ofEpochMilli(a.time)), "appid", String.valueOf(a.app),
				"appimage", nz(app.image, DEFAULT_APP_IMAGE), "userid", u.unique_id);
	}

	/** V1CommunityList of the actions that pass p, newest first, paged. */
	Map<String, Object> feed(Predicate<Action> p, int offset, int count)
	{
		List<Action> list = new ArrayList<>();
		for (int i = actions.size() - 1; i >= 0; i--)
		{
			Action a = actions.get(i);
			if (users.containsKey(a.user) && app(String.valueOf(a.app)) != null && p.test(a))
				list.add(a);
		}
		return m("list", page(list, offset, count).stream().map(this::community).collect(Collectors.toList()));
	}

	/** V1TrendingList: apps ranked by their actions of the last 30 days. */
	Map<String, Object> trending(int offset, int count)
	{
		long since = System.currentTimeMillis() - RECENT_MS;
		Map<Long, List<Action>> byApp = new LinkedHashMap<>();
		for (Action a : actions)
			if (a.time >= since && users.containsKey(a.user) && app(String.valueOf(a.app)) != null)
				byApp.computeIfAbsent(a.app, k -> new ArrayList<>()).add(a);
		List<List<Action>> ranked = new ArrayList<>(byApp.values());
		ranked.sort(Comparator.<List<Action>>comparingInt(List::size).reversed()
				.thenComparing(Comparator.<List<Action>>comparingLong(l -> l.get(l.size() - 1).time).reversed()));
		List<Map<String, Object>> list = new ArrayList<>();
		for (List<Action> l : page(ranked, offset, count))
		{
			// Oldest first: the app's TrendingAdapter reverses the users to show the latest first.
			List<Map<String, Object>> who = new ArrayList<>();
			l.stream().map(a -> a.user).distinct().forEach(uid -> who.add(friend(users.get(uid))));
			Action latest = l.get(l.size() - 1);
			list.add(m("entity", entity(app(String.valueOf(latest.app)), true), "action", latest.action, "users", who));
		}
		return m("list", list);
	}

	Object recommendations(String uid)
	{
		Set<String> mine = installed.get(uid);
		if (mine == null || mine.isEmpty())
			return "working";
		Set<String> categories = new LinkedHashSet<>();
		mine.stream().map(this::appByPkg).filter(a -> a != null).forEach(a -> categories.add(a.category));
		List<Map<String, Object>> list = new ArrayList<>();
		for (String c : categories)
		{
			List<Map<String, Object>> lacking = apps.stream().filter(a -> a.category.equals(c) && !mine.contains(a.pkg))
					.map(a -> m("name", a.name, "image", nz(a.image, DEFAULT_APP_IMAGE), "id", a.id, "category", c,
							"description", nz(a.description, "")))
					.collect(Collectors.toList());
			if (!lacking.isEmpty())
				list.add(m("title", c, "apps", lacking));
		}
		return m("list", list);
	}

	// ---- changes

	Object login(String email, String name, String password, String country)
	{
		if (email == null || email.trim().isEmpty())
			return "wrongpassword";
		User u = userByEmail(email.trim());
		if (u == null)
		{
			u = new User();
			u.unique_id = "usr_n" + (++registered);
			u.email = email.trim();
			u.name = nz(name, email.trim().replaceAll("@.*", ""));
			u.password = password == null ? "" : password;
			u.country = country == null ? "" : country;
			u.gender = "";
			u.birthday = "";
			u.imageUrl = DEFAULT_USER_IMAGE;
			users.put(u.unique_id, u);
		}
		else if (!u.password.equals(password))
			return "wrongpassword";
		return user(u, u.unique_id);
	}

	/** Stores the non-empty fields sent (the app sends "" for the ones it leaves unchanged). */
	String save(String uid, Map<String, String> f)
	{
		User u = users.get(uid);
		if (u == null)
			return "notfound";
		u.password = nz(f.get("password"), u.password);
		u.email = nz(f.get("email"), u.email);
		u.name = nz(f.get("name"), u.name);
		u.city = nz(f.get("city"), u.city);
		u.gender = nz(f.get("gender"), u.gender);
		u.birthday = nz(f.get("birthday"), u.birthday);
		u.country = nz(f.get("country"), u.country);
		u.imageUrl = nz(f.get("imageUrl"), u.imageUrl);
		u.phone = nz(f.get("phone"), u.phone);
		if (f.containsKey("showImage"))
			u.showImageUrl = Boolean.parseBoolean(f.get("showImage"));
		return "OK";
	}

	App randomApp()
	{
		return apps.get(random.nextInt(apps.size()));
	}

	String submit(String uid, String url)
	{
		String pkg = packageOf(url);
		if (pkg == null)
			return "notset";
		App a = appByPkg(pkg);
		if (a == null)
		{
			a = new App();
			a.id = apps.stream().mapToLong(x -> x.id).max().orElse(100) + 1;
			a.pkg = pkg;
			String last = pkg.substring(pkg.lastIndexOf('.') + 1);
			a.name = java.util.Arrays.stream(last.split("_")).filter(s -> !s.isEmpty())
					.map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining(" "));
			a.category = "Other";
			a.submittedBy = uid;
			apps.add(a);
		}
		act(uid, a, "SHARED");
		return "ADDED";
	}

	String invite(String uid, String id)
	{
		if (!users.containsKey(uid) || !users.containsKey(id) || uid.equals(id))
			return "notfound";
		if (friendsOf(uid).contains(id) || pending(uid, id) || pending(id, uid))
			return "requestalready";
		invites.add(new String[] { uid, id });
		return "requestsent";
	}

	String answerInvite(String uid, String from, boolean approved)
	{
		if (!invites.removeIf(i -> i[0].equals(from) && i[1].equals(uid)))
			return "notfound";
		if (approved)
			befriend(uid, from);
		return "ADDED";
	}

	String unfriend(String uid, String id)
	{
		boolean was = friendsOf(uid).remove(id);
		friendsOf(id).remove(uid);
		return was ? "deletedok" : "notfound";
	}

	static List<String> packages(String apps)
	{
		List<String> r = new ArrayList<>();
		for (String p : (apps == null ? "" : apps).split("\\|"))
			if (!p.trim().isEmpty())
				r.add(p.trim());
		return r;
	}
}
