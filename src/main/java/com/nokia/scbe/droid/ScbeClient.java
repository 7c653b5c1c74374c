/*
 * Routes create, read, update and delete requests for ScbeObject types to a local storage backend,
 * a web service backend, or both, as chosen by an OperationScope bit mask. In mixed scope the
 * local step runs first and the remote call follows. The server's answer is then copied into the
 * caller's object by reflection over public fields, stored again locally and its locallyModified
 * mark cleared. synchronize runs a two-phase exchange per type: server changes since the stored
 * last sync time are merged into local storage, then locally modified rows are pushed to the
 * server, followed by pending collection membership changes. User id, bearer token, timeouts and
 * environment are forwarded to the backends, and static filter ids are set just before the calls
 * that build filtered requests.
 */
package com.nokia.scbe.droid;

import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Completed;
import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Error;

import android.content.Context;
import android.util.Log;

import com.nokia.scbe.droid.backends.LocalStorageBackend;
import com.nokia.scbe.droid.backends.ScbeWebServiceBackend;
import com.nokia.scbe.droid.datamodel.ISynchronizable;
import com.nokia.scbe.droid.datamodel.Parent;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.accessKey;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.datamodel.favoritePlace;
import com.nokia.scbe.droid.datamodel.favoritesUser;
import com.nokia.scbe.droid.datamodel.notificationSubscriber;
import com.nokia.scbe.droid.json.ScbeJsonConverter;
import com.nokia.scbe.droid.util.Util;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The ScbeClient controls data operations between SCBE server and the Local Storage on a device.
 */
public class ScbeClient {

    /**
     * Tag used for every Log.e call in synchronize, so its failure messages can be filtered by
     * class name.
     */
    private static final String LOG_TAG = ScbeClient.class.getSimpleName();

    /**
     * Static, so shared by all ScbeClient instances; retrieveChildren sets this and
     * parentFilterType just before calling retrieveAll with ChildOfParent, and the values stay in
     * place until the next such call overwrites them.
     */
    public static String parentFilterId;
    public static String parentFilterType;
    /**
     * Static and shared like the parent filter fields; retrieveCollectionMembersUsingAccessKey
     * sets it right before its remote retrieveAll with the UseAccessKey filter.
     */
    public static String accessKeyFilterId;

    /**
     * Each constant carries a bit mask: LocalScope is 1, RemoteScope is 2 and AutomaticScope is 3,
     * which holds both bits, so every method runs both its local and its remote branch for
     * AutomaticScope.
     */
    public enum OperationScope {
        LocalScope(1), RemoteScope(2), AutomaticScope(3);
        
        /**
         * The default of 1 is always replaced by the constructor, since each constant passes its
         * own value.
         */
        private int mScope = 1;

        private OperationScope(int scope){
            mScope = scope;
        }

        /**
         * Tests the local bit of the mask; for example AutomaticScope gives 3 & 1 = 1, so true,
         * while RemoteScope gives 2 & 1 = 0, so false.
         */
        public boolean isLocalOperation() {
            if ((mScope & LocalScope.mScope) == LocalScope.mScope)
                return true;
            return false;
        }

        /**
         * Tests the remote bit; AutomaticScope gives 3 & 2 = 2, so true, while LocalScope gives 1
         * & 2 = 0, so false.
         */
        public boolean isRemoteOperation() {
            if ((mScope & RemoteScope.mScope) == RemoteScope.mScope)
                return true;
            return false;
        }
    }

    /**
     * Passed unchanged to the backends. In this class, Deleted is chosen on a first synchronize,
     * ChildOfParent lets retrieveAll accept non-synchronizable types, UseAccessKey marks key-based
     * remote requests, and the two creator options are used when querying locally stored accessKey
     * records.
     */
    public static enum FilterOptions {
        None,
        Deleted,
        ChildOfParent,
        UseAccessKey,
        IgnoreCreatorId,
        ExcludeCreatorId,
    }
    
    /**
     * Chooses the starting time for countRemoteObjects: All counts from time 0, SinceLastSync
     * counts from the stored last sync time of the type.
     */
    public static enum CountAllOrSinceLastSync {
        All,
        SinceLastSync
    }

    /**
     * Must be non-empty before synchronize and countRemoteObjects will run; it also becomes the
     * favoritesUser id in updateLastSyncTime and the userId of a re-registered notification
     * subscriber.
     */
    private String mUserId;
    private String mUserCountry;
    /**
     * Cached copies of the web backend's timeouts; the getters refresh them from the backend, and
     * the setters compare against them to skip unchanged values.
     */
    private int mConnectionTimeout;
    private int mSocketTimeout;
    
    /**
     * UserId is passed to both backends and needs to be set before synchronizing.
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Forwards the user id to both backends only when it changes. A first call always forwards,
     * because mUserId starts null, and setting null after a non-null id also forwards, because
     * equals(null) is false.
     */
    public void setUserId(String user) {
        if (mUserId == null || !mUserId.equals(user)) {
            mUserId = user;
            mScbe.setUserId(user);
            mDb.setUserId(user);
        }
    }
    
    /**
     * The token is held only by the web service backend; this class keeps no copy of it.
     */
    public String getBearerToken(){
        return mScbe.getBearerToken();
    }
    
    /**
     * Forwards only when the token differs from the backend's current one; a null current token
     * always leads to forwarding.
     */
    public void setBearerToken(String bearerToken){
        if (mScbe.getBearerToken() == null || !mScbe.getBearerToken().equals(bearerToken)){
            mScbe.setBearerToken(bearerToken);
        }
    }

    @Deprecated
    public String getUserCountry() {
        return mUserCountry;
    }

    /**
     * Only the web service backend receives the country; local storage is not told.
     */
    @Deprecated
    public void setUserCountry(String country) {
        if (mUserCountry == null || !mUserCountry.equals(country)) {
            mUserCountry = country;
            mScbe.setUserCountry(country);
        }
    }

    /**
     * Reads the live value from the backend and caches it, so later setter comparisons are made
     * against what the backend actually holds.
     */
    public int getConnectionTimeout() {
        mConnectionTimeout = mScbe.getConnectionTimeout();
        return mConnectionTimeout;
    }

    /**
     * The comparison uses the cached value, which starts at 0 until a getter or setter runs; so a
     * first call with 0 is not forwarded to the backend.
     */
    public void setConnectionTimeout(
            int connectionTimeout) {
        if (mConnectionTimeout != connectionTimeout) {
            mConnectionTimeout = connectionTimeout;
            mScbe.setConnectionTimeout(connectionTimeout);
        }
    }
    
    public int getSocketTimeout() {
        mSocketTimeout = mScbe.getSocketTimeout();
        return mSocketTimeout;
    }

    /**
     * Same change-only forwarding as setConnectionTimeout, with the same starting cached value of
     * 0.
     */
    public void setSocketTimeout(
            int socketTimeout) {
        if (mSocketTimeout != socketTimeout) {
            mSocketTimeout = socketTimeout;
            mScbe.setSocketTimeout(socketTimeout);
        }
    }

    /**
     * ScbeEnvironment defines which server environment is used on remote operations.
     */
    public enum ScbeEnvironment {
        @Deprecated
        InternalTestingEnvironment,
        ExternalTestingEnvironment,
        QAEnvironment,
        ExternalStagingEnvironment,
        ExternalProductionEnvironment,
    }

    /**
     * The field initializer matches the constructors that take no environment; the main
     * constructor always overwrites it with the value it was given.
     */
    private ScbeEnvironment mScbeEnvironment = ScbeEnvironment.ExternalTestingEnvironment;

