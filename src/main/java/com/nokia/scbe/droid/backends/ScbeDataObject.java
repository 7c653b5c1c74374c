package com.nokia.scbe.droid.backends;

import android.content.ContentValues;
import android.database.Cursor;

import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.json.ScbeJsonConverter;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Data structure for SCBE objects, containing metadata for local usage and their serialized JSON form
 */
public class ScbeDataObject {
	/** The locally generated ID. Used for the local database storage  */
	public int localId;
	/** The Id of the user who created the business object  */
    public String creatorId;
    /** The business object type. Used for distinguishing object types from the local database  */
    public String type;
    /** The local last modified boolean */
    public boolean locallyModified;
    /** The backend generated ID. */
	public String id;
	/** The locally generated UUID for sync */
	public String clientId;
	/** The deleted flag */
	public boolean deleted;
	/** The serialized business object. */
    public String data;
	/** The local collection ID */
	public String localCollectionId;
	/** The local collection ID of the object to be added */
	public String localCollectionIdAdded;
	/** The local collection ID of the object to be removed */
	public String localCollectionIdRemoved;
    

    
    /**
     * Initializes a default new ScbeDataObject
     */
    public ScbeDataObject() { }
    
    /**
     * Initializes the data object based on its field values
     */
    public ScbeDataObject(int localId, String creatorId, String type, boolean locallyModified,
			String id, String clientId, boolean deleted, String data, String localCollectionId, String localCollectionIdAdded, String localCollectionIdRemoved) {
    	this.localId = localId;
    	this.creatorId = creatorId;
    	this.type = type;
    	this.locallyModified = locallyModified;
    	this.id = id;
    	this.clientId = clientId;
    	this.deleted = deleted;
		this.data = data;
    	this.localCollectionId = localCollectionId;
    	this.localCollectionIdAdded = localCollectionIdAdded;
    	this.localCollectionIdRemoved = localCollectionIdRemoved;
	}
    /**
     * Synchronize the data object with the specified business object
     */
    public <T extends ScbeObject> void syncWithBusinessObject(T businessObject) throws IOException {
    		
    		// Nulls are stored as empty strings, so after a round trip through the row a business
    		// object gets "" back rather than null for these fields.
    		this.creatorId = businessObject.creatorId != null ? businessObject.creatorId : "";
    		// Simple name only, for example "favoritePlace"; two classes with the same simple name
    		// in different packages would share one type value.
    		this.type = businessObject.getClass().getSimpleName();
    		this.id = businessObject.id != null ? businessObject.id : "";
    		this.locallyModified = businessObject.locallyModified;
    		this.localCollectionId = businessObject.localCollectionId != null ? businessObject.localCollectionId : "";
    		this.localCollectionIdAdded = businessObject.localCollectionIdAdded != null ? businessObject.localCollectionIdAdded : "";
    		this.localCollectionIdRemoved = businessObject.localCollectionIdRemoved != null ? businessObject.localCollectionIdRemoved : "";
    		
    		// The clientId is written back onto the business object before it is copied, so both
    		// share the UUID used as the cache key.
    		if (businessObject.clientId == null || businessObject.clientId.length() == 0) {
    			businessObject.clientId = UUID.randomUUID().toString();
    		}
    		this.clientId = businessObject.clientId;
    		
			Class<?> busObjCls = businessObject.getClass();
			// Only types that declare their own "deleted" field carry the flag; others are skipped
			try {
				Field deletedField = busObjCls.getDeclaredField("deleted");
				this.deleted = deletedField.getBoolean(businessObject);
			}  catch (Exception e) {
			}
    		
    		// Serialized last, so the JSON includes any clientId generated just above.
    		this.data = ScbeJsonConverter.serialize(businessObject);
    }
    
	/**
     * Transform a business object to its ScbeDataObject form
     * @throws IOException 
     */
    public static <T extends ScbeObject> ScbeDataObject businessObjectToScbeDataObject(T businessObject) throws IOException {
    	
    	// Null in gives null out, with nothing cached.
    	if (businessObject == null) return null;
    	ScbeDataObject dataObject = new ScbeDataObject();
    	dataObject.syncWithBusinessObject(businessObject);
		
		// Put the object in the cache for future, faster reference
		LocalStorageBackend.putBusinessObjectInCache(dataObject.clientId, businessObject);
    	return dataObject;
    }
    
