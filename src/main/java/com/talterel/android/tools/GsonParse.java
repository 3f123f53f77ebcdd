/*
 * Turns JSON response strings into model objects with one shared Gson instance, each method
 * handling bad input differently: parseBoxResponse returns null on a syntax error, parseUser
 * returns null on any exception, and parseRelativeApps lets exceptions reach the caller.
 */
package com.talterel.android.tools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talterel.android.models.V1AppsRelative;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1User;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GsonParse
{
	private static Gson gson = new Gson();

	public static final Gson getGson()
	{
		if (gson == null)
			gson = new Gson();
		return gson;
	}

	public static V1BoxResponse parseBoxResponse(String response)
	{
		StaticTools.Log("Parsing boxes");
		// Logs the whole response body.
		StaticTools.Log("content to parse: " + response);

		V1BoxResponse result = null;
		try
		{
			result = getGson().fromJson(response, V1BoxResponse.class);
		}
		catch (JsonSyntaxException e)
		{
		}
		return result;
	}

	public static V1AppsRelative parseRelativeApps(final String response)
	{
		StaticTools.Log("Parsing relative apps");
		// getBytes and InputStreamReader both use the platform default charset, so the text
		// round-trips unchanged.
		InputStream is = new ByteArrayInputStream(response.getBytes());
		InputStreamReader reader = new InputStreamReader(is);
		V1AppsRelative result = getGson().fromJson(reader, V1AppsRelative.class);
		return result;
	}

	public static V1User parseUser(final String response)
	{
		StaticTools.Log("Parsing user");
		InputStream is = new ByteArrayInputStream(response.getBytes());
		InputStreamReader reader = new InputStreamReader(is);
		V1User result = null;
		try
		{
			result = getGson().fromJson(reader, V1User.class);
		}
		catch (Exception e)
		{
		}
		return result;
	}
}
