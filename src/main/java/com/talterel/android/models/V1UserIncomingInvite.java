/*
 * One received invite whose status starts as NOTCHECKED; SendInviteModel uses the same status
 * enum.
 */
package com.talterel.android.models;

public class V1UserIncomingInvite
{
	public String uid;
	public String name;
	public String picture;
	public String from;
	public InviteStatus status = InviteStatus.NOTCHECKED;
	
	public enum InviteStatus
	{
		NOTCHECKED,
		RESPONDED,
		PENDING
	}
}
