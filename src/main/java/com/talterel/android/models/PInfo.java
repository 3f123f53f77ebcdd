package com.talterel.android.models;

import android.graphics.drawable.Drawable;

/**
 * An installed app: its label, package name and icon. New entries start selected.
 */
public class PInfo
{
	private String appname;
	private String pname;
	private Drawable icon;
	private boolean selected = true;

	public PInfo(String appname, String pname, Drawable icon)
	{
		this.appname = appname;
		this.pname = pname;
		this.icon = icon;
	}

	public String getAppname()
	{
		return appname;
	}

	public String getPname()
	{
		return pname;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public boolean getSelected()
	{
		return selected;
	}

	public void setSelected(boolean val)
	{
		selected = val;
	}
}
