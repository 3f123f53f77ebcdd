/*
 * Names the kinds of box listing: normal, recent, and several ranked top lists.
 */
package com.talterel.android.models;

public enum BoxSubtype
{
	NORMAL,
	RECENT,
	TOPS,
	TOPRATED,
	TOPDOWNLOADED,
	TOPSUGGESTED
}
