package com.talterel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the store's install-referrer broadcast. Its "referrer" extra is a URL-encoded query
 * string such as "utm_source%3Dx%26utm_medium%3Dy"; each decoded parameter is kept in
 * DataHandler's preferences under "referral_" + its name.
 */
public class ReferralReceiver extends BroadcastReceiver
{
	private static final String PREFIX = "referral_";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null)
			return;
		try
		{
			referrer = URLDecoder.decode(referrer, "UTF-8");
		}
		catch (Exception e)
		{
			return;
		}
		SharedPreferences.Editor editor = DataHandler.getEditor(context);
		for (String param : referrer.split("&"))
		{
			int eq = param.indexOf('=');
			if (eq > 0)
				editor.putString(PREFIX + param.substring(0, eq), param.substring(eq + 1));
		}
		editor.commit();
	}

	/**
	 * The stored parameters by name; empty when no referrer was received.
	 */
	public static Map<String, String> retrieveReferralParams(Context context)
	{
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : DataHandler.getPreferences(context).getAll().entrySet())
		{
			if (entry.getKey().startsWith(PREFIX))
				params.put(entry.getKey().substring(PREFIX.length()), String.valueOf(entry.getValue()));
		}
		return params;
	}
}
