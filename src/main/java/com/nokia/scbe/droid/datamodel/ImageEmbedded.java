/*
 * One image rendition: its URL plus integer width and height.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class ImageEmbedded
{
	@Expose
	public int height;
	@Expose
	public String url;
	@Expose
	public int width;
}
