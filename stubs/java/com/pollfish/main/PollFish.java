// Stand-in for the Pollfish survey SDK (com.pollfish.main.PollFish): shows no surveys.
package com.pollfish.main;

import android.app.Activity;
import android.util.Log;

public final class PollFish
{
	private PollFish()
	{
	}

	/**
	 * Only logs; the SDK itself prepares surveys for the activity.
	 */
	public static void initWith(Activity activity, ParamsBuilder params)
	{
		Log.d("PollFish", "surveys off (stand-in), key " + params.apiKey);
	}

	public static class ParamsBuilder
	{
		private final String apiKey;

		public ParamsBuilder(String apiKey)
		{
			this.apiKey = apiKey;
		}

		public ParamsBuilder build()
		{
			return this;
		}
	}
}
