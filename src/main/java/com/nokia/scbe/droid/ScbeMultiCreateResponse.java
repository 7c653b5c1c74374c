package com.nokia.scbe.droid;

import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// Response to a multi-create request, holding the created objects
/// and the errors of the objects that could not be created.
/// </summary>

public class ScbeMultiCreateResponse<T extends ScbeObject> extends ScbeResponse
{
	/// <summary>
    /// Parameterless constructor.
    /// </summary>
    public ScbeMultiCreateResponse() { }

    /// <summary>
    /// Copy constructor for base class.  
    /// </summary>
    public ScbeMultiCreateResponse(ScbeResponse baseResponse)
    {
        // Copies the base class attributes into this derived instance.
        if (baseResponse != null)
        {
            // Each base field is copied separately; a field added to ScbeResponseBase must be
            // added here as well. A null baseResponse copies nothing, leaving Status None. Data
            // and Errors stay empty lists either way.
            this.Status             = baseResponse.Status;
            this.ErrorMessage       = baseResponse.ErrorMessage;
            // The same exception instance is shared, not cloned.
            this.ErrorException     = baseResponse.ErrorException;
            this.HttpStatusCode     = baseResponse.HttpStatusCode;
            this.HttpStatusDescription = baseResponse.HttpStatusDescription;
            this.ServerErrorMessage = baseResponse.ServerErrorMessage;
            this.ServerErrorCode    = baseResponse.ServerErrorCode;
            this.Timestamp          = baseResponse.Timestamp;
        }
    }

    /// <summary>
    /// List of all objects which could be
    /// successfully created in the target system.
    /// </summary>
    public List<T>	 Data = new ArrayList<T>();

    /// <summary>
    /// List of all errors which could be caught during the attempts to create
    /// all ScbeMultiCreateRequest objects in the target system.
    /// If the create operation fails, an entry in this list will be
    /// populated with a ScbeMultiCreateError that contains error information.
    /// </summary>
    public List<ScbeMultiCreateError> Errors = new ArrayList<ScbeMultiCreateError>();
}
