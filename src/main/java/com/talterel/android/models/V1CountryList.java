/*
 * Wraps a list of countries; the list stays null until assigned.
 */
package com.talterel.android.models;

import java.util.ArrayList;

public class V1CountryList
{
	public ArrayList<V1Country> list;
}
