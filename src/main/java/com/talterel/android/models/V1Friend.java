package com.talterel.android.models;

import java.io.Serializable;

public class V1Friend implements Serializable
{
	public String friendId;
	public String friendImage;
	public String friendName;
	public Boolean hasTalterel;
	public boolean selected = false;
	
	/**
	 * Copies all five fields; hasTalterel stays boxed and may be null.
	 */
	public V1Friend(V1Friend other)
	{
		friendId = other.friendId;
		friendImage = other.friendImage;
		friendName = other.friendName;
		hasTalterel = other.hasTalterel;
		selected = other.selected;
	}
	
}