    public ScbeEnvironment getScbeEnvironment() {
        return mScbeEnvironment;
    }

    /**
     * Forwards to the web service backend only on change; local storage does not depend on the
     * environment.
     */
    public void setScbeEnvironment(ScbeEnvironment environment) {
        if (mScbeEnvironment != environment) {
            mScbeEnvironment = environment;
            mScbe.setScbeEnvironment(environment);
        }
    }

    /**
     * Both backends are final and created once in the constructor, so every setter forwards to the
     * same instances for the client's lifetime.
     */
    private final ScbeWebServiceBackend mScbe;
    private final LocalStorageBackend mDb;

    /**
     * Initializes a new instance of {@code ScbeClient} class using
     * 'ExternalTestingEnvironment' Scbe environment.
     */
    public ScbeClient(Context context) {
        this(context, ScbeEnvironment.ExternalTestingEnvironment, false);
    }
    
    /**
     * Initializes a new instance of {@code ScbeClient} class using
     * allowServiceAccess flag and by using 'ExternalTestingEnvironment'
     * Scbe environment by default.
     * 
     * @param allowServiceAccess
     *            Passed to the local storage backend.
     */
    public ScbeClient(Context context, boolean allowServiceAccess) {
        this(context, ScbeEnvironment.ExternalTestingEnvironment, allowServiceAccess);
    }

    /**
     * Initializes a new instance of {@code ScbeClient} class using
     * {@code ScbeEnvironment} that defines which Scbe server environment is used.
     */
    public ScbeClient(Context context, ScbeEnvironment environment) {
        this(context, environment, false);
    }
    
    /**
     * Initializes a new instance of {@code ScbeClient} class using
     * allowServiceAccess flag and by using {@code ScbeEnvironment} that
     * defines which Scbe server environment is used.
     * 
     * @param allowServiceAccess
     *            Passed to the local storage backend.
     */
    public ScbeClient(Context context, ScbeEnvironment environment, boolean allowServiceAccess) {
        // Every other constructor delegates here; the allowServiceAccess flag only reaches local
        // storage, and the environment only reaches the web backend and the cached field.
        mDb = new LocalStorageBackend(context, allowServiceAccess);
        mScbe = new ScbeWebServiceBackend(context, environment);
        mScbeEnvironment = environment;
    }

    /*********************************************************************
     * CRUD operations
     */
    /**
     * Registers a datamodel object locally and/or remotely depending on scope.
     * 
     * @param localObject
     *            given Object to be registered
     */
    public <T extends ScbeObject> ScbeResponseT<T> register(T localObject, OperationScope scope) {
        // Single-object register. In AutomaticScope the object is stored locally first, so it has
        // a local row before the server is contacted.
        ScbeResponseT<T> response = null;

        // A null object is answered with a null-pointer response instead of an exception.
        if (localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to register null object");
            return response;
        }
        
        // Marking the object locallyModified before the local write means that if the remote step
        // later fails, the stored row stays flagged and the second phase of synchronize registers
        // it on the server. A local failure returns at once, so the server is never called.
        if (scope.isLocalOperation()) {
            localObject.locallyModified = true;
            response = mDb.register(localObject);
            if (response.Status != Completed)
                return response;
        }

        // On success the server's fields, such as the assigned id, are copied into the caller's
        // object. In mixed scope the flag is cleared and the local row rewritten, so the returned
        // response is that of the local update. With RemoteScope alone the response carries the
        // caller's object instead of the server's copy. On remote failure the server's error
        // response is returned, and a mixed-scope local row stays flagged.
        if (scope.isRemoteOperation()) {
            response = mScbe.register(localObject);
            if (response.Status == Completed) {
                syncLocalObjectFromRemoteObject(localObject, response.Data);
                if (scope.isLocalOperation()) {
                    localObject.locallyModified = false;
                    return mDb.update(localObject);
                }
                else {
                    response.Data = localObject;
                }
            }
        }
        return response;
    }

    /**
     * List register, used by applications and by the second phase of synchronize. Only root types
     * are accepted, which is checked on the first element's class alone.
     */
    public <T extends ScbeObject> ScbeMultiCreateResponse<T> register(List<T> localObjects, OperationScope scope) {
        ScbeMultiCreateResponse<T> response = null;

        // A null list and an empty list get different error responses, null-pointer and
        // illegal-argument respectively.
        if (localObjects == null || localObjects.size() == 0) {
            if (localObjects == null)
                response = Util.<T> nullPointerMultiCreateResponse("Attempting to register null List object");
            else
                response = Util.<T> illegalArgumentMultiCreateResponse("Attempting to register empty list object");
            return response;
        }
        
        // Only root objects can be registered using list
        if (ScbeObject.isAChild(localObjects.get(0).getClass())) {
            response = Util.<T> unsupportedOperationMultiCreateResponse("Register List not allowed for child datamodel");
            return response;
        }
        
        // Every object is flagged before the single local multi-register, so any that fail to
        // reach the server stay marked for a later synchronize.
        if (scope.isLocalOperation()) {
            for (T localObject : localObjects) {
                localObject.locallyModified = true;
            }
            response = mDb.register(localObjects);
            if (response.Status != Completed)
                return response;
        }

        if (scope.isRemoteOperation()) {
            // One remote call registers the whole list; when it fails, the server's response is
            // returned unchanged.
            response = mScbe.register(localObjects);
    
            if (response.Status == Completed) {
                List<T> remoteObjects = response.Data;
                List<T> retObjects = new ArrayList<T>();
                if (remoteObjects != null) {
                    // Server objects are paired with the caller's objects by clientId through a
                    // linear search. For example, sending A with clientId c1 and B with c2 and
                    // getting back c2, c1 yields the list B, A, so the result follows the server's
                    // order. A server object with no match is returned as it came.
                    for (T remoteObject : remoteObjects) {
                        // Need to wipe out the generated instanceId 
                        remoteObject.instanceId = null; 
                        // The match found here is the caller's own instance, so the returned list
                        // holds the same objects the caller passed in, now carrying server fields.
                        T localObjectMatch = null; 
                        for (T localObject : localObjects) {
                            if (localObject.clientId.equals(remoteObject.clientId)) {
                                localObjectMatch = localObject;
                                break;
                                
                            }
                        }
                        if (localObjectMatch != null) {
                            syncLocalObjectFromRemoteObject(localObjectMatch, remoteObject);
                            if (scope.isLocalOperation()) {
                                localObjectMatch.locallyModified = false;
                                // The status of each per-item local update is ignored; the overall
                                // status stays that of the remote multi-register.
                                mDb.update(localObjectMatch);
                            }
                            retObjects.add(localObjectMatch);
                        }
                        else {
                            retObjects.add(remoteObject);
                        }
                    }
                    response.Data = retObjects;
                }
            }
        }
        return response;
    }

