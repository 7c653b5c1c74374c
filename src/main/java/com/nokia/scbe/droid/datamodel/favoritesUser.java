/*
 * User record holding a last sync time; it reports its id as set before registration and is
 * neither soft-deletable nor a collection member.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class favoritesUser extends ScbeObject {
	@Expose
	public long lastSyncTime;

	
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
