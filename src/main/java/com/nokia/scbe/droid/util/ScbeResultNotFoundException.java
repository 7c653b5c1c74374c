/*
 * Checked exception carrying an optional detail message; callers must catch or declare it.
 */
package com.nokia.scbe.droid.util;

public class ScbeResultNotFoundException extends Exception {

	private static final long serialVersionUID = 4901252491718701683L;

	public ScbeResultNotFoundException() {
		super();
	}

	public ScbeResultNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
