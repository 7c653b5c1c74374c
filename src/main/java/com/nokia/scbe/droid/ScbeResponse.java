package com.nokia.scbe.droid;

/// <summary>
    /// Methods return ScbeResponse for operations that do not have an object or a list of objects as their result.  
    /// If the operation is successful, ScbeResponse will be marked with Status = ScbeResponseStatus.Completed. 
    /// If an error occurs, ScbeResponse will be marked with Status = ScbeResponseStatus.Error and ErrorMessage describing the error details.
    /// </summary>

public class ScbeResponse extends ScbeResponseBase
{
	/// <summary>
    /// Parameterless constructor.
    /// </summary>
    public ScbeResponse() { }

    /// <summary>
    /// Copy constructor for base class.  
    /// </summary>
    public ScbeResponse(ScbeResponse baseResponse)
    {
        // Copies the base class attributes into this instance.
        if (baseResponse != null)
        {
            // Field-by-field copy: a field added to ScbeResponseBase must also be copied here. A
            // null baseResponse gives the same state as the parameterless constructor.
            this.Status             = baseResponse.Status;
            this.ErrorMessage       = baseResponse.ErrorMessage;
            // Reference copy: both responses share one exception object.
            this.ErrorException     = baseResponse.ErrorException;
            this.HttpStatusCode     = baseResponse.HttpStatusCode;
            this.HttpStatusDescription = baseResponse.HttpStatusDescription;
            this.ServerErrorMessage = baseResponse.ServerErrorMessage;
            this.ServerErrorCode    = baseResponse.ServerErrorCode;
            this.Timestamp          = baseResponse.Timestamp;
        }
    }
}
