/*
 * Builds rows for an invite picker from three sources: email contact maps, SMS contact maps and
 * friend lists. Each factory wraps one entry in a model and tags it with a source string: "email",
 * "sms" or one the caller gives. Every row starts with status NOTCHECKED and starts selected. The
 * two map-based factories empty the map they are given and sort their result by title. The friend
 * factory keeps list order. Callers then change selection and status row by row through the
 * setters.
 */
package com.talterel.android.models;

import com.talterel.android.models.V1UserIncomingInvite.InviteStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class SendInviteModel
{
	private boolean hasTalterel;
	private String title;
	private String subtitle;
	private String image;	
	private InviteStatus status;
	private String from;
	private boolean selected;


	/**
	 * The constructor assigns defaults first and then overwrites them with the arguments. A new
	 * row therefore always ends up selected with status NOTCHECKED. The image argument may be
	 * null; getImage masks that.
	 */
	public SendInviteModel(boolean hasTalterel, String title, String subtitle, String image, String from)
	{
		this.hasTalterel = false;
		this.title = "";
		this.subtitle = "";
		this.image = "";
		selected = false;

		this.hasTalterel = hasTalterel;
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
		this.status = InviteStatus.NOTCHECKED;
		this.from = from;
		this.selected = true;
	}

	public boolean getSelected()
	{
		return selected;
	}

	public void setSelected(boolean val)
	{
		selected = val;
	}

	public boolean isHasTalterel()
	{
		return hasTalterel;
	}

	public String getTitle()
	{
		return title;
	}

	public void setStatus(InviteStatus status)
	{
		this.status = status;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getImage()
	{
		// A null image reads as an empty string, so callers never get null here.
		return image == null ? "" : image;
	}	

	public InviteStatus getStatus()
	{
		return status;
	}

	public String getFrom()
	{
		return from;
	}
	
	/**
	 * Turns each entry into a row with the key as title, the value as subtitle, no image and
	 * source "email". The iterator removes each entry once it is used, so the caller's map is
	 * empty afterwards. Rows are then sorted with String.compareTo, which is case-sensitive: "Bob"
	 * sorts before "alice". Keys must be non-null for the sort to complete.
	 */
	public static final ArrayList<SendInviteModel> fromEmails(HashMap<String,String> emailsList)
	{
		ArrayList<SendInviteModel> result = new ArrayList<SendInviteModel>(emailsList.size());
		Iterator<Entry<String, String>> it = emailsList.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, String> pairs = it.next();
			result.add(new SendInviteModel(false, pairs.getKey(), pairs.getValue(), null, "email"));
			System.out.println(pairs.getKey() + " = " + pairs.getValue());
			it.remove();
		}
		Collections.sort(result,new Comparator<SendInviteModel>() 
				{
					@Override
					public int compare(SendInviteModel lhs, SendInviteModel rhs) {
						return lhs.title.compareTo(rhs.title);
					}
				});
		return result;
	}


	/**
	 * Works like fromEmails but tags rows "sms" and prints nothing. It also empties the map it is
	 * given.
	 */
	public static final ArrayList<SendInviteModel> fromSMS(HashMap<String,String> smsList)
	{
		ArrayList<SendInviteModel> result = new ArrayList<SendInviteModel>(smsList.size());
		Iterator<Entry<String, String>> it = smsList.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, String> pairs = it.next();
			result.add(new SendInviteModel(false, pairs.getKey(), pairs.getValue(), null, "sms"));
			it.remove();
		}
		Collections.sort(result,new Comparator<SendInviteModel>() 
				{
					@Override
					public int compare(SendInviteModel lhs, SendInviteModel rhs) {
						return lhs.title.compareTo(rhs.title);
					}
				});
		return result;
	}

	/**
	 * Keeps list order with no sort. friendName becomes the title and friendId the subtitle. A
	 * null hasTalterel throws on unboxing.
	 */
	public static final ArrayList<SendInviteModel> fromFriend(List<V1Friend> friendList, String from)
	{
		ArrayList<SendInviteModel> result = new ArrayList<SendInviteModel>(friendList.size());
		for(V1Friend friend : friendList)
		{
			result.add(new SendInviteModel(friend.hasTalterel, friend.friendName, friend.friendId, friend.friendImage, from));
		}
		return result;
	}
}
