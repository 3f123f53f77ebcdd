/*
 * HTTP client over URLConnection that returns response bodies as strings and reports failure
 * through marker strings instead of exceptions. postData sends form-encoded POSTs whose body
 * getQuery builds; getData issues JSON GETs; getJsonData wraps getData with a connectivity check,
 * one retry and user-facing dialogs through DialogShower. Both requests ask for gzip and unwrap it
 * when the response says so, and send the Mint session id and uuid as headers.
 */
package com.talterel.android.tools;

import android.content.Context;

import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.message.BasicNameValuePair;

public class InternetFetcher
{
	public String postData(String url, List<BasicNameValuePair> params)
	{
		StaticTools.Log("InternetFetcher: " + url);
		// The URL is attached to Mint reports only for this call; the finally block removes it on
		// every path.
		Mint.addExtraData("postDataurl", url);

		StringBuffer responseBuilder = new StringBuffer();
		boolean streamOpen = false;
		InputStream is = null;
		try
		{
			// Only spaces are escaped, e.g. "a b" becomes "a%20b"; other characters pass through
			// as they are.
			String oUrl = url.replaceAll(" ", "%20");
			URL updateURL = new URL(oUrl);
			URLConnection conn = updateURL.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("X-Splunk-Mint-Session-id", Mint.getSessionId());
			conn.setRequestProperty("X-Splunk-Mint-uuid", Mint.getMintUUID());
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			try
			{
				writer.write(getQuery(params));
			}
			finally
			{
				writer.close();
			}
			os.close();

			conn.connect();
			InputStream instream = conn.getInputStream();
			String encoding = conn.getHeaderField("Content-Encoding");
			if ((encoding != null) && (encoding.toLowerCase().contains("gzip")))
			{
				instream = new GZIPInputStream(instream);
			}
			is = instream;
			streamOpen = true;

			BufferedReader rd = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

			String line = "";
			// readLine drops line breaks, so a multi-line body comes back joined on one line.
			while ((line = rd.readLine()) != null)
			{
				responseBuilder.append(line);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Mint.logExceptionMessage("reason", "errorGetData", e);
			// Any failure, including an HTTP error status that makes getInputStream throw, returns
			// the bare marker; the finally block still runs first.
			return "internetexception";
		}
		finally
		{
			// streamOpen is set only after the stream was obtained, so close is skipped when the
			// failure came earlier.
			if (streamOpen)
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			Mint.removeExtraData("postDataurl");
		}
		return responseBuilder.toString();
	}

	private String getQuery(List<BasicNameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		// Names and values are URL-encoded as UTF-8 and joined with &, e.g. (q, "a b") and (n,
		// "1") give q=a+b&n=1; an empty list gives "".
		for (BasicNameValuePair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	String getData(String url)
	{
		boolean streamOpen = false;
		InputStream is = null;
		Mint.addExtraData("getDataurl", url);
		Mint.leaveBreadcrumb("url: " + url);
		try
		{
			String oUrl = url.replaceAll(" ", "%20");
			URL updateURL = new URL(oUrl);
			HttpURLConnection conn = (HttpURLConnection) updateURL.openConnection();
			// set the timeout in milliseconds
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("X-Splunk-Mint-Session-id", Mint.getSessionId());
			conn.setRequestProperty("X-Splunk-Mint-uuid", Mint.getMintUUID());

			InputStream instream = conn.getInputStream();
			String encoding = conn.getHeaderField("Content-Encoding");
			if ((encoding != null) && (encoding.toLowerCase().contains("gzip")))
			{
				instream = new GZIPInputStream(instream);
			}
			is = instream;
			streamOpen = true;

			InputStreamReader isr = new InputStreamReader(instream);
			// Reads the whole body with the platform default charset.
			return IOUtils.toString(isr);
		}
		catch (FileNotFoundException fne)
		{
			// HttpURLConnection throws FileNotFoundException for 404 and 410 responses; its
			// message follows the marker.
			fne.printStackTrace();
			Mint.logException(fne);
			return "filenotfound " + fne.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Mint.logException(e);
			return "internetexception " + e.getMessage();
		}
		finally
		{
			if (streamOpen)
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			Mint.removeExtraData("getDataurl");
		}
	}

	/**
	 * Returns the body, "nointernet" when offline, or "" after two failed attempts; app may be
	 * null to show no dialogs.
	 */
	public String getJsonData(Context ctx, DialogShower app, String url)
	{
		StaticTools.Log("InternetFetcher: " + url);
		Mint.leaveBreadcrumb("url: " + url);

		if (!StaticTools.isConnected(ctx))
		{
			if (app != null)
				app.showNotConnectedDialog();
			return "nointernet";
		}
		else
		{
			String response = getData(url);
			// one retry before giving up
			if ((response.length() <= 1) || (response.startsWith("filenotfound"))
					|| (response.startsWith("internetexception")))
			{
				response = getData(url);
				if ((response.length() <= 1) || (response.startsWith("filenotfound"))
						|| (response.startsWith("internetexception")))
				{
					if (app != null)
						app.showSomethingWrongDialog();
					return "";
				}
			}
			return response;
		}
	}
}
