package com.nokia.scbe.droid;

import com.nokia.scbe.droid.datamodel.ScbeObject;

/**
 * Single-object result; Data starts null, unlike the empty list in ScbeListResponse, so check it
 * before use.
 */
public class ScbeResponseT<T extends ScbeObject> extends ScbeResponse
{
	/// <summary>
    /// Parameterless constructor.
    /// </summary>
    public ScbeResponseT() { }

    /// <summary>
    /// Copy constructor for base class.  
    /// </summary>
    public ScbeResponseT(ScbeResponse baseResponse)
    {
        // Copies the base class attributes into this derived instance.
        if (baseResponse != null)
        {
            // Copies base fields only; Data stays null. A null baseResponse copies nothing.
            this.Status                 = baseResponse.Status;
            this.ErrorMessage           = baseResponse.ErrorMessage;
            this.ErrorException         = baseResponse.ErrorException;
            this.HttpStatusCode         = baseResponse.HttpStatusCode;
            this.HttpStatusDescription  = baseResponse.HttpStatusDescription;
            this.ServerErrorMessage     = baseResponse.ServerErrorMessage;
            this.ServerErrorCode        = baseResponse.ServerErrorCode;
            this.Timestamp              = baseResponse.Timestamp;
            
        }
    }

    /// <summary>
    /// Instance of class specified in generic argument T.
    /// </summary>
	public T Data;
}
