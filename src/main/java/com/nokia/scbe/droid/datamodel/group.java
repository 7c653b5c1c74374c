/*
 * Business object holding only a name; it answers false to each of ScbeObject's three abstract
 * capability checks.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class group extends ScbeObject {
	@Expose
    public String name;
	
	@Override
	public boolean isSoftDeletable() {
		return false;
	}

	@Override
	public boolean isIdSetBeforeRegister() {
        return false;
	}

	@Override
	public boolean isCollectionMember() {
		return false;
	}
}
