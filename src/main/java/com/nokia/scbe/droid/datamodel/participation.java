/*
 * Links a user ID to a group ID through its single two-argument constructor; it declares no
 * deleted field, so ScbeDataObject's reflective deleted copy skips it.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

// User joins a group
public class participation extends ScbeObject implements ISynchronizable {
	@Expose
    public String groupId;
	@Expose
    public String userId;

	public participation(String groupId, String userId) {
		this.groupId = groupId;
		this.userId = userId;
	}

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
