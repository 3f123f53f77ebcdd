/*
 * Kinds an entity can be; V1Entity keeps one in its type field.
 */
package com.talterel.android.models;

public enum EntityType
{
	BOX,
	APP,
	SYS,
	URL
}
