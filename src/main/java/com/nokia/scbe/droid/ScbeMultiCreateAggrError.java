/*
 * Holds an error description with its attribute name and offending property name, each marked for
 * Gson.
 */
package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;

public class ScbeMultiCreateAggrError
{
	@Expose
	public String description;

	@Expose
	public String attributeName;

	@Expose
	public String offendingPropertyName;
}
