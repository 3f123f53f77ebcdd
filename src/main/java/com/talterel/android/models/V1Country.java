/*
 * A country with a public name, a short code and a boxed enabled flag that may be null.
 */
package com.talterel.android.models;

public class V1Country
{
	public String pubname;
	public String shortcode;
	public Boolean enabled;
}
