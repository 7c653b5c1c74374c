package com.nokia.scbe.droid;

/**
 * The copy constructors in ScbeResponse and its subclasses copy these fields by name, so each new
 * field must be added to all four.
 */
public abstract class ScbeResponseBase
{
	/// <summary>
    /// Contains the status of the operation. Status = ScbeResponseStatus.Completed means successful operation.
    /// </summary>
    public enum ScbeResponseStatus
    {
        /// <summary>
        /// Status of the response is undefined
        /// </summary>
        None,
        
        /// <summary>
        /// Operation completed successfully
        /// </summary>
        Completed,
        
        /// <summary>
        /// Error has occured. Check Exception/ErrorMessage for more details
        /// </summary>
        Error,
        
        /// <summary>
        /// Time allocated for the HTTP request ran out
        /// </summary>
        TimedOut,
        
        /// <summary>
        /// Operation was aborted
        /// </summary>
        Aborted
    }

    /**
     * Defaults to None, not Completed, so an unset response does not read as success.
     */
    public ScbeResponseStatus Status = ScbeResponseStatus.None;

    public String ErrorMessage;

    public Exception ErrorException;
    
    /// <summary>
    /// Contains the status code from the HTTP response to the request.
    /// </summary>
    public int HttpStatusCode;
    
    /// <summary>
    /// Contains the status description from the HTTP response to the request.
    /// </summary>
    public String HttpStatusDescription;
    
    /// <summary>
    /// Description of the SCBE error on the server.
    /// </summary>
    public String ServerErrorMessage;
    
    /// <summary>
    /// Code of the SCBE error on the server.
    /// </summary>
    public String ServerErrorCode;

    /// <summary>
    /// Timestamp of the response.
    /// </summary>
    public long Timestamp;
}
