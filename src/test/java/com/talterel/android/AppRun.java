package com.talterel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app the way its host does under Robolectric: the stand-in server on 127.0.0.1 with the
 * app's server setting pointed at it, activities started by intent, and the main looper run while
 * the app's background threads work.
 */
public class AppRun
{
	public static StubServer server;

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts a fresh stand-in server; uid is the stored user id, signed in when not empty. The
	 * app's per-process state (user, click database, dialogs shown) starts anew, as in a new process.
	 */
	public static StubServer startServer(String uid)
	{
		server = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		DataHandler.getEditor(app()).putString("server", server.baseUrl()).putString("userid", uid).commit();
		DataHandler.setUserLoggedIn(app(), uid.length() > 0);
		StaticTools.setUniqueID(app(), uid);
		ActMain.clearUser();
		ReflectionHelpers.setStaticField(StaticTools.class, "dbHandler", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(Dialogs.class, "shownDialogs")).clear();
		return server;
	}

	/** Runs the main looper until cond holds; false after ms milliseconds. */
	public static boolean until(BooleanSupplier cond, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	public static boolean until(BooleanSupplier cond)
	{
		return until(cond, 10000);
	}

	/** Creates, starts and resumes the activity the intent resolves to, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent)
	{
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		try
		{
			Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
			// An activity that finishes in onCreate goes no further, as on a device.
			if (!controller.get().isFinishing())
				controller.start().postCreate(null).resume().visible();
			return controller.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T open(Class<T> cls)
	{
		return open(new Intent(app(), cls));
	}

	/** Pauses and resumes the activity, as a return to it by Back from a screen above it does. */
	public static void resumeAgain(Activity activity)
	{
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
	}

	/** The next intent the app starts for one of its own activities within ms milliseconds; null when none. */
	public static Intent nextStarted(long ms)
	{
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
				&& app().getPackageManager().resolveActivity(next[0], 0) != null, ms);
		return next[0] != null && app().getPackageManager().resolveActivity(next[0], 0) != null ? next[0] : null;
	}

	/** Opens the next activity of the app's own that is started within ms milliseconds. */
	public static Activity follow(long ms)
	{
		Intent next = nextStarted(ms);
		return next == null ? null : open(next);
	}

	/** The stand-in server's answer to a GET of path (after "/v1/", with its query), to seed or read its state. */
	public static String serverGet(String path)
	{
		try (java.io.InputStream in = new java.net.URL(server.baseUrl() + path).openStream())
		{
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The activity's fragment of that class; null when none. */
	public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> cls)
	{
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	/** A finger dragging the view down by 400 px from near its top, as a pull-to-refresh. */
	public static void pull(View view)
	{
		long t = android.os.SystemClock.uptimeMillis();
		int[] ys = { 10, 200, 410, 410 };
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
				android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, actions[i], 10, ys[i], 0));
	}

	/** Scrolls the list down one row at a time to its last row, running the looper after each step. */
	public static void scrollDown(android.widget.AbsListView list)
	{
		for (int i = 0; i < list.getCount(); i++)
		{
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The first view in the activity's window whose text is text (e.g. a button without an id); null when none. */
	public static View viewWithText(Activity activity, String text)
	{
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !(v instanceof android.widget.TextView) || !text.contentEquals(((android.widget.TextView) v).getText()));
		return found.isEmpty() ? null : found.get(0);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception
	{
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
