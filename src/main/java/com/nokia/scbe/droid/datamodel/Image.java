/*
 * Four sizes of one image, each an ImageEmbedded subtype; ProfileImage and BackgroundImage extend
 * this class.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Image
{
	@Expose
	public ImageMedium imageMedium;
	@Expose
	public ImageOriginal imageOriginal;
	@Expose
	public ImageSmall imageSmall;
	@Expose
	public ImageThumbnail imageThumbnail;
}
