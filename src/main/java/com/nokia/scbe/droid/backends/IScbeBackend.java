package com.nokia.scbe.droid.backends;

import com.nokia.scbe.droid.ScbeClient;
import com.nokia.scbe.droid.ScbeListResponse;
import com.nokia.scbe.droid.ScbeMultiCreateResponse;
import com.nokia.scbe.droid.ScbeResponse;
import com.nokia.scbe.droid.ScbeResponseT;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.collection;

import java.util.List;

/**
 * The interface to the distinct backend versions. All methods being used have to be put here.
 *
 */
public interface IScbeBackend {
	/**
	 * Register a business object in the cloud
	 * @param businessObject to be registered
	 * @return ScbeResponseT<T> with the created object
	 */
	public <T extends ScbeObject> ScbeResponseT<T> register(T businessObject);
	/**
	 * Register multiple business objects at once
	 * @param objectsToAdd Business Objects to be created
	 */
	public <T extends ScbeObject> ScbeMultiCreateResponse<T> register(List<T> objectsToAdd);
	/**
	 * Retrieve all business objects
	 * @param businessObjectType the type of the desired objects
	 * @param options {@link com.nokia.scbe.droid.ScbeClient.FilterOptions} - Desired filter options - null for no filter
	 * @return an ScbeListResponse<T> with a list of the desired objects and a ScbeServiceError in case of failure (null objects)
	 */
	public <T extends ScbeObject> ScbeListResponse<T> retrieveAll(Class<T> businessObjectType, ScbeClient.FilterOptions options);
	/**
	 * Retrieve a business object from the database by its ID
	 * @param businessObjectType the type of the desired object
	 * @param engineId the backend ID of the desired object
	 * @return an ScbeResponseT<T> with the desired object and a ScbeServiceError in case of failure (null object)
	 */
	public <T extends ScbeObject> ScbeResponseT<T> retrieveById(Class<T> businessObjectType, String engineId);
	/**
	 * Update a business object
	 * @param objectToChange the business object to be updated
	 * @return a ScbeResponseT<T> with the updated object and a ScbeServiceError in case of failure (null object)
	 */
	public <T extends ScbeObject> ScbeResponseT<T> update(T objectToChange);
	/**
	 * Delete a business object from the database
	 * @param objectToDelete the object the delete
	 */
	public <T extends ScbeObject> ScbeResponse delete(T objectToDelete);
	/**
	 * Delete all user data of the given type
	 */
	public <T extends ScbeObject> ScbeResponse deleteUserData(Class<T> objectsType);
	/**
	 * Add a business object to an existing collection
	 */
	public <T extends ScbeObject> ScbeResponseT<T> addToCollection(collection collectionToAddTo, T objectToAdd);
	/**
	 * Remove a business object from an existing collection
	 */
	public <T extends ScbeObject> ScbeResponseT<T> removeFromCollection(collection collectionToRemoveFrom, T objectToRemove);
}
