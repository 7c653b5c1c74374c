package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.UUID;

public abstract class ScbeObject {
	@Expose
    public String id;
	/**
	 * A fresh UUID for each instance. ScbeDataObject keeps it as the cache key and generates a new
	 * one only when it is empty.
	 */
	@Expose
	public String clientId = UUID.randomUUID().toString();
	@Expose
	public String instanceId;
	/**
	 * Not exposed, so it comes from the local row through ScbeDataObject.syncBusinessObject rather
	 * than from the JSON.
	 */
	public int localId;
	@Expose
	public String creatorId;
	@Expose
	public long createdTime;
	@Expose
	public long updatedTime;
	@Expose
	public String readAccess;
	@Expose
	public String writeAccess;
	@Expose
	public String deleteAccess;
	@Expose
	public List<String> collectionId;  // These are the GUIDs from the backend. The next three fields are for local collection membership and operations only (add/delete).
	public String localCollectionId;
	public String localCollectionIdAdded;
	public String localCollectionIdRemoved;
	
	public boolean locallyModified;
	
	
	public abstract boolean isIdSetBeforeRegister();
	
	public abstract boolean isSoftDeletable();
	
	public abstract boolean isCollectionMember();
	
	// Test if type T is a child
	public static <T> boolean isAChild(Class<T> type) {
		// True for any class implementing IScbeChildObject, including subclasses of such classes.
		return IScbeChildObject.class.isAssignableFrom(type);
	}
}
