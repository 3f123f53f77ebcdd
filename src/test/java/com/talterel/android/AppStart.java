package com.talterel.android;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the launcher does, against the stand-in server: ActSplash from the
 * MAIN/LAUNCHER intent, then each activity the app starts next, printing each screen's name and
 * saving it as target/screens/N-Name.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		AppRun.startServer("");
		Intent launcher = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
		Activity activity = AppRun.open(launcher);
		for (int n = 1; activity != null; n++)
		{
			Intent next = AppRun.nextStarted(5000);
			System.out.println("Screen " + n + ": " + activity.getClass().getSimpleName());
			AppRun.screenshot(activity, new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png"));
			activity = next == null ? null : AppRun.open(next);
		}
		AppRun.server.stop();
	}
}
