/*
 * A titled group of recommended apps. Each AppInfo carries a name, image, id, category and
 * description. The constructor starts the app list empty, so callers can add to it without a null
 * check.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class V1Recommendation implements Serializable
{
	public String title;
	public List<AppInfo> apps;
	

	/**
	 * Static and Serializable, so a recommendation's apps are written along with it.
	 */
	public static class AppInfo implements Serializable{
		public String name;
		public String image;
		public Long id;
		public String category;
		public String description;
		
		/**
		 * Stores the five arguments exactly as given, nulls included.
		 */
		public AppInfo (String name, String image, Long id, String category,String description){
			this.name = name;
			this.image = image;
			this.id = id;
			this.category= category;
			this.description = description;
		}
	}

	public V1Recommendation(){
		apps = new ArrayList<AppInfo>();
	}
}
