/*
 * Types exposing a Parent reference; ScbeObject.isAChild treats any implementing class as a child.
 */
package com.nokia.scbe.droid.datamodel;

public interface IScbeChildObject {
	public Parent getParent();
	
	public void setParent(Parent parent);
}
