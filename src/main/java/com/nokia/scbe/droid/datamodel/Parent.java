/*
 * Identifies a parent object by its id and type strings; accessKey holds one.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Parent {
	@Expose
	public String id;
	@Expose
	public String type;
}
