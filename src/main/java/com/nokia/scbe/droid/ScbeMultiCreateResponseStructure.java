package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;
import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.List;

/// <summary>
/// Response body of a multi-create request.
/// </summary>

public class ScbeMultiCreateResponseStructure<T extends ScbeObject>
{
	/**
	 * No initializers: either list stays null if absent from the body.
	 */
	@Expose
	public List<T> data;
	@Expose
	public List<ScbeMultiCreateError> errors;
}
