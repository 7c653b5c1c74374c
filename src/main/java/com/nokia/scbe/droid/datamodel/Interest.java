/*
 * Place interest with a places ID, title and Picture; socialUser keeps a list.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Interest
{
	@Expose
	public String placesId;
	@Expose
	public String title;
	@Expose
	public Picture picture;
}
