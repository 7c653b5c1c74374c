package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;

import java.util.List;

/// <summary>
/// Error details for one object that could not be created
/// in a multi-create request.
/// </summary>
public class ScbeMultiCreateError
{
	/**
	 * Fields absent from the JSON keep Java defaults: null list and strings, responseCode 0.
	 */
	@Expose
	public List<ScbeMultiCreateAggrError>   aggregateErrors;

	@Expose
	public int                              responseCode;

	@Expose
	public String                           errorCode;

    @Expose
	public String                           instanceId;
}
