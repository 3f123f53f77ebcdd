/*
 * Serializable wrapper for a box's entities; the list starts empty, not null.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class V1BoxResponse implements Serializable
{
	public List<V1Entity> list;
	
	public V1BoxResponse()
	{
		list = new ArrayList<V1Entity>();
	}
	
}
