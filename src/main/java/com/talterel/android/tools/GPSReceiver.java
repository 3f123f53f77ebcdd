/*
 * Location listener that keeps the latest fix in static fields any class can read,
 * reverse-geocodes it to set ActCountries.tempCountry, and calls StaticTools.stopLocationManager
 * once a fix is good enough or enough updates have arrived. The static values are shared by all
 * instances and read 0 until the first fix.
 */
package com.talterel.android.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.talterel.android.ActCountries;

import java.util.List;

public class GPSReceiver implements LocationListener
{
	private static double currentLatitude = 0.0;
	private static double currentLongtitude = 0.0;
	private static float currentAccuracy = 0.0f;
	private Context ctx;
	private int times = 0;

	public GPSReceiver(Context act)
	{
		ctx = act;
		times = 0;
	}

	public static int getCurrentLatitude()
	{
		// Degrees scaled to millionths and truncated toward zero, e.g. 12.5 gives 12500000 and
		// -0.5 gives -500000.
		return (int) (currentLatitude * 1E6);
	}

	public static int getCurrentLongtitude()
	{
		return (int) (currentLongtitude * 1E6);
	}

	public static double getCurrentPureLatitude()
	{
		return currentLatitude;
	}

	public static double getCurrentPureLongtitude()
	{
		return currentLongtitude;
	}

	public static float getCurrentAccuracy()
	{
		return currentAccuracy;
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		if (loc != null)
		{
			currentLatitude = loc.getLatitude();
			currentLongtitude = loc.getLongitude();
			currentAccuracy = loc.getAccuracy();
			List<Address> addresses = null;

			Geocoder geocoder = new Geocoder(ctx);
			// A coordinate of exactly 0 is treated as no fix, so geocoding is skipped for it.
			if ((currentLatitude != 0) && (currentLongtitude != 0))
			{
				try
				{
					addresses = geocoder.getFromLocation(currentLatitude,
							currentLongtitude, 1); // 1 = max number of results to return
				}
				catch (Exception ex)
				{
					// Geocoder errors, such as no network, leave addresses null and the country
					// unchanged.
					ex.printStackTrace();
				}
				if (addresses != null)
				{
					if (addresses.size() > 0)
					{
						Address address = addresses.get(0);
						String countryCode = address.getCountryCode();
						if (countryCode != null)
							ActCountries.tempCountry = countryCode.toUpperCase();
						// Accuracy is in metres, so updates stop early only when a country was
						// found and the fix is within 700 m.
						if (currentAccuracy < 700)
							StaticTools.stopLocationManager();
					}
				}
			}
			// Counted per instance for every non-null location; the 15th update stops updates
			// whatever the accuracy.
			times++;
			if (times >= 15)
			{
				StaticTools.stopLocationManager();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
