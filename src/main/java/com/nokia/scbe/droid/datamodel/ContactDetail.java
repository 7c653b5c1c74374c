/*
 * Labelled string value, the element type of every Contacts list.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class ContactDetail
{
	@Expose
	public String label;
	@Expose
	public String value;
}
