package com.talterel.android.tools;

import com.facebook.soloader.SoLoader;

/**
 * The app's Application under Robolectric, which picks it up by this name: Fresco's SoLoader needs
 * a native library folder that the host leaves unset, so it runs in test mode.
 */
public class TestPinApplication extends PinApplication {
	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
