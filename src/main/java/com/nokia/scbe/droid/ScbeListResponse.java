package com.nokia.scbe.droid;

import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.ArrayList;
import java.util.List;

/// <summary>
    /// Methods return ScbeListResponse for operations that can have either a single object or a list of objects as their result.  
    /// If the operation is successful, ScbeListResponse will be marked with Status = ScbeResponseStatus.Completed 
    /// and Data attribute will contain one or more ScbeObjects. 
    /// If an error occurs, ScbeListResponse will be marked with Status = ScbeResponseStatus.Error and ErrorMessage describing the error details.
    /// </summary>

public class ScbeListResponse<T extends ScbeObject>  extends ScbeResponse
{
	/// <summary>
    /// Parameterless constructor.
    /// </summary>
    public ScbeListResponse() { }

    /// <summary>
    /// Copy constructor for base class.  
    /// </summary>
    public ScbeListResponse(ScbeResponse baseResponse)
    {
        // Copies the base class attributes into this derived instance.
        if (baseResponse != null)
        {
            // Every base field is copied one by one, so a field added to ScbeResponseBase must be
            // added here too or it is lost. With a null baseResponse nothing is copied: Status
            // stays None, numbers 0, strings null.
            this.Status             		= baseResponse.Status;
            this.ErrorMessage       		= baseResponse.ErrorMessage;
            // The exception object is shared with baseResponse, not cloned.
            this.ErrorException     		= baseResponse.ErrorException;
            this.HttpStatusCode     		= baseResponse.HttpStatusCode;
            this.HttpStatusDescription      = baseResponse.HttpStatusDescription;
            this.ServerErrorMessage 		= baseResponse.ServerErrorMessage;
            this.ServerErrorCode    		= baseResponse.ServerErrorCode;
            this.Timestamp                  = baseResponse.Timestamp;
        }
    }

    /// <summary>
    /// List of instances of the class specified in generic argument T.
    /// </summary>
    public List<T> Data = new ArrayList<T>();

    /// <summary>
    /// <see cref="ScbeListStructure.total"/>
    /// </summary>
    public int Total;
        
    /// <summary>
    /// <see cref="ScbeListStructure.count"/>
    /// </summary>
    public int Count;

    /// <summary>
    /// <see cref="ScbeListStructure.startIndex"/>
    /// </summary>
    public int StartIndex;
}
