/*
 * Holds a list of related apps, each with a name, an image and a boxed id.
 */
package com.talterel.android.models;

import java.util.ArrayList;
import java.util.List;

public class V1AppsRelative
{
	public List<AppRelative> apps= new ArrayList<AppRelative>();
	
	/**
	 * This inner class is not static, so each AppRelative needs an enclosing V1AppsRelative
	 * instance.
	 */
	public class AppRelative
	{
		public String name;
		public String image;
		public Long id;

		public AppRelative(String name, String image, Long id)
		{
			this.name = name;
			this.image = image;
			this.id = id;
		}
	}
}
