/*
 * Wraps a list of community records; the list stays null until assigned.
 */
package com.talterel.android.models;

import java.util.ArrayList;

public class V1CommunityList
{
	public ArrayList<V1Community> list;
}
