/*
 * Place location combining free text, a position point, a bounding box, an identifier and a
 * structured Address.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Location
{
	@Expose
	public String text;
	@Expose
	public GeoCoordinate position;
	@Expose
	public BoundingBox boundingBox;
	@Expose
	public String locationId;
	@Expose
	public Address address;
}
