/*
 * Carries an error message and an error code, both marked for Gson serialization.
 */
package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;

public class ScbeErrorStructure
{
	@Expose
	public String errorMessage;

	@Expose
	public String errorCode;
}