    /**
     * Synchronize a business object with the contents of a ScbeDataObject 
     */
	public <T extends ScbeObject> void syncBusinessObject(T businessObject) {
		
		businessObject.localId = this.localId;
		// A missing clientId is generated here and kept on this data object too, so a later
		// createContentValues stores the same value.
		if (clientId == null || clientId.length() == 0) {
			clientId = UUID.randomUUID().toString();
		}
		businessObject.clientId = this.clientId;
		
		// id and creatorId are not copied back; they keep whatever the deserialized JSON holds.
		businessObject.locallyModified = this.locallyModified;
		businessObject.localCollectionId = this.localCollectionId;
		businessObject.localCollectionIdAdded = this.localCollectionIdAdded;
		businessObject.localCollectionIdRemoved = this.localCollectionIdRemoved;
		
		Class<?> busObjCls = businessObject.getClass();
		// Only types that declare their own "deleted" field carry the flag; others are skipped
		try {
			Field deletedField = busObjCls.getDeclaredField("deleted");
			deletedField.setBoolean(businessObject, this.deleted);
		}  catch (Exception e) {
		}
	}
    
    /**
     * Deserialize a ScbeDataObject to the specified object type
     * @param objectType the Class of the desired type
     * @return an object of the deserialized business object
     * @throws StreamCorruptedException 
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
	public <T extends ScbeObject> T toBusinessObject(Class<T> objectType) throws StreamCorruptedException, IOException, ClassNotFoundException {
    	// See if it is in the cache
		T obj = LocalStorageBackend.getBusinessObjectFromCache(clientId);
    	// A cache hit is returned as is, without reading this.data or calling syncBusinessObject.
    	if (obj == null) {
    		// Not in cache yet. Load it from data
    		obj = ScbeJsonConverter.deserializeSimpleObject(this.data, objectType);
    		// Restores localId, locallyModified and the local collection fields from the row
    		// columns; these override what the JSON carried.
    		this.syncBusinessObject(obj);
    		// put the object in the cache
    		LocalStorageBackend.putBusinessObjectInCache(clientId, obj);
    	}
		return obj;
	}
	
	/**
	 * Deserialize a sequence of Data Objects to the specified business object type
	 * @param dataObjects a list of ScbeDataObject
	 * @return a list of the equivalent objects of the specified business object type
	 * @throws StreamCorruptedException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static <T extends ScbeObject> List<T> scbeDataObjectsToBusinessObjects(List<ScbeDataObject> dataObjects, Class<T> objectType) throws StreamCorruptedException, IOException, ClassNotFoundException {
		// An empty input gives an empty list. One failing element throws and no partial list is
		// returned.
		List<T> objects = new ArrayList<T>();
		for (ScbeDataObject dataObject : dataObjects) {
			T obj = dataObject.toBusinessObject(objectType);
			objects.add(obj);
		}
		return objects;
	}
	
	/**
	 * Instantiates a ScbeDataObject from a cursor.
	 */
	public ScbeDataObject(Cursor c) {
    	// Column order is fixed: 0 LocalId through 10 LocalCollectionIdRemoved. It must match the
    	// query projection and the keys written by createContentValues.
    	this.localId = c.getInt(0);
    	this.creatorId = c.getString(1);
    	this.type = c.getString(2);
    	// Stored as an integer; any non-zero value reads as true.
    	this.locallyModified = c.getInt(3)!=0;
    	this.id = c.getString(4);
    	this.clientId = c.getString(5);
    	this.deleted = c.getInt(6) != 0;
		this.data = c.getString(7);
    	this.localCollectionId = c.getString(8);
    	this.localCollectionIdAdded = c.getString(9);
    	this.localCollectionIdRemoved = c.getString(10);
	}
	
	/**
	 * Creates ContentValues for database usage
	 * @param autoIncrementId Whether the LocalId should be set as null to trigger the autoincrement
	 * @return a ContentValues object
	 */
	public ContentValues createContentValues(boolean autoIncrementId) {
		// 11 is the initial capacity, one slot per column.
		ContentValues cv = new ContentValues(11);
		if (autoIncrementId) {
			// A null LocalId lets the database assign the next row id. Passing false writes the
			// current localId, which keeps an existing row's key.
			cv.putNull("LocalId");
		} else {
			cv.put("LocalId", this.localId);
		}
		cv.put("CreatorId", this.creatorId);
		cv.put("Type", this.type);
		cv.put("LocallyModified", this.locallyModified ? 1 : 0);
		cv.put("Id", this.id);
		cv.put("ClientId", this.clientId);
		cv.put("Deleted", this.deleted ? 1 : 0);
		cv.put("Data", this.data);
		cv.put("LocalCollectionId", this.localCollectionId);
		cv.put("LocalCollectionIdAdded", this.localCollectionIdAdded);
		cv.put("LocalCollectionIdRemoved", this.localCollectionIdRemoved);

		return cv;
	}
}
