/*
 * Serializable list of recommendation groups; it starts empty, so callers can append to it
 * directly.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class V1Recommendations implements Serializable
{
	public List<V1Recommendation> list;

	public V1Recommendations()
	{
		list = new ArrayList<V1Recommendation>();
	}

}
