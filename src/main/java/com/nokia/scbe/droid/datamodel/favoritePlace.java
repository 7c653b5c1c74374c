/*
 * Soft-deletable place object that can belong to a collection, carrying contacts, location,
 * categories and icon strings.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class favoritePlace extends ScbeObject implements ISynchronizable { 
	@Expose
    public String placesId;
	@Expose
    public String name;
	@Expose
    public String description;
	@Expose
    public String attribution;
	@Expose
    public List<String> icon;
	@Expose
    public Contacts contacts;
	@Expose
    public Location location;
	@Expose
    public List<Category> categories;
	/**
	 * Looked up by name through reflection in ScbeDataObject and stored in the local Deleted
	 * column, so a rename silently drops the flag.
	 */
	@Expose
	public boolean deleted;

	@Override
	public boolean isIdSetBeforeRegister() {
        return false;
	}
	
	@Override
	public boolean isSoftDeletable() {
		return true;
	}

	@Override
	public boolean isCollectionMember() {
		return true;
	}
}
