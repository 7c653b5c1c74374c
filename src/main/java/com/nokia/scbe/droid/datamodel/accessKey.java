/*
 * Business object pointing at a parent object through an exposed Parent; because it implements
 * IScbeChildObject, ScbeObject.isAChild returns true for it.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class accessKey extends ScbeObject implements IScbeChildObject {
	@Expose
	public Parent parent;
	@Override
	public boolean isIdSetBeforeRegister() {
        return false;
	}


	@Override
	public boolean isSoftDeletable() {
		return false;
	}

	@Override
	public Parent getParent() {
		return this.parent;
	}

	@Override
	public void setParent(Parent parent) {
		this.parent = parent;
	}
	
	public accessKey() {
	}
	
	/**
	 * Builds the Parent inline from both values; with the no-argument constructor parent stays
	 * null until setParent is called.
	 */
	public accessKey(String parentId, String parentType) {
		parent = new Parent();
		parent.id = parentId;
		parent.type = parentType;
	}
	
	@Override
	public boolean isCollectionMember() {
		return false;
	}
}