    public <T extends ScbeObject> ScbeResponseT<T> retrieveById(
            Class<T> theClass, String scbeId, OperationScope scope) {
        // The class check compares the direct superclass with ScbeObject, so only immediate
        // subclasses pass; a subclass of a datamodel type is rejected.
        ScbeResponseT<T> response = null;

        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentResponseT("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        // A null id gets a null-pointer response and an empty id an illegal-argument response;
        // both return before any backend is called.
        if (scbeId == null || scbeId.length() == 0) {
            if (scbeId == null)
                response = Util.<T> nullPointerResponseT("Attempting to query for null Scbe Id");
            else
                if (scbeId.isEmpty())
                    response = Util.<T> illegalArgumentResponseT("Attempting to query for empty Scbe Id");
            return response;
        }

        // In AutomaticScope this local result is replaced by the remote branch below, so it only
        // matters for LocalScope.
        if (scope.isLocalOperation()) {
            response = mDb.retrieveById(theClass, scbeId);
        }

        if (scope.isRemoteOperation()) {
            response = mScbe.retrieveById(theClass, scbeId, null);
            
            // In mixed scope the server copy is merged into local storage: looked up by its server
            // id, registered when absent, otherwise copied over the stored row with the flag
            // cleared. The response returned is that of the local write, not the remote fetch.
            if (scope.isLocalOperation() && response.Status == Completed) {
                T remoteObject = response.Data;
                ScbeResponseT<T> respLoc = mDb.retrieveById(theClass, remoteObject.id);
                T localObject = respLoc.Data;
                if (localObject == null) {
                    // Need to register remote object locally
                    response = mDb.register(remoteObject);
                }
                else {
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    localObject.locallyModified = false;
                    response = mDb.update(localObject);
                }
            }
        }

        return response;
    }
    
    /**
     * Update in the chosen scope. Unlike register, a local failure does not stop the remote step.
     */
    public <T extends ScbeObject> ScbeResponseT<T> update(T localObject, OperationScope scope) {
        ScbeResponseT<T> response = null;

        if (localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to update null object");
            return response;
        }

        // The row is flagged before it is written, so a change that never reaches the server is
        // picked up by the second phase of synchronize.
        if (scope.isLocalOperation()) {
            localObject.locallyModified = true;
            response = mDb.update(localObject);
        }

        if (scope.isRemoteOperation()) {
            // Without a server id the object cannot be updated remotely. Mixed scope returns the
            // local result, leaving the row flagged, while RemoteScope gets an illegal-argument
            // response.
            if (localObject.id == null || localObject.id.length() == 0) {
                if (scope.isLocalOperation())
                    return response;
                response = Util.<T> illegalArgumentResponseT("Attempting to update non-registered object");
                return response;
            }
            response = mScbe.update(localObject);
            
            T remoteObject = response.Data;
            // The response Data is swapped for the caller's object, so callers see their own
            // instance carrying the server fields. The local row is only rewritten, with the flag
            // cleared, when it exists, which means a positive localId.
            if (response.Status == Completed && remoteObject != null) {
                syncLocalObjectFromRemoteObject(localObject, remoteObject);
                response.Data = localObject;
                if (scope.isLocalOperation()) {
                    if (localObject.localId > 0) {
                        localObject.locallyModified = false;
                        response = mDb.update(localObject);
                    }
                }
            }
        }

        return response;
    }
    
    /**
     * Soft deletion needs both a soft-deletable type and a server id. For example, a
     * soft-deletable object with id "abc" is soft deleted, while the same type with a null or
     * empty id is hard deleted, because the server has no record of it.
     */
    public <T extends ScbeObject> ScbeResponse delete(T localObject, OperationScope scope) {
        ScbeResponse response = null;

        if (localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to delete null object");
            return response;
        }
        
        if (localObject.isSoftDeletable() && localObject.id != null && !localObject.id.isEmpty()) {
            return softDelete(localObject, scope);
        }
        else {
            // Hard delete used for models that are not soft deletable or not registered
            return hardDelete(localObject, scope);
        }
    }
 
    /**
     * Sets the boolean field "deleted" by reflection and then runs a normal update in the same
     * scope, so the flag is both stored and sent. getDeclaredField only searches the object's own
     * runtime class, not its superclasses, so the field must be declared there.
     */
    public <T extends ScbeObject> ScbeResponse softDelete(T localObject, OperationScope scope) {
        ScbeResponse scbeResp = new ScbeResponse();
        
        if (localObject == null) {
            scbeResp = Util.<T> nullPointerResponseT("Attempting to soft delete null object");
            return scbeResp;
        }
        
        Class<?> locObjCls = localObject.getClass();
        
        // Set boolean field deleted := true, then update
        
        try {
            // Any reflection failure, such as a missing field or a non-boolean type, is returned
            // as an Error response carrying the exception, and no update is made.
            Field deletedField = locObjCls.getDeclaredField("deleted");
            deletedField.setBoolean(localObject, true);
        }
        catch (Exception e) {
            scbeResp.Status = Error;
            scbeResp.ErrorException = e;
            scbeResp.ErrorMessage = e.getMessage();
            return scbeResp;
        }
        scbeResp = update(localObject, scope);
        return scbeResp;
    }
    
    /**
     * Local delete first and stop on failure; then the remote delete, whose response replaces the
     * local one in mixed scope.
     */
    public <T extends ScbeObject> ScbeResponse hardDelete(T localObject, OperationScope scope) {
        ScbeResponse response = null;

        if (localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to hard delete null object");
            return response;
        }
        
        if (scope.isLocalOperation()) {
            response = mDb.delete(localObject);
            if (response.Status != Completed)
                return response;
        }

        if (scope.isRemoteOperation()) {
            response = mScbe.delete(localObject);
        }
        
        return response;
    }

    /**
     * Removes all of the user's data for the type in the chosen scope; only direct subclasses of
     * ScbeObject are accepted.
     */
    public <T extends ScbeObject> ScbeResponse deleteUserData(Class<T> theClass, OperationScope scope) {
        ScbeResponse response = null;

        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentResponseT("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        // The type's last sync time is reset to zero before the local data is removed, so the next
        // synchronize asks the server for everything from time 0. A failed local delete returns
        // before the server is touched.
        if (scope.isLocalOperation()) {
            // Reset last sync time
            mDb.updateLastSyncTime(BigInteger.ZERO, theClass);
            response = mDb.deleteUserData(theClass);
            if (response.Status != Completed)
                return response;
        }
        if (scope.isRemoteOperation()) {
            response = mScbe.deleteUserData(theClass);
        }
        
        return response;
    }

    /**
     * Retrieves every object of a type. Non-synchronizable types are only allowed with the
     * ChildOfParent filter, which is how retrieveChildren reaches this method.
     */
    public <T extends ScbeObject> ScbeListResponse<T> retrieveAll(Class<T> theClass, FilterOptions filter, OperationScope scope) {
        ScbeListResponse<T> response = null;

        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        if (!(ISynchronizable.class.isAssignableFrom(theClass)) && filter != FilterOptions.ChildOfParent) {
            response = Util.<T> unsupportedOperationListResponse("Datamodel not Synchronizable & cannot be used with RetrieveAll");
            return response;
        }
        
        // In AutomaticScope this local result is discarded by the remote branch, so the local call
        // only matters for LocalScope.
        if (scope.isLocalOperation())
            response = mDb.retrieveAll(theClass, filter);

        if (scope.isRemoteOperation()) {
            response = mScbe.retrieveAll(theClass, filter);
            // Each server object is merged locally. When it is found by server id, it is copied
            // over the stored row and updated. When it is not found by id, a lookup by clientId
            // finds a row that was registered locally but never got its server id. When neither
            // exists, it is registered as new. Objects whose local write fails are left out of the
            // returned list while Status stays Completed.
            if (scope.isLocalOperation() && response.Status == Completed) {
                List<T> localObjects = new ArrayList<T>();
                List<T> remoteObjects = response.Data;
                for (T remoteObject : remoteObjects) {
                    // The cast uses each object's runtime class, so the lookup targets the table
                    // of the object's actual type.
                    ScbeResponseT<T> localResp = mDb.retrieveById((Class<T>) remoteObject.getClass(), remoteObject.id);
                    T localObject = localResp.Data;
                    if (localObject == null) {
                        // Need to check, if we registered object locally but were interrupted, before the update to get the _id
                        T interruptedObject = (T) mDb.localScbeObject(remoteObject.getClass(), remoteObject.clientId).Data;
                        if (interruptedObject == null) {
                            // Need to register remote object locally
                            ScbeResponseT<T> locRegResp = mDb.register(remoteObject);
                            if (locRegResp.Status == Completed)
                                localObjects.add(locRegResp.Data);
                        }
                        else {
                            // We found a locally registered but not updated interrupted object                            
                            syncLocalObjectFromRemoteObject(interruptedObject, remoteObject);
                            // Unlike the other branches, this local update's result is not
                            // checked, and the object is added to the list either way.
                            mDb.update(interruptedObject);
                            localObjects.add(interruptedObject);
                        }
                    }
                    else {
                        syncLocalObjectFromRemoteObject(localObject, remoteObject);
                        localObject.locallyModified = false;
                        ScbeResponseT<T> locUpdResp = mDb.update(localObject);
                        if (locUpdResp.Status == Completed)
                            localObjects.add(localObject);
                    }
                }
                response.Data = localObjects;
            }
        }
        return response;
    }

    /**
     * Remote-only query for changes since a time. A scope without the remote bit, such as
     * LocalScope, returns null because no branch sets the response.
     */
    public <T extends ScbeObject> ScbeListResponse<T> retrieveAllSince(Class<T> theClass, FilterOptions filter, long sinceTime, OperationScope scope) {
        ScbeListResponse<T> response = null;

        if (!(ISynchronizable.class.isAssignableFrom(theClass))) {
            response = Util.<T> unsupportedOperationListResponse("Datamodel not Synchronizable & cannot be used with RetrieveAll");
            return response;
        }
        
        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        // sinceTime is passed through unchanged; synchronize passes the stored last sync time
        // here, and countRemoteObjects passes 0 or that time.
        if (scope.isRemoteOperation()) {
            response = mScbe.retrieveAllSince(theClass, filter, sinceTime);
        }
        return response;
    }
 
    /**
     * Synchronizes objects of the given type between the server and local storage.
     */
    public <T extends ScbeObject> ScbeSynchronizeResponse<T> synchronize(Class<T> theClass) {
        // Preconditions: a direct ScbeObject subclass that implements ISynchronizable, and a
        // non-empty user id; each failure returns an error response before any backend call.
        ScbeSynchronizeResponse<T> response = null;
        
        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentSynchronizeResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }
        
        if (!(ISynchronizable.class.isAssignableFrom(theClass))) {
            response = Util.<T> unsupportedOperationSynchronizeResponse("Datamodel not Synchronizable");
            return response;
        }

        if (mUserId == null || mUserId.length() == 0) {
            response = Util.<T> illegalArgumentSynchronizeResponse("UserId not specified before synchronizing");
            return response;
        }

        boolean deletedFieldExist;
        boolean deletedValue;
        
        // Phase one starts from the last sync time stored for this type.
        long lastSyncTime = mDb.retrieveLastSyncTime(theClass).longValue();

        // If no objects dowloaded yet populate it from server for the first time
        boolean cacheIsEmpty = (mDb.count(theClass, FilterOptions.None) == 0);
        // If first sync add option to not to fetch deleted records
        FilterOptions filter = (cacheIsEmpty ? FilterOptions.Deleted : FilterOptions.None);

        // With an empty local cache the Deleted filter is used, which the first-sync comment says
        // keeps deleted records out; otherwise None, so records deleted on the server still arrive
        // and can be applied locally.
        ScbeListResponse<T> respListSince = mScbe.retrieveAllSince(theClass, filter, lastSyncTime);
        response = new ScbeSynchronizeResponse<T>(respListSince);
        // A failed remote fetch ends synchronize before any local write or sync-time change,
        // returning the wrapped remote response.
        if (respListSince.Status != Completed) {
            response.ErrorMessage = "Failed to synchronize";
            return response;
        }

        List<T> newObjects = new ArrayList<T>();
        ScbeResponseT<T> respLoclRetrById;

        // On a non-empty cache each server object is sorted into one of four cases: new,
        // interrupted registration, deleted remotely, or updated remotely.
        if (!cacheIsEmpty) {
            // If not first synch then compare server values with local ones.
            for (T remoteObject : respListSince.Data) {
                // Reset for every object, so a value read from an earlier object never carries
                // over to a type that lacks the field.
                deletedFieldExist = false;
                deletedValue = false;
                
                Class<?> remObjCls = remoteObject.getClass();
                
                // Probes for a "deleted" field on the object's own class; any failure is
                // swallowed, leaving deletedFieldExist false so the object is treated as not
                // deleted.
                try {
                    Field deletedField = remObjCls.getDeclaredField("deleted");
                    deletedValue = deletedField.getBoolean(remoteObject);
                    deletedFieldExist = true;
                }
                catch (Exception e) {
                }
                
                // Matching is by server id first; the clientId lookup below is only the fallback.
                respLoclRetrById = mDb.retrieveById(theClass, remoteObject.id);
                T localObject = respLoclRetrById.Data;
                if (localObject == null) {
                    // Need to check, if we registered object locally but were interrupted, before the update to get the _id
                    T interruptedObject = (T) mDb.localScbeObject(remoteObject.getClass(), remoteObject.clientId).Data;
                    // An unknown server object is queued as new unless it is marked deleted; a
                    // type without a deleted field counts as not deleted. Deleted records that
                    // were never stored here are not inserted.
                    if (interruptedObject == null && deletedValue == false)
                        newObjects.add(remoteObject);
                    else
                        if (interruptedObject != null) {
                            // We found a locally registered but not updated interrupted object
                            syncLocalObjectFromRemoteObject(interruptedObject, remoteObject);
                            // The interrupted row receives its server id here; failures are logged
                            // and the object is not reported in Updated.
                            ScbeResponseT<T> respUpdIntr = mDb.update(interruptedObject);
                            if (respUpdIntr.Status == Completed)
                                response.Updated.add(interruptedObject);
                            else
                                Log.e(LOG_TAG, "Sync: interruptedObject local update failed: " + respUpdIntr.ErrorMessage);
                        }
                }
                else {
                    // Deleted remotely and known locally: the server state, including deleted
                    // true, is copied and stored, and the object is reported in Deleted; the local
                    // row itself is kept, not removed.
                    if (deletedFieldExist && deletedValue == true) {
                        syncLocalObjectFromRemoteObject(localObject, remoteObject);
                        ScbeResponseT<T> respUpdLocl = mDb.update(localObject);
                        if (respUpdLocl.Status == Completed)
                            response.Deleted.add(localObject);
                        else
                            Log.e(LOG_TAG, "Sync: deleted object local update failed: " + respUpdLocl.ErrorMessage);
                    }
                    else {                            
                        // When updated keep local version if locally modified
                        if (localObject.locallyModified == false) {
                            // Only rows with no pending local edits take server changes. A locally
                            // modified row keeps its values, and phase two then sends them to the
                            // server, so the local edit replaces the server's version.
                            syncLocalObjectFromRemoteObject(localObject, remoteObject);
                            ScbeResponseT<T> respUpdLocl = mDb.update(localObject);
                            if (respUpdLocl.Status == Completed)
                                response.Updated.add(localObject);
                            else
                                Log.e(LOG_TAG, "Sync: updated object local update failed: " + respUpdLocl.ErrorMessage);
                        }
                    }
                }
            }
        }
        else {
            // If first time sync copy all content from server to device
            newObjects = respListSince.Data;
        }

        // Register new objects only after the updates have been done
        ScbeMultiCreateResponse<T> respMC = mDb.register(newObjects);
        // New objects are registered in one batch after all updates. A failure is logged with the
        // serialized per-item errors but does not end synchronize, so the sync time and phase two
        // still run.
        if (respMC.Status == Completed) {
            response.New.addAll(respMC.Data);
        }
        else {
            Log.e(LOG_TAG, "Sync: Failed to multi register locally: " + respMC.ErrorMessage);
            try {
                // Serialization of the error object is itself guarded, so a logging failure cannot
                // break synchronize.
                String respMCErrorsStr = ScbeJsonConverter.serialize(respMC.Errors);
                Log.e(LOG_TAG, "Sync: Multi Register Errors Object: " + respMCErrorsStr);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Sync: Failed to serialize multi register Errors", e);
            }
        }
        
        // Runs after the local writes of phase one, so it works on the merged rows.
        mDb.syncServerCollectionInfoToDevice(theClass);
        
        // The server's response timestamp becomes the new last sync time; updateLastSyncTime skips
        // storing values of zero or less and, for favoritePlace, also records the time on the
        // server.
        updateLastSyncTime(BigInteger.valueOf(response.Timestamp), theClass);

        //******** The second phase of the synchronization - local changes to remote server
        
        ScbeListResponse<T> retrLoclMod = mDb.retrieveLocallyModified(theClass);
        // Phase two sends local changes. Rows with a server id are updated one by one; rows
        // without one are collected for a single list register. Both calls use RemoteScope, so the
        // local rewrites here are the only ones made.
        if (retrLoclMod.Status == Completed) {
            List<T> regObjs = new ArrayList<T> ();
            for (T localModObject: retrLoclMod.Data) {
                ScbeResponseT<T> respUpd = null;
                if (localModObject.id != null) {
                    // A successful remote update returns the same local instance with server
                    // fields copied in, so the local row can be rewritten from it.
                    respUpd = update(localModObject, OperationScope.RemoteScope);
                    if (respUpd.Status == Completed) {
                        T updObj = respUpd.Data;
                        // The flag is cleared only after the server accepted the change; failures
                        // keep the flag, and the row is sent again on a later synchronize.
                        updObj.locallyModified = false;
                        mDb.update(updObj);
                    }
                    else {
                        Log.e(LOG_TAG, "Sync: Remote object update failed: " + respUpd.ServerErrorMessage);
                    }
                }
                else
                    regObjs.add(localModObject);
            }
            if (regObjs.size() > 0) {
                // register pairs server results with these local objects by clientId, so the
                // returned items keep their localId and the local update below writes the new
                // server id into the existing rows.
                ScbeMultiCreateResponse<T> respMC1 = register(regObjs, OperationScope.RemoteScope);
                if (respMC1.Status == Completed) {
                    for (T remRegObj : respMC1.Data) {
                        remRegObj.locallyModified = false;
                        ScbeResponseT<T> respUpdLocl = mDb.update(remRegObj);
                        if (respUpdLocl.Status != Completed)
                            Log.e(LOG_TAG, "Sync: Local object update failed: " + respUpdLocl.ErrorMessage);
                    }
                }
                else {
                    Log.e(LOG_TAG, "Sync: Remote object multi register failed: " + respMC1.ServerErrorMessage);
                }
            }
        }
        else {
            // If locally modified rows cannot be read, the response is replaced, which drops the
            // phase one New, Updated and Deleted lists although those local writes have already
            // been made.
            response = new ScbeSynchronizeResponse<T>(retrLoclMod);
            response.ErrorMessage = "Failed to synchronize local";
        }
        
        // Pending collection membership changes are pushed whether or not phase two succeeded.
        localFavCollChangestoScbeServer(theClass);
        
        return response;
    }
    
    /**
     * Fetches a local row by its local id; only 0 is rejected here, so any other value is passed
     * to local storage unchanged.
     */
    public <T extends ScbeObject> ScbeResponseT<T> localScbeObject(Class<T> theClass, int localId) {
        ScbeResponseT<T> response = null;

        if (theClass == null || theClass.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentResponseT("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        if (localId == 0) {
            response = Util.<T> illegalArgumentResponseT("Attempting to retrieve non-registered object");
            return response;
        }
        
        response = mDb.localScbeObject(theClass, localId);
        return response;
    }

    /*********************************************************************
     * CRUD Operations related to Collections
     */
 
    public <T extends ScbeObject> ScbeResponseT<T> addToCollection(collection colAddTo, T localObject, OperationScope scope) {
        // Adds an object to a collection in the chosen scope; the object's type must report that
        // it can be a collection member.
        ScbeResponseT<T> response = null;
        
        if (colAddTo == null || localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to use null object(s)");
            return response;
        }
        
        if (!localObject.isCollectionMember()) {
            response = Util.<T> unsupportedOperationResponseT("Object can not be added to Collection");
            return response;
        }
        
        // The local membership is recorded first, and a local failure stops before the server is
        // called.
        if (scope.isLocalOperation()) {
            response = mDb.addToCollection(colAddTo, localObject);
            if (response.Status != Completed)
                return response;
        }
        
        if (scope.isRemoteOperation()) {
            // An object without a server id cannot join a server collection yet. In mixed scope
            // with a stored row, the local result is returned as Completed, and
            // localFavCollChangestoScbeServer can send the membership later. Any other case gets
            // an illegal-argument response.
            if (localObject.id == null || localObject.id.length() == 0) {
                if (scope.isLocalOperation() && localObject.localId > 0) {
                    response.Status = Completed;
                    response.Data = localObject;
                }
                else
                    response = Util.<T> illegalArgumentResponseT("Trying to add an object to collection that was not registered");
                return response; 
            }
            response = mScbe.addToCollection(colAddTo, localObject);
            
            T remoteObject = response.Data;
            if (response.Status == Completed && remoteObject != null) {
                // With a stored row, the server fields are copied, the membership is marked as
                // sent using the collection's formatted local id, and the row is rewritten; the
                // response becomes that of the local update.
                if (scope.isLocalOperation() && localObject.localId > 0) {
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    mDb.updateLocalCollectionAddedId(localObject, LocalStorageBackend.formatId(colAddTo.localId));
                    response = mDb.update(localObject);
                }
                else {
                    // RemoteScope alone, or no stored row: only the caller's object is refreshed,
                    // and local storage is not touched.
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    response.Data = localObject;
                }
            }
        }
        
        return response;
    }

    /**
     * Mirror of addToCollection that removes the membership, with the same order of steps and the
     * same rules for objects without a server id.
     */
    public <T extends ScbeObject> ScbeResponseT<T> removeFromCollection(collection colRemoveFrom, T localObject, OperationScope scope) {
        ScbeResponseT<T> response = null;

        if (colRemoveFrom == null || localObject == null) {
            response = Util.<T> nullPointerResponseT("Attempting to use null object(s)");
            return response;
        }
        
        if (!localObject.isCollectionMember()) {
            response = Util.<T> unsupportedOperationResponseT("Object can not be added to Collection");
            return response;
        }
        
        if (scope.isLocalOperation()) {
            // A local failure returns before any remote call.
            response = mDb.removeFromCollection(colRemoveFrom, localObject);
            if (response.Status != Completed)
                return response;
        }
        
        if (scope.isRemoteOperation()) {
            // Same unregistered-object rule as addToCollection: mixed scope with a stored row
            // reports Completed, and the removal waits for localFavCollChangestoScbeServer.
            if (localObject.id == null || localObject.id.length() == 0) {
                if (scope.isLocalOperation() && localObject.localId > 0) {
                    response.Status = Completed;
                    response.Data = localObject;
                }
                else
                    response = Util.<T> illegalArgumentResponseT("Trying to add an object to collection that was not registered");
                return response;
            }
            response = mScbe.removeFromCollection(colRemoveFrom, localObject);
            
            T remoteObject = response.Data;
            if (response.Status == Completed && remoteObject != null) {
                if (scope.isLocalOperation() && localObject.localId > 0) {
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    // Marks the removal as sent to the server, using the collection's formatted
                    // local id, before the row is rewritten.
                    mDb.updateLocalCollectionRemovedId(localObject, LocalStorageBackend.formatId(colRemoveFrom.localId));
                    response = mDb.update(localObject);
                }
                else {
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    response.Data = localObject;
                }
            }
        }
        
        return response;
        
    }

    /**
     * Reads local storage only; there is no remote variant.
     */
    public <T extends ScbeObject> List<T> retrieveCollectionMembers(Class<T> theClass, collection coll) {
        return mDb.retrieveCollectionMembers(theClass, coll);
    }

    /**
     * Lists the locally known collections that contain the object.
     */
    public <T extends ScbeObject> List<collection> retrieveCollections(T obj) {
        return mDb.retrieveCollections(obj);
    }

    /**
     * Counts local rows only; synchronize uses this with FilterOptions.None to decide whether the
     * cache is empty.
     */
    public <T extends ScbeObject> int count(Class<T> theClass, FilterOptions options) {
        return mDb.count(theClass, options);
    }
     
    /**
     * Thin wrapper around the local backend; synchronize calls the backend directly.
     */
    protected  <T extends ScbeObject> void syncServerCollectionInfoToDevice(Class<T> theClass) {
        mDb.syncServerCollectionInfoToDevice(theClass);          
    }
    
    private  <T extends ScbeObject> void localFavCollChangestoScbeServer(Class<T> theClass) {
        // For each favorite with local collection changes, send the added and removed
        // collection memberships to the server and clear the local change marks.
        List<T> favorites = mDb.retrieveLocalFavsWithCollectionChanges(theClass);
        // Both change lists are read before any server call. With RemoteScope, addToCollection and
        // removeFromCollection leave local storage alone, so the added or removed mark is updated
        // here only after a success, and failed changes keep their marks.
        for (T favorite : favorites) {
            List<collection> collectionsToBeAddedTo = mDb.retrieveCollectionsChangesForFavorite(favorite, true);
            List<collection> collectionsToBeRemovedFrom = mDb.retrieveCollectionsChangesForFavorite(favorite, false);
            
            for (collection col : collectionsToBeAddedTo) {
                ScbeResponseT<T> resp = addToCollection(col, favorite, OperationScope.RemoteScope);
                if (resp.Status == Completed)
                    mDb.updateLocalCollectionAddedId(resp.Data, LocalStorageBackend.formatId(col.localId));
            }
            for (collection col : collectionsToBeRemovedFrom) {
                ScbeResponseT<T> resp = removeFromCollection(col, favorite, OperationScope.RemoteScope);
                if (resp.Status == Completed)
                    mDb.updateLocalCollectionRemovedId(resp.Data, LocalStorageBackend.formatId(col.localId));
            } 
        }
    }

    /**
     * Counts local rows still flagged for sending, which are the rows phase two of synchronize
     * would push.
     */
    public <T extends ScbeObject> int countLocallyModified(Class<T> theClass) {
        return mDb.countLocallyModified(theClass);
    }
    
    /**
     * Counts the remote objects, either all or since the last sync.
     * Note that it's not calculated at the same time as the count of
     * local objects, so they might differ.
     *
     * @return the total reported by the server, or 0 on failure
     */
    public <T extends ScbeObject> int countRemoteObjects(Class<T> theClass, CountAllOrSinceLastSync allOrSince, FilterOptions filter) {
        ScbeListResponse<T> respListSince;
        int remCount = 0;
        
        // Invalid classes and a missing user id both give 0, the same value as an empty result on
        // the server.
        if (theClass == null || theClass.getSuperclass() != ScbeObject.class)
            return remCount;
        
        if (mUserId == null || mUserId.length() == 0)
            return remCount;

        long lastSyncTime = 0;
        // All keeps the start time at 0; SinceLastSync uses the same stored time that synchronize
        // starts from.
        if (allOrSince == CountAllOrSinceLastSync.SinceLastSync)
            lastSyncTime = mDb.retrieveLastSyncTime(theClass).longValue();

        // Request a single item page; only the total is needed
        int saveReqPageSize = mScbe.RequestPageSize;
        // The page size is lowered to 1 because only the server's Total is read, then restored
        // below once the call returns.
        mScbe.RequestPageSize = 1;
        respListSince = mScbe.retrieveAllSince(theClass, filter, lastSyncTime);

        if (respListSince.Status == Completed) {
            // Total is the server-reported count, not the size of the one-item page.
            remCount = respListSince.Total;
        }
        mScbe.RequestPageSize = saveReqPageSize;

        return remCount;
    }

    /*********************************************************************
     * Operations related to parent - child
     */

    public <C extends ScbeObject, P extends ScbeObject> ScbeListResponse<C> retrieveChildren(Class<C> childType, Class<P> parentType, String scbeIdOfParent, OperationScope scope) {
        // Retrieves children of a parent; both types must be direct ScbeObject subclasses and the
        // child type must be a child datamodel.
        ScbeListResponse<C> response = null;

        if (childType == null || childType.getSuperclass() != ScbeObject.class) {
            response = Util.<C> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        if (parentType == null || parentType.getSuperclass() != ScbeObject.class) {
            response = Util.<C> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        // Null and empty parent ids both give illegal-argument responses, only the message
        // differs.
        if (scbeIdOfParent == null || scbeIdOfParent.isEmpty()) {
            if (scbeIdOfParent == null)
                response = Util.<C> illegalArgumentListResponse("Attempting to query for null parentId");
            else
                if (scbeIdOfParent.isEmpty())
                    response = Util.<C> illegalArgumentListResponse("Attempting to query for empty parentId");
            return response;
        }
        
        if (!ScbeObject.isAChild(childType)) {
            response = Util.<C> illegalArgumentListResponse("Attempting to RetrieveChildren of non-Child type");
            return response;
            
        }
        
        // Set static members to be used when building request params
        parentFilterId = scbeIdOfParent;
        // The parent id and simple type name are placed in the static filter fields read while
        // building the request, then retrieveAll runs with ChildOfParent, which skips the
        // synchronizable check for child types.
        parentFilterType = parentType.getSimpleName();
        response = retrieveAll(childType, FilterOptions.ChildOfParent, scope);
        return response;
    }

    /*********************************************************************
     * Operations related to AccessKey & sharing
     */

    public <T extends ScbeObject> ScbeResponseT<T> retrieveUsingAccessKey(Class<T> parentType,
            String accessKeyId, OperationScope scope) {
        // Fetches the object an access key points to; the key id itself is the lookup value in
        // both scopes.
        ScbeResponseT<T> response = null;

        if (parentType == null || parentType.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentResponseT("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        if (accessKeyId == null || accessKeyId.length() == 0) {
            if (accessKeyId == null)
                response = Util.<T> illegalArgumentResponseT("Attempting to query for null accessKeyId");
            else
                if (accessKeyId.isEmpty())
                    response = Util.<T> illegalArgumentResponseT("Attempting to query for empty accessKeyId");
            return response;
        }

        // Locally the accessKey record is looked up regardless of creator. Local storage is then
        // switched to the key's creator, because shared objects are stored under their creator's
        // id, and the login user is restored right after the read.
        if (scope.isLocalOperation()) {
            
            ScbeResponseT<accessKey> responseAK = mDb.retrieveById(accessKey.class, accessKeyId, FilterOptions.IgnoreCreatorId);
            if (responseAK.Status == Completed) {
                mDb.backupLoginUserId();
                mDb.setUserId(responseAK.Data.creatorId);
                response = mDb.retrieveById(parentType, responseAK.Data.parent.id);                
                mDb.restoreLoginUserId();
            }
            else {
                // A failed key lookup is wrapped into a response of the requested type.
                response = new ScbeResponseT<T>(responseAK);
            }
        }

        if (scope.isRemoteOperation()) {
            
            FilterOptions filter = FilterOptions.UseAccessKey;
            // Remotely the access key id is sent with the UseAccessKey filter, and the server
            // returns the parent object.
            response = mScbe.retrieveById(parentType, accessKeyId, filter);
            
            // In mixed scope the result is stored under its creator's user id. A new object also
            // gets an accessKey record pointing to it, which the local branch above and
            // retrieveShared later rely on. The login user is restored at the end.
            if (scope.isLocalOperation() && response.Status == Completed) {
                T remoteObject = response.Data;
                mDb.backupLoginUserId();
                mDb.setUserId(remoteObject.creatorId);
                ScbeResponseT<T> respLoc = mDb.retrieveById(parentType, remoteObject.id);
                T localObject = respLoc.Data;
                if (localObject == null) {
                    // We store the accessKey separately
                    accessKey ak = new accessKey();
                    ak.id = accessKeyId;
                    ak.parent = new Parent();
                    ak.parent.id = remoteObject.id;
                    ak.parent.type = parentType.getSimpleName();
                    ak.creatorId = remoteObject.creatorId;
                    // The result of storing the key is not checked; the response reflects only the
                    // object's registration.
                    mDb.register(ak);
                    
                    // Need to register remote object locally
                    response = mDb.register(remoteObject);
                }
                else {
                    syncLocalObjectFromRemoteObject(localObject, remoteObject);
                    localObject.locallyModified = false;
                    response = mDb.update(localObject);
                }
                mDb.restoreLoginUserId();
            }
        }

        return response;
    }

    /**
     * Retrieves the members of the collection shared with the given access key.
     */    
    @SuppressWarnings("unchecked")
    public <T extends ScbeObject> ScbeListResponse<T> retrieveCollectionMembersUsingAccessKey(Class<T> collMemtype,
            String accessKeyId, OperationScope scope) {
        // Members of a collection shared through an access key. The member type must be a direct
        // ScbeObject subclass.
        ScbeListResponse<T> response = null;

        if (collMemtype == null || collMemtype.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }

        if (accessKeyId == null || accessKeyId.length() == 0) {
            if (accessKeyId == null)
                response = Util.<T> illegalArgumentListResponse("Attempting to query for null accessKeyId");
            else
                if (accessKeyId.isEmpty())
                    response = Util.<T> illegalArgumentListResponse("Attempting to query for empty accessKeyId");
            return response;
        }

        // The local path finds the collection through retrieveUsingAccessKey in LocalScope and
        // then reads its members from local storage.
        if (scope.isLocalOperation()) {
            // First retrieve collection
            ScbeResponseT<collection> responseCollection = retrieveUsingAccessKey(collection.class, accessKeyId, OperationScope.LocalScope);
            
            // Create list response now
            response = new ScbeListResponse<T>();
            
            if (responseCollection.Status == Completed) {
                // Then retrieve the members in collection
                response.Data = retrieveCollectionMembers(collMemtype, responseCollection.Data);
                response.Status = Completed;
            }
            else
                response = new ScbeListResponse<T>(responseCollection);

        }

        if (scope.isRemoteOperation()) {
            
            FilterOptions filter = FilterOptions.UseAccessKey;
            // Static parameter used when building the access key request
            accessKeyFilterId = accessKeyId;
            // The remote path asks for all members through the key, using the static
            // accessKeyFilterId set just before.
            response = mScbe.retrieveAll(collMemtype, filter);
            
            // An empty member list is answered by checking that the key's collection exists on the
            // server. If it does not, that error is returned; if it does, the empty list is
            // returned. Either way the local merge below is skipped.
            if (response.Status == Completed && (response.Data == null || response.Data.size() == 0)) {
                ScbeResponseT<collection> responseEmptyCollection = retrieveUsingAccessKey(collection.class, accessKeyId, OperationScope.RemoteScope);

                if (responseEmptyCollection.Status != Completed) {
                    response = new ScbeListResponse<T>(responseEmptyCollection);
                    return response;
                }
                // Collection was found for access Key, but it has no members so don't do the rest
                return response;
            }
                        
            if (scope.isLocalOperation() && response.Status == Completed) {
                List<T> localObjects = new ArrayList<T>();
                // AutomaticScope fetches the collection from the server and also stores it
                // locally, providing both the local collection row and its creatorId.
                ScbeResponseT<collection> responseCollection = retrieveUsingAccessKey(collection.class, accessKeyId, OperationScope.AutomaticScope);
                
                if (responseCollection.Status == Completed) {
                    // Members are stored under the collection creator's user id, as with
                    // retrieveUsingAccessKey; the login user is restored once the loop ends.
                    mDb.backupLoginUserId();
                    mDb.setUserId(responseCollection.Data.creatorId);
                    List<T> remoteObjects = response.Data;
                    // Same three-way merge as retrieveAll, by server id, then by clientId, else
                    // register, with the local collection membership also recorded for each newly
                    // registered member.
                    for (T remoteObject : remoteObjects) {
                        ScbeResponseT<T> localResp = mDb.retrieveById((Class<T>) remoteObject.getClass(), remoteObject.id);
                        T localObject = localResp.Data;
                        if (localObject == null) {
                            // Need to check, if we registered object locally but were interrupted, before the update to get the _id
                            T interruptedObject = (T) mDb.localScbeObject(remoteObject.getClass(), remoteObject.clientId).Data;
                            if (interruptedObject == null) {
                                // Need to register remote object locally
                                ScbeResponseT<T> locRegResp = mDb.register(remoteObject);
                                if (locRegResp.Status == Completed) {
                                    localObjects.add(locRegResp.Data);
                                    
                                    // Then add the local collection membership
                                    mDb.addToCollection(responseCollection.Data, locRegResp.Data);
                                }
                            }
                            else {
                                // We found a locally registered but not updated interrupted object                            
                                syncLocalObjectFromRemoteObject(interruptedObject, remoteObject);
                                
                                // First need to set the local collection id before updating
                                mDb.updateLocalCollectionId(interruptedObject);
                                // The result of this update is not checked, and the object is
                                // added to the list regardless.
                                mDb.update(interruptedObject);
                                localObjects.add(interruptedObject);
                            }
                        }
                        else {
                            syncLocalObjectFromRemoteObject(localObject, remoteObject);
                            localObject.locallyModified = false;
                            // First need to set the local collection id before updating
                            mDb.updateLocalCollectionId(localObject);
                            ScbeResponseT<T> locUpdResp = mDb.update(localObject);
                            if (locUpdResp.Status == Completed)
                                localObjects.add(localObject);
                        }
                    }
                    // The returned list holds the locally stored instances, and members whose
                    // local write failed are left out.
                    response.Data = localObjects;
                    mDb.restoreLoginUserId();
                }
            }
            
        }
        
        return response;
    }

    // Retrieves locally stored objects of the given type that other users shared via access keys
    public <T extends ScbeObject> ScbeListResponse<T> retrieveShared(Class<T> type) {
        // Local-only listing of objects shared by others; accessKey records not created by the
        // current user are the starting point.
        ScbeListResponse<T> response = null;

        if (type == null || type.getSuperclass() != ScbeObject.class) {
            response = Util.<T> illegalArgumentListResponse("Attempting to use class that's not extending ScbeObject class");
            return response;
        }
        
        ScbeListResponse<accessKey> responseAk = mDb.retrieveAll(accessKey.class, FilterOptions.ExcludeCreatorId);
        
        // When accessKey itself is requested, the key list is returned as is.
        if (type == accessKey.class)
            response = (ScbeListResponse<T>) responseAk;
        else {
            // If no AccessKeys, no need to query further
            if (responseAk.Status != Completed || responseAk.Data == null || responseAk.Data.size() == 0) {
                response = new ScbeListResponse<T>(responseAk);
                return response;
            }
                
            List<T> filteredLocalObjects = new ArrayList<T>();
            Iterator<accessKey> i = responseAk.Data.iterator();
            ScbeResponseT<T> responseForOne;
            mDb.backupLoginUserId();
            while (i.hasNext()) {
                accessKey ak = i.next();
                Parent p = ak.getParent();
                // Keys pointing to other types are skipped by comparing simple names; for example,
                // with type favoritePlace a key whose parent type is "collection" is ignored.
                if (p == null || p.type == null || !p.type.equals(type.getSimpleName()))
                    continue;
                // Each shared object is read under its creator's user id; the login user is backed
                // up once before the loop and restored once after it.
                mDb.setUserId(ak.creatorId);
                responseForOne = mDb.retrieveById(type, p.id);
                // Keys whose object is missing locally are skipped silently, so the result is
                // Completed even when some lookups fail.
                if (responseForOne.Status == Completed) {
                    filteredLocalObjects.add(responseForOne.Data);
                }
            }
            mDb.restoreLoginUserId();
            response = new ScbeListResponse<T>();
            response.Status = Completed;
            response.Data = filteredLocalObjects; 
        }
        return response;
    }

    /**
     * The subscriber id is built from user and channel; for example, userId "u1" and channelName
     * "news" give "u1__news". The subscriber is first cached locally under that id.
     */
    public ScbeResponseT<notificationSubscriber> subscribeToNotifications(notificationSubscriber nso) {
        ScbeResponseT<notificationSubscriber> respNSO = null;
        nso.id = nso.userId + "__" + nso.channelName;
        saveNSOInCache(nso);
        
        // Send userId and channelName as null on the remote update
        String chName = nso.channelName;
        // The remote update is sent with userId and channelName set to null; the channel is kept
        // in chName for the fallback.
        nso.userId = null;
        nso.channelName = null;
        respNSO = update(nso, OperationScope.RemoteScope);
        
        // When the update fails, the subscriber is registered instead, with its id cleared, userId
        // taken from the client's mUserId rather than the caller's value, and the channel
        // restored.
        if (respNSO.Status != Completed) {
            nso.id = null;
            nso.userId = mUserId; 
            nso.channelName = chName;
            respNSO = register(nso, OperationScope.RemoteScope);
        }
        return respNSO;
    }

    /**
     * Delegates to local storage only; the web service backend is not called.
     */
    public void cleanUp() {
        mDb.cleanUp();
    }
    
    // Specify here fields to be skipped copying from remote to local object
    private final List<String> propertySyncBlacklist = Arrays.asList("localId", "locallyModified", "localCollectionId", "localCollectionIdAdded", "localCollectionIdRemoved"); 

    /**
     * Copies remote values into the local object for every public field, inherited ones included,
     * that exists under the same name and exact type on the remote class. The blacklist keeps
     * local bookkeeping such as localId and locallyModified intact. Null values are copied too, so
     * a null on the server clears the local field. Any reflection failure is printed and only that
     * field is skipped.
     */
    private <T extends ScbeObject> void syncLocalObjectFromRemoteObject(T localObject,
            T remoteObject) {
        // Only public fields are copied
        if (localObject == null || remoteObject == null)
            return;

        Class<? extends Object> fromClass = remoteObject.getClass();
        Field[] fromFields = fromClass.getFields();
        
        Class<? extends Object> toClass = localObject.getClass();
        Field[] toFields = toClass.getFields();

        if (fromFields == null || toFields == null)
            return;
        
        for (Field toField: toFields) {
            try {
                Field fromField = fromClass.getField(toField.getName());
                // Blacklisted names are skipped before any value is read, so local ids and change
                // marks are never replaced by server values.
                if (propertySyncBlacklist.contains(fromField.getName()))
                    continue;
                // Types must match exactly; for example, an int field on one class and an Integer
                // field on the other are not copied.
                if (fromField.getType().equals(toField.getType())) {
                    Object fieldValue = fromField.get(remoteObject);
                    toField.set(localObject, fieldValue);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the new sync time only when it is positive, so a zero or negative server timestamp
     * leaves the stored time unchanged.
     */
    private <T extends ScbeObject> void updateLastSyncTime(BigInteger lastSyncTime, Class<T> theClass) {
        if (lastSyncTime.longValue() > 0)
            mDb.updateLastSyncTime(lastSyncTime, theClass);
        
        // With favoritePlace need also to update favoritesUser against the remote server
        if (theClass.getSimpleName().equals(favoritePlace.class.getSimpleName())) {
            // For favoritePlace, a favoritesUser record keyed by the client's user id carries the
            // same time to the server. It is updated remotely first, and registered when the
            // update fails. This runs even when the time was not stored locally.
            favoritesUser favUser = new favoritesUser();
            favUser.lastSyncTime = lastSyncTime.longValue();
            favUser.id = mUserId;
            ScbeResponseT<favoritesUser> respUpdFavUser = update(favUser, OperationScope.RemoteScope);
            if (respUpdFavUser.Status != Completed) {
                register(favUser, OperationScope.RemoteScope);
            }
        }
    }
    
    /**
     * Looks up the subscriber locally by its composite id. When found, the stored localId and
     * clientId are copied into the object, so the local update targets the existing row instead of
     * creating another; otherwise the subscriber is registered locally.
     */
    private void saveNSOInCache (notificationSubscriber nso) {
        ScbeResponseT<notificationSubscriber> getNSOResp = retrieveById(notificationSubscriber.class, nso.id, OperationScope.LocalScope);
        if (getNSOResp.Status == Completed) {
            nso.localId = getNSOResp.Data.localId;
            nso.clientId = getNSOResp.Data.clientId;
            update(nso, OperationScope.LocalScope);
        }
        else
            register(nso, OperationScope.LocalScope);
    }
}
