/*
 * Keeps ScbeObject business objects in a local SQLite store (through LocalStorageSQLite) and
 * mirrors them in a static, weakly keyed in-memory cache indexed by clientId. Each object call
 * converts the business object to a ScbeDataObject, looks up or writes the matching row scoped by
 * simple class name and the current UserId, then updates the cache and fills a response whose
 * Status, Data and error fields report the outcome. Exceptions are caught, logged and turned into
 * Error responses, or into empty lists, zero counts or ZERO sync times. Collection membership is
 * tracked in space-separated strings of formatId tokens: localCollectionId holds current
 * membership, and localCollectionIdAdded and localCollectionIdRemoved hold changes not yet
 * reflected on the server.
 */
package com.nokia.scbe.droid.backends;

import android.content.Context;
import android.util.Log;

import com.nokia.scbe.droid.ScbeClient;
import com.nokia.scbe.droid.ScbeClient.FilterOptions;
import com.nokia.scbe.droid.ScbeListResponse;
import com.nokia.scbe.droid.ScbeMultiCreateResponse;
import com.nokia.scbe.droid.ScbeResponse;
import com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus;
import com.nokia.scbe.droid.ScbeResponseT;
import com.nokia.scbe.droid.datamodel.IScbeChildObject;
import com.nokia.scbe.droid.datamodel.Parent;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.util.ScbeResultNotFoundException;
import com.nokia.scbe.droid.util.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Every row lookup passes the class simple name and UserId, so rows stored under one user are
 * invisible while another UserId is set.
 */
public class LocalStorageBackend implements IScbeBackend  {

	private final static String LOG_TAG = LocalStorageBackend.class.getSimpleName();
	private final LocalStorageSQLite db;
	/**
	 * Static, so it is shared by every instance. Keys are held weakly, so an entry can vanish once
	 * nothing else references its clientId string.
	 */
	private static WeakHashMap<String, ScbeObject> businessObjectCache = new WeakHashMap<String, ScbeObject>();
	/**
	 * Passed to the database calls to scope the rows they touch. It is null until setUserId is
	 * called.
	 */
	private String UserId;
	/**
	 * Last non-empty UserId saved by backupLoginUserId, used so restoreLoginUserId can switch back
	 * after a temporary change.
	 */
	private String LoginUserIdBackup;


