/*
 * Visibility flag with integer x and y coordinates, shared by both component subtypes.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Component
{
	@Expose
	public boolean visible;
	@Expose
	public int xcoord;
	@Expose
	public int ycoord;
}
