/*
 * Builds error responses as values instead of throwing: each public factory creates a fresh
 * response of one of five kinds, then a setter marks it Error and stores a new exception of the
 * chosen kind together with the same message. The exception object is only created and attached,
 * never thrown here, so a caller can hand back a failed response through its normal return path.
 * The as helper is a cast that returns null instead of failing.
 */
package com.nokia.scbe.droid.util;

import com.nokia.scbe.droid.ScbeListResponse;
import com.nokia.scbe.droid.ScbeMultiCreateResponse;
import com.nokia.scbe.droid.ScbeResponse;
import com.nokia.scbe.droid.ScbeResponseBase;
import com.nokia.scbe.droid.ScbeResponseT;
import com.nokia.scbe.droid.ScbeSynchronizeResponse;
import com.nokia.scbe.droid.datamodel.ScbeObject;

/**
 * Declared abstract but holds only static members, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class Util {
	/**
	 * Convert a object to the provided class, or null if it is not an instance of it.
	 */
    public static<T> T as(Class<T> clazz, Object o) {
	    // isInstance is false for null, so a null o yields null; as(String.class, 5) returns null
	    // while as(Number.class, 5) returns the boxed Integer.
	    if(clazz.isInstance(o)) {
	        return clazz.cast(o);
	    }
	    return null;
	}
    
    /**
     * The response starts with its default fields and only the three error fields are then filled
     * in.
     */
    public static ScbeResponse nullPointerResponse(String message) {
        ScbeResponse scbeResp = new ScbeResponse();
        setNullPointerException(message, scbeResp);
    	return scbeResp;
    }
    
    
    /**
     * T is not tied to any argument, so the caller's expected type fixes it; the returned response
     * holds no payload.
     */
    public static <T extends ScbeObject> ScbeResponseT<T> nullPointerResponseT(String message) {
        ScbeResponseT<T> scbeResp = new ScbeResponseT<T>();
        setNullPointerException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeMultiCreateResponse<T> nullPointerMultiCreateResponse(String message) {
        ScbeMultiCreateResponse<T> scbeResp = new ScbeMultiCreateResponse<T>();
        setNullPointerException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeListResponse<T> nullPointerListResponse(String message) {
        ScbeListResponse<T> scbeResp = new ScbeListResponse<T>();
        setNullPointerException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeSynchronizeResponse<T> nullPointerSynchronizeResponse(String message) {
        ScbeSynchronizeResponse<T> scbeResp = new ScbeSynchronizeResponse<T>();
        setNullPointerException(message, scbeResp);
        return scbeResp;
    }
    
    
    /**
     * Mirrors nullPointerResponse but records an IllegalArgumentException, letting a reader tell a
     * bad value apart from a missing one by the exception type.
     */
    public static ScbeResponse illegalArgumentResponse(String message) {
        ScbeResponse scbeResp = new ScbeResponse();
        setIllegalException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeResponseT<T> illegalArgumentResponseT(String message) {
        ScbeResponseT<T> scbeResp = new ScbeResponseT<T>();
        setIllegalException(message, scbeResp);
        return scbeResp;
    }

    public static <T extends ScbeObject> ScbeMultiCreateResponse<T> illegalArgumentMultiCreateResponse(String message) {
        ScbeMultiCreateResponse<T> scbeResp = new ScbeMultiCreateResponse<T>();
        setIllegalException(message, scbeResp);
        return scbeResp;
    }

    public static <T extends ScbeObject> ScbeListResponse<T> illegalArgumentListResponse(String message) {
        ScbeListResponse<T> scbeResp = new ScbeListResponse<T>();
        setIllegalException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeSynchronizeResponse<T> illegalArgumentSynchronizeResponse(String message) {
        ScbeSynchronizeResponse<T> scbeResp = new ScbeSynchronizeResponse<T>();
        setIllegalException(message, scbeResp);
        return scbeResp;
    }
    
	/**
	 * Status, ErrorException and ErrorMessage are all set so a reader can use either the exception
	 * or the plain text; the message is shared by both.
	 */
	private static void setNullPointerException(
			String message, ScbeResponseBase scbeResp) {
		scbeResp.Status = ScbeResponseBase.ScbeResponseStatus.Error;
		scbeResp.ErrorException = new NullPointerException(message);
		scbeResp.ErrorMessage = message;
	}
    
    /**
     * Same three writes as setNullPointerException, differing only in the exception class.
     */
    private static void setIllegalException(String message, ScbeResponseBase scbeResp) {
        scbeResp.Status = ScbeResponseBase.ScbeResponseStatus.Error;
        scbeResp.ErrorException = new IllegalArgumentException(message);
        scbeResp.ErrorMessage = message;
    }
    
    /**
     * Only the four generic response kinds have an unsupported-operation factory; there is no
     * plain ScbeResponse variant.
     */
    public static <T extends ScbeObject> ScbeResponseT<T> unsupportedOperationResponseT(String message) {
        ScbeResponseT<T> scbeResp = new ScbeResponseT<T>();
        setUnsupportedOperationException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeMultiCreateResponse<T> unsupportedOperationMultiCreateResponse(String message) {
        ScbeMultiCreateResponse<T> scbeResp = new ScbeMultiCreateResponse<T>();
        setUnsupportedOperationException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeListResponse<T> unsupportedOperationListResponse(String message) {
        ScbeListResponse<T> scbeResp = new ScbeListResponse<T>();
        setUnsupportedOperationException(message, scbeResp);
        return scbeResp;
    }
    
    public static <T extends ScbeObject> ScbeSynchronizeResponse<T> unsupportedOperationSynchronizeResponse(String message) {
        ScbeSynchronizeResponse<T> scbeResp = new ScbeSynchronizeResponse<T>();
        setUnsupportedOperationException(message, scbeResp);
        return scbeResp;
    }
    
    /**
     * Unlike the other two setters this one is public, so a caller can mark a response it already
     * built; any earlier Status and error fields are overwritten.
     */
    public static void setUnsupportedOperationException(String message,
			ScbeResponseBase scbeResp) {
		scbeResp.Status = ScbeResponseBase.ScbeResponseStatus.Error;
        scbeResp.ErrorException = new UnsupportedOperationException(message);
        scbeResp.ErrorMessage = message;
	}
}
