// Stand-in for the Splunk MINT crash-reporting SDK (com.splunk.mint.Mint): nothing is sent anywhere;
// the calls are logged through android.util.Log and what they hand over is kept in memory.
package com.splunk.mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import android.content.Context;
import android.util.Log;

public final class Mint
{
	private static final String TAG = "Mint";
	private static final int MAX_BREADCRUMBS = 16;

	private static final String uuid = UUID.randomUUID().toString();
	private static String sessionId = "";
	private static boolean sessionOpen = false;
	private static boolean logging = false;
	private static String userIdentifier;
	private static final Map<String, String> extraData = new HashMap<String, String>();
	private static final List<String> breadcrumbs = new ArrayList<String>();
	private static final Map<String, Long> transactions = new HashMap<String, Long>();

	private Mint()
	{
	}

	/**
	 * The API key is ignored and only a local session id is made.
	 */
	public static synchronized void initAndStartSession(Context context, String apiKey)
	{
		startSession(context);
	}

	public static synchronized void startSession(Context context)
	{
		if (!sessionOpen)
		{
			sessionId = UUID.randomUUID().toString();
			sessionOpen = true;
			log("session started: " + sessionId);
		}
	}

	public static synchronized void closeSession(Context context)
	{
		if (sessionOpen)
		{
			sessionOpen = false;
			log("session closed: " + sessionId);
		}
	}

	public static synchronized String getSessionId()
	{
		return sessionId;
	}

	public static String getMintUUID()
	{
		return uuid;
	}

	/**
	 * Empty, so unlike the SDK's call no debug mode is switched on.
	 */
	public static void enableDebug()
	{
	}

	public static synchronized void enableLogging(boolean enable)
	{
		logging = enable;
	}

	public static synchronized void setUserIdentifier(String id)
	{
		userIdentifier = id;
		log("user: " + id);
	}

	public static synchronized void addExtraData(String key, String value)
	{
		extraData.put(key, value);
	}

	public static synchronized void removeExtraData(String key)
	{
		extraData.remove(key);
	}

	public static synchronized void leaveBreadcrumb(String crumb)
	{
		if (breadcrumbs.size() == MAX_BREADCRUMBS)
			breadcrumbs.remove(0);
		breadcrumbs.add(crumb);
	}

	public static synchronized void logEvent(String event)
	{
		Log.i(TAG, "event: " + event);
	}

	public static synchronized void logEvent(String event, MintLogLevel level, String key, String value)
	{
		Log.i(TAG, "event: " + event + " [" + level + "] " + key + "=" + value);
	}

	/**
	 * Writes user, extra data and breadcrumbs into one log warning instead of a crash report.
	 */
	public static synchronized void logException(Exception e)
	{
		Log.w(TAG, "exception, user " + userIdentifier + ", extra " + extraData + ", breadcrumbs " + breadcrumbs, e);
	}

	public static synchronized void logExceptionMessage(String key, String value, Exception e)
	{
		Log.w(TAG, "exception " + key + "=" + value + ", user " + userIdentifier + ", extra " + extraData, e);
	}

	public static synchronized void transactionStart(String name)
	{
		transactions.put(name, System.currentTimeMillis());
		log("transaction started: " + name);
	}

	public static synchronized void transactionStop(String name)
	{
		Long start = transactions.remove(name);
		if (start != null)
			log("transaction stopped: " + name + " after " + (System.currentTimeMillis() - start) + " ms");
	}

	public static synchronized void transactionCancel(String name, String reason)
	{
		if (transactions.remove(name) != null)
			log("transaction cancelled: " + name + ", " + reason);
	}

	private static void log(String msg)
	{
		if (logging)
			Log.d(TAG, msg);
	}
}
