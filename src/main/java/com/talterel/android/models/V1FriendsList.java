/*
 * Serializable wrapper for a friend list; the list stays null until assigned.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.List;

public class V1FriendsList implements Serializable
{
	public List<V1Friend> list;
}
