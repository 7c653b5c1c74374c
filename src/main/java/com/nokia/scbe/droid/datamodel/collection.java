/*
 * Soft-deletable business object describing a named collection, with image URLs, moderation status
 * and a view count.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class collection extends ScbeObject implements ISynchronizable {
	@Expose
    public String name;
	@Expose
    public String description;
	@Expose
    public ContentModerationStatus contentModerationStatus;
	@Expose
    public String landscapeImageUrl;
	@Expose
    public String portraitImageUrl;
	@Expose
    public List<String> spareImages;
	@Expose
    public int viewCount;
	/**
	 * ScbeDataObject reads and writes this exact declared field by reflection, so it round-trips
	 * through the local Deleted column; renaming it silently loses the flag.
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
		return false;
	}
}
