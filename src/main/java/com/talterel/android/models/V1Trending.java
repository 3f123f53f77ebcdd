/*
 * A trending item: one entity, an action string and the users involved. The user list starts empty
 * with room for ten.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.ArrayList;

public class V1Trending implements Serializable
{
	public ArrayList<V1Friend> users;
	public V1Entity entity;
	public String action;
	
	public V1Trending()
	{
		users = new ArrayList<V1Friend>(10);
	}
}
