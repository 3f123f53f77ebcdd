/*
 * Holds received invites; after construction the list is empty rather than null.
 */
package com.talterel.android.models;

import java.util.ArrayList;

public class V1UserIncomingInviteList
{
	public ArrayList<V1UserIncomingInvite> list;
	
	public V1UserIncomingInviteList()
	{
		list = new ArrayList<V1UserIncomingInvite>();
	}
}
