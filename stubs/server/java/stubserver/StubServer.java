// Stand-in for the app's server: a small working replacement on the JDK's HTTP server, holding its
// state in memory (see Store) and serving the calls of DataHandler, RecommendationsFragment's getrecs
// and ActSplash's version check (reached as a plain-http proxy request).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class StubServer
{
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private final HttpServer http;
	private final Store store;

	private StubServer(HttpServer http, Store store)
	{
		this.http = http;
		this.store = store;
	}

	/** Binds 127.0.0.1 on port (0: a free one) with fresh state from stubs/server/seed.json. */
	public static StubServer start(int port)
	{
		try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8))
		{
			StubServer s = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0),
					new Store(GSON.fromJson(in, Store.Seed.class)));
			s.http.createContext("/", s::handle);
			s.http.start();
			return s;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/v1/";
	}

	public void stop()
	{
		http.stop(0);
	}

	/** Sets the newest version code the version check answers for pkg. */
	public void setVersionCode(String pkg, int code)
	{
		synchronized (store)
		{
			store.versions.put(pkg, code);
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	static Map<String, String> parse(String raw)
	{
		Map<String, String> r = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&"))
				if (!kv.isEmpty())
				{
					int eq = kv.indexOf('=');
					r.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
		return r;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		int status = 200;
		Object answer;
		try
		{
			URI uri = ex.getRequestURI();
			Map<String, String> q = parse(uri.getRawQuery());
			Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A proxied request has an absolute URI; of those only the version check is served.
			String host = uri.getHost();
			boolean local = host == null || host.equals("127.0.0.1") || host.equals("localhost");
			String path = uri.getPath() == null ? "" : uri.getPath();
			synchronized (store)
			{
				if (path.equals("/version.php"))
					answer = String.valueOf(Math.max(store.versions.getOrDefault(q.getOrDefault("app", ""), 0),
							store.apps.stream().filter(a -> a.pkg.equals(q.get("app"))).mapToInt(a -> a.versionCode).max().orElse(0)));
				else
					answer = local && path.startsWith("/v1/") ? route(path.substring(4), q, f) : null;
			}
		}
		catch (RuntimeException e)
		{
			status = 500;
			answer = "error " + e;
		}
		if (answer == null)
		{
			status = 404;
			answer = "notfound";
		}
		boolean text = answer instanceof String;
		byte[] body = (text ? (String) answer : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + "; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static int num(Map<String, String> q, String key, int dflt)
	{
		try
		{
			return Integer.parseInt(q.get(key).trim());
		}
		catch (RuntimeException e)
		{
			return dflt;
		}
	}

	/** The answer for an API path (after "/v1/"), or null when the path is unknown. */
	private Object route(String path, Map<String, String> q, Map<String, String> f)
	{
		Store s = store;
		String uid = q.getOrDefault("uid", "");
		String id = q.getOrDefault("id", "");
		int offset = num(q, "offset", 0);
		int count = num(q, "count", Integer.MAX_VALUE);
		String country = q.getOrDefault("country", "");
		Store.User user = s.users.get(uid);
		Store.App app = s.app(id);
		switch (path)
		{
			case "user/login":
				return s.login(f.get("email"), f.get("name"), f.get("password"), country);
			case "user/get":
				return user == null ? s.unregistered(uid) : s.user(user, uid);
			case "user/other":
				return s.users.containsKey(id) ? s.user(s.users.get(id), uid) : "notfound";
			case "user/save":
				return s.save(uid, f);
			case "countries":
				return Store.m("list", s.countries);
			case "box":
				Store.Box box = s.boxes.get((long) num(q, "id", -1));
				return Store.m("list", box == null ? List.of()
						: Store.page(box.items, offset, count).stream().map(s::entity).collect(Collectors.toList()));
			case "app":
				return Store.m("list", app == null ? List.of() : List.of(s.entity(app, true)));
			case "app/byurl":
				Store.App byUrl = s.appByPkg(String.valueOf(Store.packageOf(q.get("url"))));
				return Store.m("list", byUrl == null ? List.of() : List.of(s.entity(byUrl, true)));
			case "app/random":
				return Store.m("list", List.of(s.entity(s.randomApp(), true)));
			case "app/relative":
				return Store.m("list", app == null ? List.of() : s.apps.stream().filter(a -> a != app && a.category.equals(app.category))
						.limit(count).map(a -> s.entity(a, true)).collect(Collectors.toList()));
			case "search":
				String words = q.getOrDefault("q", "").trim().toLowerCase();
				return Store.m("list", Store.page(s.apps.stream().filter(a -> a.name.toLowerCase().contains(words))
						.collect(Collectors.toList()), offset, count).stream().map(a -> s.entity(a, true)).collect(Collectors.toList()));
			case "trending":
				return s.trending(offset, count);
			case "community":
				return s.feed(a -> country.isEmpty() || country.equalsIgnoreCase(s.users.get(a.user).country), offset, count);
			case "community/friends":
				return s.feed(a -> s.friendsOf(uid).contains(a.user), offset, count);
			case "user/history":
				return s.feed(a -> a.user.equals(id), offset, count);
			case "friends":
				return Store.m("list", Store.page(s.friendsOf(uid).stream().map(s.users::get).filter(u -> u != null)
						.sorted((a, b) -> a.name.compareToIgnoreCase(b.name)).map(s::friend).collect(Collectors.toList()), offset, count));
			case "friends/search":
				String name = q.getOrDefault("q", "").trim().toLowerCase();
				return Store.m("list", Store.page(s.users.values().stream().filter(u -> !u.unique_id.equals(uid)
						&& u.name.toLowerCase().contains(name)).map(s::friend).collect(Collectors.toList()), offset, count));
			case "invites/incoming":
				return Store.m("list", s.invites.stream().filter(i -> i[1].equals(uid) && s.users.containsKey(i[0])).map(i -> {
					Store.User from = s.users.get(i[0]);
					return Store.m("uid", from.unique_id, "name", from.name, "picture", Store.image(from), "from", "app", "status", "NOTCHECKED");
				}).collect(Collectors.toList()));
			case "invites/approve":
				return s.answerInvite(uid, id, Boolean.parseBoolean(q.get("approved")));
			case "invites/send":
				return s.invite(uid, id);
			case "friends/delete":
				return s.unfriend(uid, id);
			case "actions/suggest":
				if (app == null)
					return "notfound";
				if (s.count(a -> a.user.equals(uid) && a.app == app.id && a.action.equals("SUGGESTED")) > 0)
					return "ALREADY";
				s.act(uid, app, "SUGGESTED");
				return "ADDED";
			case "actions/download":
			case "actions/share":
				if (app == null)
					return "notfound";
				s.act(uid, app, path.endsWith("download") ? "DOWNLOADED" : "SHARED");
				return "ADDED";
			case "apps/submit":
				return s.submit(uid, q.get("url"));
			case "apps/send":
				s.installed.computeIfAbsent(uid, k -> new java.util.LinkedHashSet<>()).addAll(Store.packages(f.get("apps")));
				return "ADDED";
			case "apps/upload":
				s.installed.put(uid, new java.util.LinkedHashSet<>(Store.packages(f.get("apps"))));
				return "OK";
			case "clicks":
				s.clicks.add(f.getOrDefault("data", ""));
				return "OK";
			case "recommendations/getrecs":
				return s.recommendations(uid);
			default:
				return null;
		}
	}
}
