/*
 * User profile object with names, bio, language, country code, images, interests, access flags and
 * layout components; it declares no deleted field, so ScbeDataObject's reflective deleted copy
 * passes over it.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class socialUser extends ScbeObject
{
	@Expose
	public Access access;
	@Expose
	public BackgroundImage backgroundImage;
	@Expose
	public String bio;
	@Expose
	public CirclesComponent circlesComponent;
	@Expose
	public ContentModerationStatus contentModerationStatus;
	@Expose
	public String countryCode;
	@Expose
	public String displayName;
	@Expose
	public List<Interest> interests;
	@Expose
	public JourneysComponent journeysComponent;
	@Expose
	public String journeysHash;
	@Expose
	public String language;
	@Expose
	public String nameFamily;
	@Expose
	public String nameGiven;
	@Expose
	public ProfileImage profileImage;

	/**
	 * True here, as in favoritesUser; every other business type in this package returns false.
	 */
	@Override
	public boolean isIdSetBeforeRegister() {
        return true;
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
