package com.talterel.android.models;

public class V1Friend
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
