/*
 * Place category with an identifier, a display name and a list of icon URL strings.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Category
{
	@Expose
	public List<String> iconURL;
	@Expose
	public String categoryId;
	@Expose
	public String name;
}
