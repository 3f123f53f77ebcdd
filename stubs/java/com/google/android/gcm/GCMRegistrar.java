// Stand-in for the Google Cloud Messaging client helper (com.google.android.gcm.GCMRegistrar):
// registers nothing, so no registration id ever comes back.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar
{
	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
	}

	public static void checkManifest(Context context)
	{
	}

	public static String getRegistrationId(Context context)
	{
		return "";
	}

	public static void register(Context context, String senderId)
	{
		Log.d("GCMRegistrar", "push off (stand-in), no registration for " + senderId);
	}
}