	/**
	 * Get an item from cache
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ScbeObject> T getBusinessObjectFromCache(String clientId) {
		try{

			// Scans the keys with equals before calling get. A null clientId therefore never
			// matches, because null keys are skipped, and the method returns null.
			Iterator<String> currKeyIterator = businessObjectCache.keySet().iterator();
			while(currKeyIterator.hasNext()) {
				String currKey = currKeyIterator.next();
				if(currKey != null && currKey.equals(clientId)) {
					return (T) businessObjectCache.get(clientId);
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "getBusinessObjectFromCache " + clientId, ex);
		}
		return null;
	}

	/**
	 * put an item to cache
	 */
	public static <T extends ScbeObject> void putBusinessObjectInCache(String clientId, T businessObject) {
		try{
			// Removes any existing equal key before putting. A plain put on an equal key would
			// keep the old key object, so removing first ties the entry's weak reference to the
			// clientId passed here.
			Iterator<String> iterator = businessObjectCache.keySet().iterator();
			while(iterator.hasNext()) {
				String currKey = iterator.next();
				if(currKey != null && currKey.equals(clientId)) {
					iterator.remove();
					break;
				}
			}
			// Any failure is only logged, so after an exception the caller cannot tell whether the
			// object is cached.
			businessObjectCache.put(clientId, businessObject);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "putBusinessObjectInCache " + clientId, ex);
		}

	}

	/**
	 * remove an item from cache
	 */
	public static void removeBusinessObjectFromCache(String clientId) {
		try{
			// Removes at most one entry, since keys in the map are unique. A missing clientId is a
			// silent no-op.
			Iterator<String> iterator = businessObjectCache.keySet().iterator();
			while(iterator.hasNext()) {
				String currKey = iterator.next();
				if(currKey != null && currKey.equals(clientId)) {
					iterator.remove();
					return;
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "removeBusinessObjectFromCache " + clientId, ex);
		}

	}

	/**
	 * Clear cache
	 */
	public static void clearBusinessObjectInCache() {
		try {
			businessObjectCache.clear();
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "clearBusinessObjectInCache", ex);
		}
	}


	/**
	 * Clear all items from cache with a given data type
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ScbeObject> void clearBusinessObjectInCacheByType(Class<T> classType) {
		try{
			// Compares exact runtime classes, so cached instances of a subclass of classType are
			// kept.
			Iterator<T> currEntryIterator = (Iterator<T>) businessObjectCache.values().iterator();
			while(currEntryIterator.hasNext()) {
				T scbeObj = currEntryIterator.next();
				if(scbeObj != null && classType.equals(scbeObj.getClass())) {
					currEntryIterator.remove();
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "clearBusinessObjectInCacheByType " + classType.getSimpleName(), ex);
		}

	}


	/**
	 * Getter for UserId
	 */
	public String getUserId() {
		return UserId;
	}

	/**
	 * Setter for UserId
	 */
	public void setUserId(String userId) {
		this.UserId = userId;
	}

	/**
	 * Backup UserId
	 */
	public void backupLoginUserId() {
		// Null or empty ids are ignored so that a blank current id never overwrites a saved one.
		if (this.UserId != null && !this.UserId.isEmpty()) {
			this.LoginUserIdBackup = this.UserId;
		}
	}

	/**
	 * Restore UserId from backup
	 */
	public void restoreLoginUserId() {
		// Does nothing when no non-empty id was backed up, leaving UserId unchanged.
		if (this.LoginUserIdBackup != null && !this.LoginUserIdBackup.isEmpty()) {
			this.UserId = this.LoginUserIdBackup;
		}
	}

	/**
	 * Class constructor.
	 */
	public LocalStorageBackend(Context context, boolean serviceInit) {
		// The serviceInit flag is handed straight to LocalStorageSQLite; the other constructor
		// passes false.
		db = new LocalStorageSQLite(context, serviceInit);
	}

	/**
	 * Class constructor.
	 */
	public LocalStorageBackend(Context context) {
		db = new LocalStorageSQLite(context, false);
	}


	@Override
	public <T extends ScbeObject> ScbeResponseT<T> register(T localObject) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		// The guards run in order: null object, then already registered (a positive localId), then
		// an object that needs its id set before register but has none.
		if (localObject == null) {
			return Util.<T>nullPointerResponseT("Attempting to register null object");
		}
		if (localObject.localId > 0) {
			return Util.<T>illegalArgumentResponseT("Attempting to register already registered object");
		}
		if (localObject.isIdSetBeforeRegister() && (localObject.id == null || localObject.id.isEmpty())) {
			return Util.<T>illegalArgumentResponseT("Attempting to register an object for which id property must be set");
		}

		try {
			ScbeDataObject dataObj = ScbeDataObject.businessObjectToScbeDataObject(localObject);
			// After insertOne, the new row's localId is copied from dataObj back onto the caller's
			// object, marking it as registered for later update and delete calls.
			getDb().insertOne(dataObj);
			ret.Status = ScbeResponseStatus.Completed;
			localObject.localId = dataObj.localId;
			ret.Data = localObject;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "register", ex);
			// Drops any cache entry for this clientId so a failed insert does not leave a cached
			// object without a stored row.
			removeBusinessObjectFromCache(localObject.clientId);
			ret.ErrorException = ex;
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}


	@Override
	public <T extends ScbeObject> ScbeMultiCreateResponse<T> register(List<T> localObjects) {
		ScbeMultiCreateResponse<T> ret = new ScbeMultiCreateResponse<T>();
		// Every element is validated before any insert, so one registered element rejects the
		// whole list and nothing is written.
		for (T localObj : localObjects) {
			if (localObj.localId > 0) {
				return Util.illegalArgumentMultiCreateResponse("Attempting to register already registered object");
			}
		}

		try {
			List<ScbeDataObject> dataObjs = new ArrayList<ScbeDataObject>();
			for (T localObj : localObjects) {
				ScbeDataObject dataObj = ScbeDataObject.businessObjectToScbeDataObject(localObj);
				dataObjs.add(dataObj);
			}
			// The whole list is inserted in one call, and the localIds assigned to dataObjs are
			// then copied back in the same order.
			getDb().insertList(dataObjs);

			ret.Status = ScbeResponseStatus.Completed;
			for (ScbeDataObject dataObj : dataObjs) {
				// Returned objects come from the shared cache by clientId, not from localObjects.
				// If an entry is missing, businessObj is null and the resulting
				// NullPointerException turns the whole response into Error and clears the cache
				// entries.
				T businessObj = getBusinessObjectFromCache(dataObj.clientId);
				businessObj.localId = dataObj.localId;
				ret.Data.add(businessObj);
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "registerMC", ex);
			// Cleanup runs on every element of the input, including any that were never cached.
			for (T localObj : localObjects) {
				removeBusinessObjectFromCache(localObj.clientId);
			}
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}

		return ret;
	}


	@Override
	public <T extends ScbeObject> ScbeListResponse<T> retrieveAll(Class<T> classType, FilterOptions filter) {
		ScbeListResponse<T> ret = new ScbeListResponse<T>();
		// Only direct subclasses of ScbeObject pass this check; a class two levels below
		// ScbeObject is rejected.
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			return Util.<T>illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
		}

		String currClassType = classType.getSimpleName();
		try {
			List<ScbeDataObject> localDataObjects = getDb().retrieveAll(filter, currClassType, this.UserId);
			ret.Data = ScbeDataObject.scbeDataObjectsToBusinessObjects(localDataObjects, classType);
			// ChildOfParent adds an in-memory pass on top of the database filter. Only children
			// whose parent id and type equal the static ScbeClient.parentFilterId and
			// parentFilterType are kept.
			if(filter == FilterOptions.ChildOfParent && ScbeObject.isAChild(classType)) {
				List<T> filteredLocalObjects = new ArrayList<T>();
				for (T currObject : ret.Data) {
					Parent currParent = ((IScbeChildObject)currObject).getParent();
					if(currParent != null && currParent.id.equals(ScbeClient.parentFilterId)
							&& currParent.type.equals(ScbeClient.parentFilterType)) {
						filteredLocalObjects.add(currObject);
					}
				}
				ret.Data = filteredLocalObjects;
			}
			ret.Status = ScbeResponseStatus.Completed;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveAll classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	public <T extends ScbeObject> int count(Class<T> classType, FilterOptions filter) {
		int ret = 0;

		String currClassType = classType.getSimpleName();
		try {
			// Only FilterOptions.Deleted changes the query; every other filter value counts with
			// filterOutDeleted false.
			boolean filterOutDeleted = filter == FilterOptions.Deleted;

			ret = getDb().count(filterOutDeleted, currClassType, this.UserId, LocalStorageSQLite.ScbeSQLiteTables.ScbeDataObjects);
		}
		catch (Exception ex) {
			// A failure returns 0, which looks the same as an empty table.
			Log.e(LOG_TAG, "count classType: " + currClassType, ex);
		}
		return ret;
	}

	/**
	 * Counts rows for this class and user that the database layer reports as modified locally.
	 * Errors are logged and return 0.
	 */
	public <T extends ScbeObject> int countLocallyModified(Class<T> classType) {
		int ret = 0;

		String currClassType = classType.getSimpleName();
		try {
			ret = getDb().countLocallyModified(currClassType, this.UserId);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "countLocallyModified classType: " + currClassType, ex);
		}
		return ret;
	}

	public <T extends ScbeObject> ScbeListResponse<T> retrieveLocallyModified(Class<T> classType) {
		ScbeListResponse<T> ret = new ScbeListResponse<T>();
		String currClassType = classType.getSimpleName();
		try {
			List<ScbeDataObject> localDataObjects = getDb().retrieveLocallyModified(currClassType, this.UserId);
			ret.Data = ScbeDataObject.scbeDataObjectsToBusinessObjects(localDataObjects, classType);
			ret.Status = ScbeResponseStatus.Completed;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveLocallyModified classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}

		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> retrieveById(Class<T> classType, String id) {

		// Uses FilterOptions.None, so the filter applied is whatever the database layer does for
		// None.
		return retrieveById(classType, id, FilterOptions.None);
	}

	public <T extends ScbeObject> ScbeResponseT<T> retrieveById(Class<T> classType, String id, FilterOptions filter) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		if (classType == null || classType.getSuperclass() != ScbeObject.class) {
			return Util.<T>illegalArgumentResponseT("Attempting to use class that's not extending ScbeObject class");
		}

		// Null and empty ids give different error responses: a null-pointer response for null and
		// an illegal-argument response for "".
		if (id == null || id.length() == 0) {
			return id == null ? Util.<T>nullPointerResponseT("Attempting to query for null Scbe Id")
					: Util.<T>illegalArgumentResponseT("Attempting to query for empty Scbe Id");
		}

		String currClassType = classType.getSimpleName();
		try {
			ScbeDataObject dataObj = getDb().retrieveDataObjectByScbeId(filter, id, currClassType, this.UserId);
			// A missing row is reported as Error with ScbeResultNotFoundException, never as
			// Completed with null Data.
			if(dataObj != null) {
				ret.Data = dataObj.toBusinessObject(classType);
				ret.Status = ScbeResponseStatus.Completed;
			} else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveById classType: " + currClassType + " id: " + id, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	/**
	 * Looks up by the store's own integer key rather than the server id. No class check is done
	 * here, unlike retrieveById.
	 */
	public <T extends ScbeObject> ScbeResponseT<T> localScbeObject(Class<T> classType, int localId) {
		final ScbeResponseT<T> ret = new ScbeResponseT<T>();
		String currClassType = classType.getSimpleName();
		try {
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localId, currClassType, this.UserId);
			if(dataObj != null) {
				ret.Data = dataObj.toBusinessObject(classType);
				ret.Status = ScbeResponseStatus.Completed;
			} else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "localScbeObject by id: " + localId + "classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	/**
	 * Same as the localId variant, but matches on clientId.
	 */
	public <T extends ScbeObject> ScbeResponseT<T> localScbeObject(Class<T> classType, String clientId) {
		final ScbeResponseT<T> ret = new ScbeResponseT<T>();
		String currClassType = classType.getSimpleName();
		try {
			ScbeDataObject dataObj = getDb().retrieveDataObjectByClientId(clientId, currClassType, this.UserId);
			if(dataObj != null) {
				ret.Data = dataObj.toBusinessObject(classType);
				ret.Status = ScbeResponseStatus.Completed;
			} else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "localScbeObject by clientId: " + clientId  + "classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	/**
	 * Removes formColId from the stored pending-add list. For example, with "\"3\" \"5\" " and
	 * formColId "\"5\" ", the stored value becomes "\"3\" ".
	 */
	public <T extends ScbeObject> ScbeResponseT<T> updateLocalCollectionAddedId(T localObject, String formColId) {
		final ScbeResponseT<T> ret = new ScbeResponseT<>();
		String currClassType = localObject.getClass().getSimpleName();
		try {

			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj != null) {
				// The database is written only when the token is present. The result is Completed
				// whenever the row exists, even if nothing changed.
				if(dataObj.localCollectionIdAdded != null && dataObj.localCollectionIdAdded.contains(formColId)) {
					dataObj.localCollectionIdAdded = dataObj.localCollectionIdAdded.replace(formColId, "");
					localObject.localCollectionIdAdded = dataObj.localCollectionIdAdded;
					getDb().update(dataObj);
				}
				ret.Status = ScbeResponseStatus.Completed;
				ret.Data = localObject;
			} else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "updateLocalCollectionAddedId classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	public <T extends ScbeObject> ScbeResponseT<T> updateLocalCollectionRemovedId(T localObject, String formColId) {
		final ScbeResponseT<T> ret = new ScbeResponseT<>();
		String currClassType = localObject.getClass().getSimpleName();
		try {
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj != null) {
				if(dataObj.localCollectionIdRemoved != null && dataObj.localCollectionIdRemoved.contains(formColId)) {
					// Same removal as updateLocalCollectionAddedId, applied to the pending-removal
					// list.
					dataObj.localCollectionIdRemoved = dataObj.localCollectionIdRemoved.replace(formColId, "");
					localObject.localCollectionIdRemoved = dataObj.localCollectionIdRemoved;
					getDb().update(dataObj);
				}
				ret.Status = ScbeResponseStatus.Completed;
				ret.Data = localObject;
			} else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "updateLocalCollectionRemovedId classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}


	@Override
	public <T extends ScbeObject> ScbeResponseT<T> update(T localObject) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		if (localObject == null) {
			return Util.<T>nullPointerResponseT("Attempting to update null object");
		}
		// A localId of 0 means the object was never registered. This check needs the localId that
		// register copies back.
		if (localObject.localId == 0) {
			return Util.<T>illegalArgumentResponseT("Attempting to update non-registered object");
		}

		String currClassType = localObject.getClass().getSimpleName();
		try {
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj != null) {
				// Copies the business object's state into the stored row before writing, then
				// caches the caller's instance under the row's clientId.
				dataObj.syncWithBusinessObject(localObject);
				getDb().update(dataObj);		
				putBusinessObjectInCache(dataObj.clientId, localObject);
				ret.Status = ScbeResponseStatus.Completed;
				ret.Data = localObject;
			}
			else {
				ret.Data = null;
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "update classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}

		return ret;
	}

	public <T extends ScbeObject> ScbeResponse update(List<T> localObjects) {
		ScbeMultiCreateResponse<T> ret = new ScbeMultiCreateResponse<T>();
		// A null list and an empty list get different errors, and both return before any database
		// access.
		if (localObjects == null || localObjects.size() == 0) {
			return localObjects == null ? Util.<T>nullPointerMultiCreateResponse("Attempting to update null List object")
					: Util.<T>illegalArgumentMultiCreateResponse("Attempting to update empty list object");
		}

		for (T localObj : localObjects) {
			if (localObj.localId == 0) {
				return Util.illegalArgumentMultiCreateResponse("Attempting to update non-registered object");
			}
		}
		// The class name of the first element is used for every lookup, so all elements are
		// expected to share one runtime class.
		String currClassType = localObjects.get(0).getClass().getSimpleName();
		try {
			List<ScbeDataObject> dataObjs = new ArrayList<ScbeDataObject>();
			for (T localObj : localObjects) {
				// All rows are fetched and synced before anything is written. If any row is
				// missing, the method returns early and nothing is stored.
				ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObj.localId, currClassType, this.UserId);
				if (dataObj != null) {
					dataObj.syncWithBusinessObject(localObj);
					dataObjs.add(dataObj);
				}
				else {
					ret.Data = null;
					ret.Status = ScbeResponseStatus.Error;
					ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
					ret.ErrorMessage = "Cached Object not found";
					return ret;
				}
			}

			// The database is written in one batch call; cache entries are refreshed only after it
			// succeeds.
			getDb().updateList(dataObjs);
			ret.Status = ScbeResponseStatus.Completed;
			ret.Data = localObjects;
			for(T currObject : localObjects) {
				putBusinessObjectInCache(currObject.clientId, currObject);
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "updateMulti classType: " + currClassType, ex);
			// On failure, every element's cache entry is dropped rather than left holding possibly
			// unsaved state.
			for (T localObj : localObjects) {
				removeBusinessObjectFromCache(localObj.clientId);
			}
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponse delete(T localObject) {
		ScbeResponse ret = new ScbeResponse();
		if (localObject == null) {
			return Util.nullPointerResponseT("Attempting to delete null object");
		}
		if (localObject.localId == 0) {
			return Util.illegalArgumentResponseT("Attempting to delete non-registered object");
		}
		
		String currClassType = localObject.getClass().getSimpleName();
		try {
			// The row is looked up first so the delete happens only if a row exists for this class
			// and user. The delete itself is by localId alone.
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj != null) {
				getDb().delete(localObject.localId);
				removeBusinessObjectFromCache(dataObj.clientId);
				ret.Status = ScbeResponseStatus.Completed;
			}
			else {
				ret.Status = ScbeResponseStatus.Error;
				ret.ErrorException = new ScbeResultNotFoundException("Cached Object not found");
				ret.ErrorMessage = "Cached Object not found";
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "delete classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponse deleteUserData(Class<T> classType) {
		ScbeResponse ret = new ScbeResponse();
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			return Util.illegalArgumentResponse("Attempting to use class that's not extending ScbeObject class");
		}

		String currClassType = classType.getSimpleName();
		try {
			// Deletes the rows for this class under the current user. The cache is then cleared
			// for the whole class, which does not look at user.
			getDb().deleteUserData(currClassType, this.UserId);
			clearBusinessObjectInCacheByType(classType);
			ret.Status = ScbeResponseStatus.Completed;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "deleteUserData classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> addToCollection(collection addToColl, T localObject) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		if (addToColl == null || localObject == null) {
			return Util.<T>nullPointerResponseT("Attempting to use null object(s)");
		}

		String currClassType = localObject.getClass().getSimpleName();
		try {
			// Both the collection row and the member row must already exist in the store under the
			// current user before membership can change.
			ScbeDataObject colDataObj = getDb().retrieveDataObjectByLocalId(addToColl.localId, collection.class.getSimpleName(), this.UserId);
			if (colDataObj == null) {
				return Util.<T>illegalArgumentResponseT("Attempting to add to Collection that has not been registered");
			}
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj == null) {
				return Util.<T>illegalArgumentResponseT("Attempting to add an object to Collection, but object has not been registered");
			}
			//check if already added
			if (localObject.localCollectionId != null && localObject.localCollectionId.contains(formatId(addToColl.localId))) {
				return Util.<T>illegalArgumentResponseT("Attempting to add an object to Collection that already contains this object");
			}

			//update localCollectionId to be saved in db
			if (dataObj.localCollectionId == null) {
				// Appends a quoted token. For example, null plus collection 7 gives "\"7\" ", and
				// adding collection 12 then gives "\"7\" \"12\" ".
				dataObj.localCollectionId = formatId(addToColl.localId);
			}
			else if (!dataObj.localCollectionId.contains(formatId(addToColl.localId))) {
				dataObj.localCollectionId = dataObj.localCollectionId + formatId(addToColl.localId);
			}
			localObject.localCollectionId = dataObj.localCollectionId;

			//checks whether added to server, if not adding to local add
			if (localObject.collectionId == null || (localObject.collectionId != null && !localObject.collectionId.contains(addToColl.id))) {
				if (dataObj.localCollectionIdAdded == null) {
					dataObj.localCollectionIdAdded = formatId(addToColl.localId);
					localObject.localCollectionIdAdded = dataObj.localCollectionIdAdded;
				}
				else if (!dataObj.localCollectionIdAdded.contains(formatId(addToColl.localId))) {
					dataObj.localCollectionIdAdded = dataObj.localCollectionIdAdded + formatId(addToColl.localId);
					localObject.localCollectionIdAdded = dataObj.localCollectionIdAdded;
				}
			}

			//if marked as removed - remove
			if (dataObj.localCollectionIdRemoved != null && dataObj.localCollectionIdRemoved.contains(formatId(addToColl.localId))) {
				dataObj.localCollectionIdRemoved = dataObj.localCollectionIdRemoved.replace(formatId(addToColl.localId), "");
				localObject.localCollectionIdRemoved = dataObj.localCollectionIdRemoved;
			}

			//update in DB
			getDb().update(dataObj);
			ret.Status = ScbeResponseStatus.Completed;
			ret.Data = localObject;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "addToCollection member classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> removeFromCollection(collection removeFromColl, T localObject) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		if (removeFromColl == null || localObject == null) {
			return Util.<T>nullPointerResponseT("Attempting to use null object(s)");
		}

		String currClassType = localObject.getClass().getSimpleName();
		try {
			ScbeDataObject colDataObj = getDb().retrieveDataObjectByLocalId(removeFromColl.localId, collection.class.getSimpleName(), this.UserId);
			if (colDataObj == null) {
				return Util.<T>illegalArgumentResponseT("Attempting to remove from Collection that has not been registered");
			}
			ScbeDataObject dataObj = getDb().retrieveDataObjectByLocalId(localObject.localId, currClassType, this.UserId);
			if (dataObj == null) {
				return Util.<T>illegalArgumentResponseT("Attempting to remove an object from Collection, but object has not been registered");
			}
			//check if already removed
			if (localObject.localCollectionId == null || (localObject.localCollectionId != null && !localObject.localCollectionId.contains(formatId(removeFromColl.localId)))) {
				return Util.<T>illegalArgumentResponseT("Attempting to remove an object from Collection that does not contain this object");
			}

			//update localCollectionId to be saved in db
			if (dataObj.localCollectionId != null && dataObj.localCollectionId.contains(formatId(removeFromColl.localId))) {
				dataObj.localCollectionId = dataObj.localCollectionId.replace(formatId(removeFromColl.localId), "");
				localObject.localCollectionId = dataObj.localCollectionId;
			}

			//remove from pending adds
			if (dataObj.localCollectionIdAdded != null && dataObj.localCollectionIdAdded.contains(formatId(removeFromColl.localId))) {
				dataObj.localCollectionIdAdded = dataObj.localCollectionIdAdded.replace(formatId(removeFromColl.localId), "");
				localObject.localCollectionIdAdded = dataObj.localCollectionIdAdded;
			}

			//if added in server mark as removed
			if (localObject.collectionId != null && localObject.collectionId.contains(removeFromColl.id)) {
				if (dataObj.localCollectionIdRemoved == null) {
					dataObj.localCollectionIdRemoved = formatId(removeFromColl.localId);
					localObject.localCollectionIdRemoved = dataObj.localCollectionIdRemoved;
				}
				else if (!dataObj.localCollectionIdRemoved.contains(formatId(removeFromColl.localId))) {
					dataObj.localCollectionIdRemoved = dataObj.localCollectionIdRemoved + formatId(removeFromColl.localId);
					localObject.localCollectionIdRemoved = dataObj.localCollectionIdRemoved;
				}
			}

			//update in DB
			getDb().update(dataObj);
			ret.Status = ScbeResponseStatus.Completed;
			ret.Data = localObject;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "removeFromCollection member classType: " + currClassType, ex);
			ret.Status = ScbeResponseStatus.Error;
			ret.ErrorException = ex;
			ret.ErrorMessage = ex.getMessage();
		}
		return ret;
	}

	public <T extends ScbeObject> List<T> retrieveCollectionMembers(Class<T> classType, collection coll) {
		List<T> localObjects = new ArrayList<T>();
		if (coll == null) {
			return localObjects;
		}
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			return localObjects;
		}

		String currClassType = classType.getSimpleName();
		try {
			// Matches on the quoted token from formatId and the class name. No UserId is passed to
			// this query, unlike most others here.
			List<ScbeDataObject> localDataObjects = getDb().retrieveCollectionMembers(formatId(coll.localId), currClassType);
			localObjects = ScbeDataObject.scbeDataObjectsToBusinessObjects(localDataObjects, classType);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveCollectionMembers classType: " + currClassType, ex);
		}

		return localObjects;
	}

	public <T extends ScbeObject> List<collection> retrieveCollections(T localObject) {
		List<collection> retCollList = new ArrayList<collection>();
		// Null or empty membership returns an empty list without touching the database.
		if (localObject.localCollectionId == null || localObject.localCollectionId.length() == 0) {
			return retCollList;
		}

		collection col;

		// Splitting "\"7\" \"12\" " on spaces gives "\"7\"" and "\"12\"". Each is resolved through
		// retrieveCollectionByFormatId, and blank tokens are skipped.
		for (String collFormlocId : localObject.localCollectionId.split(" ")) {
			if (collFormlocId.trim().isEmpty()) {
				continue;
			}
			col = retrieveCollectionByFormatId(collFormlocId);
			// Collections that are missing or flagged deleted are left out of the result.
			if (col == null || col.deleted) {
				continue;
			}
			retCollList.add(col);
		}

		return retCollList;
	}

	/**
	 * Recomputes localCollectionId for every stored object of this class under the current user,
	 * using updateLocalCollectionId, and saves only the ones that changed.
	 */
	public <T extends ScbeObject> void syncServerCollectionInfoToDevice(Class<T> classType) {
		String currClassType = classType.getSimpleName();
		try {
			List<ScbeDataObject> localDataObjects = getDb().retrieveAll(FilterOptions.None, currClassType, this.UserId);
			List<T> localObjects = ScbeDataObject.scbeDataObjectsToBusinessObjects(localDataObjects, classType);
			List<T> updatedObjects = new ArrayList<T>();
			for (T currObject : localObjects) {
				if (updateLocalCollectionId(currObject)) {
					updatedObjects.add(currObject);
				}
			}
			//update LocalCollectionId field for favorites
			update(updatedObjects);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "syncServerCollectionInfoToDevice classType: " + currClassType, ex);
		}
	}

	/**
	 * Unlike most queries, this one takes no UserId and returns an empty list when the class is
	 * invalid or an error occurs.
	 */
	public <T extends ScbeObject> List<T> retrieveLocalFavsWithCollectionChanges(Class<T> classType) {

		List<T> localObjects = new ArrayList<T>();
		if (classType == null || classType.getSuperclass() != ScbeObject.class) {
			return localObjects;
		}

		String currClassType = classType.getSimpleName();
		try {
			List<ScbeDataObject> localDataObjects = getDb().retrieveLocalWithCollectionChanges(currClassType);
			localObjects = ScbeDataObject.scbeDataObjectsToBusinessObjects(localDataObjects, classType);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveLocalFavsWithCollectionChanges classType: " + currClassType, ex);
		}

		return localObjects;
	}

	public <T extends ScbeObject> List<collection> retrieveCollectionsChangesForFavorite(T localObject, boolean Added) {
		List<collection> retCollList = new ArrayList<collection>();

		// Added true reads the pending-add list, and false reads the pending-removal list.
		String collectionIdColumn = Added ? localObject.localCollectionIdAdded : localObject.localCollectionIdRemoved;

		if (collectionIdColumn == null || collectionIdColumn.length() == 0) {
			return retCollList;
		}

		collection col;

		for (String collFormlocId : collectionIdColumn.split(" ")) {
			if (collFormlocId.trim().length() > 0) {
				col = retrieveCollectionByFormatId(collFormlocId);
				// Only collections that already have a server id are returned; collections created
				// locally and not yet on the server are skipped. Deleted ones are not filtered out
				// here.
				if (col != null && col.id != null) {
					retCollList.add(col);
				}
			}
		}

		return retCollList;
	}

	public collection retrieveCollectionByFormatId(String formatId) {
		// Strips the quotes so "\"12\"" parses as 12. A token that is not numeric throws
		// NumberFormatException, which is not caught here.
		formatId = formatId.replace("\"", "");
		int colLocalId = Integer.parseInt(formatId);
		return localScbeObject(collection.class, colLocalId).Data;
	}

	/**
	 * Rebuilds localCollectionId from the server memberships plus pending local changes, and
	 * returns true only if the stored string would change.
	 */
	public <T extends ScbeObject> boolean updateLocalCollectionId(T member) {
		// Returns early only when there is neither local nor server membership to reconcile.
		if ((member.localCollectionId == null || member.localCollectionId.length() == 0)
				&& (member.collectionId == null || member.collectionId.size() == 0)) {
			return false;
		}

		String newLocalCollectionId = "";
		ScbeDataObject colDataObj;

		if (member.collectionId != null) {
			// Each server collection id is mapped to its local collection row; ids with no local
			// row are dropped. For example, with server ids a→3 and b→4 and pending removal "\"4\"
			// ", only "\"3\" " is kept.
			for (String collectionId : member.collectionId) {
				colDataObj = getDb().retrieveDataObjectByScbeId(FilterOptions.None, collectionId, collection.class.getSimpleName(), this.UserId);
				if (colDataObj != null && (member.localCollectionIdRemoved == null
						|| !member.localCollectionIdRemoved.contains(formatId(colDataObj.localId)))) {
					newLocalCollectionId = newLocalCollectionId + formatId(colDataObj.localId);
				}
			}
		}

		if (member.localCollectionIdAdded != null) {
			// Pending adds go after the server-derived tokens. Continuing the example with pending
			// add "\"9\" ", the result is "\"3\" \"9\" ".
			newLocalCollectionId = newLocalCollectionId + member.localCollectionIdAdded;
		}

		// The comparison is exact string equality, so the same tokens in a different order count
		// as a change and return true.
		if (newLocalCollectionId.equals(member.localCollectionId)) {
			return false;
		}

		member.localCollectionId = newLocalCollectionId;
		return true;
	}


	public static String formatId(int id) {
		// Quoting keeps contains and replace from matching inside another id: "\"1\" " is not a
		// substring of "\"11\" ", whereas a bare "1" would be. Locale.US keeps the digits ASCII so
		// tokens parse back with Integer.parseInt.
		return String.format(Locale.US, "\"%d\" ", id);
	}

	public <T extends ScbeObject> void updateLastSyncTime(BigInteger lastSyncTime, Class<T> classType) {
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			Log.e(LOG_TAG, "updateLastSyncTime: Attempting to use class that's not extending ScbeObject class");
		}

		String currClassType = classType.getSimpleName();
		try {
			// Sync times are stored per class simple name and per UserId.
			getDb().updateLastSyncTime(lastSyncTime, currClassType,this.UserId);

		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "updateLastSyncTime classType: " + currClassType, ex);
		}
	}

	public <T extends ScbeObject> void insertLastSyncTime(BigInteger lastSyncTime, Class<T> classType) {
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			Log.e(LOG_TAG, "insertLastSyncTime: Attempting to use class that's not extending ScbeObject class");
		}

		String currClassType = classType.getSimpleName();
		try {
			getDb().insertLastSyncTime(lastSyncTime, currClassType,this.UserId);

		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "insertLastSyncTime classType: " + currClassType, ex);
		}
	}

	public <T extends ScbeObject> BigInteger retrieveLastSyncTime(Class<T> classType) {
		// ZERO is returned when the database read throws.
		BigInteger retLastSyncTime = BigInteger.ZERO;
		if(classType == null || classType.getSuperclass() != ScbeObject.class) {
			Log.e(LOG_TAG, "retrieveLastSyncTime: Attempting to use class that's not extending ScbeObject class");
		}

		String currClassType = classType.getSimpleName();
		try {
			retLastSyncTime = getDb().retrieveLastSyncTime(currClassType, this.UserId);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "retrieveLastSyncTime classType: " + currClassType, ex);
		}
		return retLastSyncTime;
	}
	
	/**
	 * get LocalStorageSQLite object
	 */
	public LocalStorageSQLite getDb() {
		return db;
	}

	/**
	 * Cleanup
	 */
	public void cleanUp() {
		// Delegates to the database wrapper; the in-memory cache is left as it is.
		getDb().cleanUp();
	}
}
