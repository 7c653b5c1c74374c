/*
 * Bound Android service that puts a shared ScbeClient behind one object. onBind hands the binding
 * component this instance. The getters and setters forward configuration straight to the client,
 * and three lookups call the client on the caller's own thread. Every other operation is wrapped
 * in a FutureTask and queued on one worker thread, so queued operations run one at a time in
 * submission order against the same client. Each task calls the client with a fixed
 * OperationScope, passes the result to an optional listener on the worker thread, then returns the
 * same result through the future. onDestroy stops the worker before the client is cleaned up.
 */
package com.nokia.scbe.droid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.accessKey;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.datamodel.notificationSubscriber;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ScbeService extends Service {
    private static final String LOG_TAG = ScbeService.class.getSimpleName();
    /**
     * Created with the service instance and kept for the service's lifetime. Every method below
     * reaches the backend only through this one client, so settings written through the setters
     * are shared by all queued operations and all direct calls.
     */
    private final ScbeClient mScbeClient = new ScbeClient(this, true);
    /**
     * One worker thread: each FutureTask queued by the asynchronous methods waits until the
     * previous one has finished. For example, an update queued right after a register runs only
     * once the register call and its listener have returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // Callback interfaces for the asynchronous operations
    public interface ResponseListener {
        /**
         * Called on the executor's worker thread, not on the thread that queued the operation, and
         * before the returned future completes. The argument is whatever the client returned,
         * which may be null.
         */
        public void onResponse(ScbeResponse response);
    }

    public interface ResponseTListener {
        /**
         * T is a method type parameter chosen per call, so one listener instance must accept a
         * response for any ScbeObject type. An implementation cannot narrow T to the type that was
         * queued.
         */
        public <T extends ScbeObject> void onResponse(ScbeResponseT<T> response);
    }

    public interface ResponseListListener {
        /**
         * Same per-call T as ResponseTListener; receives the list responses of retrieveAll,
         * retrieveChildren, retrieveShared and the access-key member lookup.
         */
        public <T extends ScbeObject> void onResponse(ScbeListResponse<T> response);
    }

    public interface ResponseMCListener {
        /**
         * Receives the result of the batch register, with T again chosen per call.
         */
        public <T extends ScbeObject> void onResponse(ScbeMultiCreateResponse<T> response);
    }

    public interface ResponseSyncListener {
        /**
         * Receives the result of synchronize, whose New, Updated and Deleted lists carry the
         * objects.
         */
        public <T extends ScbeObject> void onResponse(ScbeSynchronizeResponse<T> response);
    }

    /**
     * Hands out the shared client itself, so calls made on it run on the caller's thread, outside
     * the worker's ordering.
     */
    public ScbeClient getScbeClient() {
        return mScbeClient;
    }

    /**
     * Empty: both fields are initialised by their declarations when the service object is
     * constructed.
     */
    public ScbeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this same service is built on every bind, so each bound component
        // reaches the one shared client and executor.
        return new LocalBinder<ScbeService>(ScbeService.this);
    }

    /**
     * shutdownNow interrupts the worker and returns the tasks that never started. Each of them is
     * a FutureTask, because every asynchronous method here queues its FutureTask directly with
     * execute, so the cast holds. cancel(false) makes get() on such a future throw
     * CancellationException instead of blocking. Once the executor is shut down, any operation
     * queued later is rejected with RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
        // Stop the worker and cancel what is still queued, so no task runs after cleanUp and
        // nobody waits on a future that would never run.
        for (Runnable queued : mExecutor.shutdownNow()) {
            ((FutureTask<?>) queued).cancel(false);
        }
        // Cleanup comes only after the unstarted tasks have been taken off the queue, so none of
        // them starts against a cleaned-up client.
        if (mScbeClient != null) {
            mScbeClient.cleanUp();
        }
    }

    public ScbeClient.ScbeEnvironment getScbeEnvironment() {
        // ExternalTestingEnvironment is the fallback, replaced by the client's current value when
        // a client is present.
        ScbeClient.ScbeEnvironment retScbeEnv = ScbeClient.ScbeEnvironment.ExternalTestingEnvironment;
        if (mScbeClient != null) {
            retScbeEnv = mScbeClient.getScbeEnvironment();
        }
        return retScbeEnv;
    }

    /**
     * Written straight to the shared client from the caller's thread. It is not queued, so it is
     * not ordered relative to operations still waiting on the worker; the same holds for every
     * setter below.
     */
    public void setScbeEnvironment(ScbeClient.ScbeEnvironment scbeEnvironment) {
        if (mScbeClient != null) {
            mScbeClient.setScbeEnvironment(scbeEnvironment);
        }
    }

    public String getUserId() {
        // Starts as null and takes the client's value, which is returned as is, null included.
        String retUserId = null;
        if (mScbeClient != null) {
            retUserId = mScbeClient.getUserId();
        }
        return retUserId;
    }

    public void setUserId(String userId) {
        if (mScbeClient != null) {
            mScbeClient.setUserId(userId);
        }
    }

    public String getBearerToken() {
        // Same pattern as getUserId: null unless the client supplies a value.
        String retBearerToken = null;
        if (mScbeClient != null) {
            retBearerToken = mScbeClient.getBearerToken();
        }
        return retBearerToken;
    }

    public void setBearerToken(String bearerToken) {
        if (mScbeClient != null) {
            mScbeClient.setBearerToken(bearerToken);
        }
    }

    public int getConnectionTimeout() {
        // The 10000 fallback is used only without a client; otherwise the client's own setting is
        // returned.
        int retConnectionTimeout = 10000;
        if (mScbeClient != null) {
            retConnectionTimeout = mScbeClient.getConnectionTimeout();
        }
        return retConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        if (mScbeClient != null) {
            mScbeClient.setConnectionTimeout(connectionTimeout);
        }
    }

    public int getSocketTimeout() {
        // The 20000 fallback is used only without a client; otherwise the client's own setting is
        // returned.
        int retSocketTimeout = 20000;
        if (mScbeClient != null) {
            retSocketTimeout = mScbeClient.getSocketTimeout();
        }
        return retSocketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        if (mScbeClient != null) {
            mScbeClient.setSocketTimeout(socketTimeout);
        }
    }

    /**
     * Despite the deprecation marker, it still forwards to the client unchanged.
     */
    @Deprecated
    public String getUserCountry() {
        String retUserCountry = null;
        if (mScbeClient != null) {
            retUserCountry = mScbeClient.getUserCountry();
        }
        return retUserCountry;
    }

    @Deprecated
    public void setUserCountry(String userCountry) {
        if (mScbeClient != null) {
            mScbeClient.setUserCountry(userCountry);
        }
    }

    /**
     * Synchronous: runs on the caller's thread without queuing, so it can overlap with a task on
     * the worker. The response comes straight from the client, and localId is passed through
     * unchanged.
     */
    public <T extends ScbeObject> ScbeResponseT<T> localScbeObject(final Class<T> type,
                                                                   final int localId) {
        ScbeResponseT<T> retScbeRespT = null;
        if (mScbeClient != null) {
            retScbeRespT = mScbeClient.localScbeObject(type, localId);
        }
        return retScbeRespT;
    }

    /**
     * Synchronous, like localScbeObject: the list of collections holding localObject comes
     * directly from the client on the caller's thread.
     */
    public <T extends ScbeObject> List<collection> retrieveCollections(final T localObject) {
        List<collection> retCollList = null;
        if (mScbeClient != null) {
            retCollList = mScbeClient.retrieveCollections(localObject);
        }
        return retCollList;
    }

    /**
     * Synchronous: returns the client's list of members of coll, typed as T, on the caller's
     * thread.
     */
    public <T extends ScbeObject> List<T> retrieveCollectionMembers(final Class<T> type,
                                                                    final collection coll) {
        List<T> retCollMbrsList = null;
        if (mScbeClient != null) {
            retCollMbrsList = mScbeClient.retrieveCollectionMembers(type, coll);
        }
        return retCollMbrsList;
    }

    /**
     * Queues a registration and returns its future at once; the listener and the future receive
     * the same response object.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> register(final T localObject,
                                                                        final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            // Only an accessKey gets a RemoteScope registration first. Any other
                            // type skips this step and leaves the response null.
                            if (localObject instanceof accessKey) {
                                retScbeRespT = mScbeClient.register(
                                        localObject, ScbeClient.OperationScope.RemoteScope);
                            }
                            // The local registration runs when there was no remote step (null) or
                            // the remote step reached Completed. For an accessKey whose remote
                            // call completes, the local call runs and its response replaces the
                            // remote one. For any other remote status, that remote response is
                            // returned and no local registration happens. For other types, only
                            // the local call runs.
                            if (retScbeRespT == null ||
                                retScbeRespT.Status == ScbeResponseBase.ScbeResponseStatus.Completed) {
                                retScbeRespT = mScbeClient.register(
                                        localObject, ScbeClient.OperationScope.LocalScope);
                            }
                        }
                        // An exception thrown by the listener is logged and dropped, so the future
                        // still completes with the response. An exception from the client call
                        // skips the listener instead and comes out of the future's get() as an
                        // ExecutionException; the same holds in every task below.
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "register::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        // The FutureTask itself is the queued Runnable; onDestroy relies on this when it casts the
        // unstarted tasks back.
        mExecutor.execute(future);
        return future;
    }

    /**
     * Batch variant: the whole list goes to the client in one LocalScope call. Unlike the
     * single-object register, no remote step is taken first, whatever types the list holds.
     */
    public <T extends ScbeObject> FutureTask<ScbeMultiCreateResponse<T>> register(final List<T> localObjects,
                                                                                  final ResponseMCListener listener) {
        FutureTask<ScbeMultiCreateResponse<T>> future = new FutureTask<ScbeMultiCreateResponse<T>>(
                new Callable<ScbeMultiCreateResponse<T>>() {
                    @Override
                    public ScbeMultiCreateResponse<T> call() {
                        ScbeMultiCreateResponse<T> retMCResp = null;
                        if (mScbeClient != null) {
                            retMCResp = mScbeClient.register(localObjects, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retMCResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "register::ResponseMCListener::onResponse", e);
                            }
                        }
                        return retMCResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Looks up one object of the given type by id in LocalScope, passing id through unchanged.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> retrieveById(final Class<T> type,
                                                                            final String id,
                                                                            final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.retrieveById(type, id, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveById::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Sends the object to the client's update in LocalScope; the listener receives the typed
     * response.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> update(final T localObject,
                                                                      final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.update(localObject, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "update::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Deletes a single object in LocalScope; the response is the untyped ScbeResponse, so the
     * listener is a plain ResponseListener.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponse> delete(final T localObject,
                                                                  final ResponseListener listener) {
        FutureTask<ScbeResponse> future = new FutureTask<ScbeResponse>(
                new Callable<ScbeResponse>() {
                    @Override
                    public ScbeResponse call() {
                        ScbeResponse retScbeResp = null;
                        if (mScbeClient != null) {
                            retScbeResp = mScbeClient.delete(localObject, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "delete::ResponseListener::onResponse", e);
                            }
                        }
                        return retScbeResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Works on a whole type rather than one object, and passes AutomaticScope where update and
     * delete pass LocalScope.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponse> deleteUserData(final Class<T> type,
                                                                          final ResponseListener listener) {
        FutureTask<ScbeResponse> future = new FutureTask<ScbeResponse>(
                new Callable<ScbeResponse>() {
                    @Override
                    public ScbeResponse call() {
                        ScbeResponse retScbeResp = null;
                        if (mScbeClient != null) {
                            retScbeResp = mScbeClient.deleteUserData(type, ScbeClient.OperationScope.AutomaticScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "deleteUserData::ResponseListener::onResponse", e);
                            }
                        }
                        return retScbeResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * The filter is passed through unchanged, null included, and the query runs in LocalScope.
     */
    public <T extends ScbeObject> FutureTask<ScbeListResponse<T>> retrieveAll(final Class<T> type,
                                                                              final ScbeClient.FilterOptions filter,
                                                                              final ResponseListListener listener) {
        FutureTask<ScbeListResponse<T>> future = new FutureTask<ScbeListResponse<T>>(
                new Callable<ScbeListResponse<T>>() {
                    @Override
                    public ScbeListResponse<T> call() {
                        ScbeListResponse<T> retScbeListResp = null;
                        if (mScbeClient != null) {
                            retScbeListResp = mScbeClient.retrieveAll(type, filter, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeListResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveAll::ResponseListListener::onResponse", e);
                            }
                        }
                        return retScbeListResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * The client's synchronize takes only the type and no scope. Its response sorts objects into
     * the New, Updated and Deleted lists.
     */
    public <T extends ScbeObject> FutureTask<ScbeSynchronizeResponse<T>> synchronize(final Class<T> type,
                                                                                     final ResponseSyncListener listener) {
        FutureTask<ScbeSynchronizeResponse<T>> future = new FutureTask<ScbeSynchronizeResponse<T>>(
                new Callable<ScbeSynchronizeResponse<T>>() {
                    @Override
                    public ScbeSynchronizeResponse<T> call() {
                        ScbeSynchronizeResponse<T> retSyncResp = null;
                        if (mScbeClient != null) {
                            retSyncResp = mScbeClient.synchronize(type);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retSyncResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "synchronize::ResponseSyncListener::onResponse", e);
                            }
                        }
                        return retSyncResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Adds localObject to colAddTo in LocalScope; the listener gets the typed response for the
     * object.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> addToCollection(final collection colAddTo,
                                                                               final T localObject,
                                                                               final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.addToCollection(colAddTo, localObject, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "addToCollection::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Mirror of addToCollection: removes localObject from colRemoveFrom, also in LocalScope.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> removeFromCollection(final collection colRemoveFrom,
                                                                                    final T localObject,
                                                                                    final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.removeFromCollection(colRemoveFrom, localObject, ScbeClient.OperationScope.LocalScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "removeFromCollection::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * C is the type of the returned children and P the parent type that parentId identifies. The
     * lookup uses AutomaticScope.
     */
    public <C extends ScbeObject, P extends ScbeObject> FutureTask<ScbeListResponse<C>> retrieveChildren(final Class<C> childType,
                                                                                                         final Class<P> parentType,
                                                                                                         final String parentId,
                                                                                                         final ResponseListListener listener) {
        FutureTask<ScbeListResponse<C>> future = new FutureTask<ScbeListResponse<C>>(
                new Callable<ScbeListResponse<C>>() {
                    @Override
                    public ScbeListResponse<C> call() {
                        ScbeListResponse<C> retScbeListResp = null;
                        if (mScbeClient != null) {
                            retScbeListResp = mScbeClient.retrieveChildren(childType, parentType, parentId, ScbeClient.OperationScope.AutomaticScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeListResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveChildren::ResponseListListener::onResponse", e);
                            }
                        }
                        return retScbeListResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Fetches a single object of parentType reached through the access key id, in AutomaticScope.
     */
    public <T extends ScbeObject> FutureTask<ScbeResponseT<T>> retrieveUsingAccessKey(final Class<T> parentType,
                                                                                      final String accessKeyId,
                                                                                      final ResponseTListener listener) {
        FutureTask<ScbeResponseT<T>> future = new FutureTask<ScbeResponseT<T>>(
                new Callable<ScbeResponseT<T>>() {
                    @Override
                    public ScbeResponseT<T> call() {
                        ScbeResponseT<T> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.retrieveUsingAccessKey(parentType, accessKeyId, ScbeClient.OperationScope.AutomaticScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveUsingAccessKey::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Lists objects of collMemtype reached through the access key id, in AutomaticScope.
     */
    public <T extends ScbeObject> FutureTask<ScbeListResponse<T>> retrieveCollectionMembersUsingAccessKey(final Class<T> collMemtype,
                                                                                                          final String accessKeyId,
                                                                                                          final ResponseListListener listener) {
        FutureTask<ScbeListResponse<T>> future = new FutureTask<ScbeListResponse<T>>(
                new Callable<ScbeListResponse<T>>() {
                    @Override
                    public ScbeListResponse<T> call() {
                        ScbeListResponse<T> retScbeListResp = null;
                        if (mScbeClient != null) {
                            retScbeListResp = mScbeClient.retrieveCollectionMembersUsingAccessKey(collMemtype, accessKeyId, ScbeClient.OperationScope.AutomaticScope);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeListResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveCollectionMembersUsingAccessKey::ResponseListListener::onResponse", e);
                            }
                        }
                        return retScbeListResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * The client's retrieveShared takes only the type, with no scope or filter.
     */
    public <T extends ScbeObject> FutureTask<ScbeListResponse<T>> retrieveShared(final Class<T> type,
                                                                                 final ResponseListListener listener) {
        FutureTask<ScbeListResponse<T>> future = new FutureTask<ScbeListResponse<T>>(
                new Callable<ScbeListResponse<T>>() {
                    @Override
                    public ScbeListResponse<T> call() {
                        ScbeListResponse<T> retScbeListResp = null;
                        if (mScbeClient != null) {
                            retScbeListResp = mScbeClient.retrieveShared(type);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeListResp);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "retrieveShared::ResponseListListener::onResponse", e);
                            }
                        }
                        return retScbeListResp;
                    }
                });
        mExecutor.execute(future);
        return future;
    }

    /**
     * Not generic: the type is fixed to notificationSubscriber, yet the listener is still the
     * generic ResponseTListener and receives that response under its per-call T.
     */
    public FutureTask<ScbeResponseT<notificationSubscriber>> subscribeToNotifications(
            final notificationSubscriber nso,
            final ResponseTListener listener) {
        FutureTask<ScbeResponseT<notificationSubscriber>> future = new FutureTask<ScbeResponseT<notificationSubscriber>>(
                new Callable<ScbeResponseT<notificationSubscriber>>() {
                    @Override
                    public ScbeResponseT<notificationSubscriber> call() {
                        ScbeResponseT<notificationSubscriber> retScbeRespT = null;
                        if (mScbeClient != null) {
                            retScbeRespT = mScbeClient.subscribeToNotifications(nso);
                        }
                        if (listener != null) {
                            try {
                                listener.onResponse(retScbeRespT);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "subscribeToNotifications::ResponseTListener::onResponse", e);
                            }
                        }
                        return retScbeRespT;
                    }
                });
        mExecutor.execute(future);
        return future;
    }
}
