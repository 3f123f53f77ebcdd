/*
 * Serializable record shared by apps, boxes and other entity kinds, with general, app-only, common
 * and internal field groups. It nests further entities through alsoInCategory. Two friend lists
 * record who downloaded the entity and who suggested it.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.Date;

public class V1Entity implements Serializable
{
	// general
	public String name = null;
	public Boolean recommented = false;
	public Long download_count = 0l;
	public Long comment_count = 0l;
	public Long suggestion_count = 0l;

	// app
	public Date added = null;
	public String description = null;
	public String updated = null;
	public String version = "0";
	public String apk_size = "0";
	public String price = "Free";
	public String rating = "0";
	public String votes = "0";	
	public String img_banner = null;
	public String img1 = null;
	public String img2 = null;
	public String img3 = null;
	public String img4 = null;
	public String content_rating = null;
	public String requiresandroid = "0";
	public EntityType type = null;


	// common
	public String image = null;
	public Long id = null;
	public String url = null;
	public String category = null;
	public V1BoxResponse alsoInCategory = null;
	public BoxSubtype subtype = null;
	public String syscode = null;
	public String indicator = null;

	// internal use
	public V1FriendsList usersDownloaded = null;
	public V1FriendsList usersSuggested = null;



	/**
	 * Field initializers run before this body, so defaults such as price "Free" and version "0"
	 * are replaced with null here. After construction every field is null, and callers must
	 * null-check the boxed counts before unboxing them.
	 */
	public V1Entity()
	{
		recommented = null;
		download_count = null;
		comment_count = null;
		suggestion_count = null;
		added = null;
		description = null;
		updated = null;
		version = null;
		apk_size = null;
		price = null;
		rating = null;
		votes = null;
		img_banner = null;
		img1 = null;
		img2 = null;
		img3 = null;
		img4 = null;
		content_rating = null;
		requiresandroid = null;
		subtype = null;
		syscode = null;
		indicator = null;
		usersDownloaded = null;
		usersSuggested = null;
		alsoInCategory = null;
	}

	@Override
	public String toString()
	{
		// Returns the bare name, which is null on a freshly constructed entity.
		return name;
	}
}
