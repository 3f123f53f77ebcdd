/*
 * A user profile with account fields, activity counters, recent community activity, and friendship
 * and invite fields. The counters and isFriend are boxed and may be null. The activated flag
 * defaults to false and showImageUrl defaults to true.
 */
package com.talterel.android.models;

import java.util.Date;

public class V1User
{
	// unmodified fields
	public String unique_id;
	public String name;
	public String password;
	public String email;
	public boolean activated;
	public String gender;
	public String birthday;

	public V1CommunityList recentapps;
	public Date registered;
	public String registeredFrom;

	public Date lastlogin;
	public Integer friendsCount;
	public Integer appsDownloadedCount;
	public Integer appsSharedCount;
	public Integer commentsCount;
	public Integer appsSuggestedCount;
	public Integer appsSubmittedCount;
	public String country;
	public String imageUrl;
	public boolean showImageUrl = true;

	// extended fields
	public Boolean isFriend;
	public String incominginvites;
	
	@Override
	public String toString()
	{
		// Joins email and name with a space; a null field prints as "null".
		return email + " " + name;
	}
}
