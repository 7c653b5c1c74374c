/*
 * Place record with a name, description, attribution and Location; the three strings start with
 * non-null defaults until they are overwritten.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class recentPlace extends ScbeObject implements ISynchronizable {
	@Expose
    public String name = "ASSEMBLE";
	@Expose
    public String description = "Something Cool Is Happening Here!!!";
	@Expose
    public String attribution = "alex.sample@mail.example";
	@Expose
    public Location location;
	/**
	 * ScbeDataObject mirrors this field into the local Deleted column by reflectively looking up
	 * its exact name.
	 */
	@Expose
	public boolean deleted;
	
	@Override
	public boolean isIdSetBeforeRegister() {
        return false;
	}

	@Override
	public boolean isSoftDeletable() {
		return false;
	}

	@Override
	public boolean isCollectionMember() {
		return false;
	}

}
