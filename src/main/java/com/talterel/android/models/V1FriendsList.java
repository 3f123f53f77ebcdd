package com.talterel.android.models;

import java.util.List;

public class V1FriendsList
{
	/**
	 * Null until assigned; no constructor initialises it.
	 */
	public List<V1Friend> list;
}
