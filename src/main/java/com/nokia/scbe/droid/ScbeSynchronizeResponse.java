/*
 * Result of a synchronize run: a ScbeResponse that also carries the objects split into new,
 * updated and deleted lists.
 */
package com.nokia.scbe.droid;

import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.ArrayList;
import java.util.List;

public class ScbeSynchronizeResponse<T extends ScbeObject> extends ScbeResponse {
    public List<T> New;

    public List<T> Updated;

    public List<T> Deleted;

    /**
     * All three lists start empty and non-null, so readers can iterate them without null checks.
     */
    public ScbeSynchronizeResponse() {
        New = new ArrayList<T>();
        Updated = new ArrayList<T>();
        Deleted = new ArrayList<T>();
    }

    /**
     * Turns a plain response into this type. The status, error, HTTP and timestamp fields are
     * copied from other and the lists stay empty; when other is null, the base fields keep their
     * defaults.
     */
    public ScbeSynchronizeResponse(ScbeResponse other) {
        New = new ArrayList<T>();
        Updated = new ArrayList<T>();
        Deleted = new ArrayList<T>();
        if (other != null) {
            this.Status = other.Status;
            this.ErrorMessage = other.ErrorMessage;
            this.ErrorException = other.ErrorException;
            this.HttpStatusCode = other.HttpStatusCode;
            this.HttpStatusDescription = other.HttpStatusDescription;
            this.ServerErrorMessage = other.ServerErrorMessage;
            this.ServerErrorCode = other.ServerErrorCode;
            this.Timestamp = other.Timestamp;
        }
    }
}
