/*
 * One community activity record, with action, message, user and app ids and images, and the date
 * as text.
 */
package com.talterel.android.models;

public class V1Community
{
	public String action;
	public String message;
	public String userimage;
	public String date;
	public String appid;
	public String appimage;
	public String userid;

	/**
	 * Copies each of the seven fields by reference from other.
	 */
	public V1Community(V1Community other)
	{
		action = other.action;
		message = other.message;
		userimage = other.userimage;
		date = other.date;
		appid = other.appid;
		appimage = other.appimage;
		userid = other.userid;
	}
}
