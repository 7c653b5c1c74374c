package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;
import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.List;

/// <summary>
/// Request body for creating multiple objects in one request.
/// </summary>

public class ScbeMultiCreateRequest<T extends ScbeObject>
{
	@Expose
	public List<T> data;
}
