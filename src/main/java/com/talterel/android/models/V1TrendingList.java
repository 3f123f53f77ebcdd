/*
 * Wraps a list of trending items; the list stays null until assigned.
 */
package com.talterel.android.models;

import java.io.Serializable;
import java.util.ArrayList;

public class V1TrendingList implements Serializable
{
	public ArrayList<V1Trending> list;
}
