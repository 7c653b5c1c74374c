/*
 * Point with latitude, longitude and altitude as doubles (zero when unset) plus a shift string.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class GeoCoordinate
{
	@Expose
	public double latitude;
	@Expose
	public double longitude;
	@Expose
	public double altitude;
	@Expose
	public String shift;

}
