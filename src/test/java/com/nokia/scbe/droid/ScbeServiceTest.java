/*
 * Exercises ScbeService's local storage operations under Robolectric. Each test creates the
 * service, binds it to reach the instance and sets user "me" before any operation runs. Most
 * service calls return a FutureTask, and the test blocks on get() before checking whether Status
 * is Completed or Error. The localStore helper reads the backend behind the client by reflection
 * so tests can inspect its database, user id and id formatting. Tests call
 * LocalStorageBackend.clearBusinessObjectInCache between a write and a reread.
 */
package com.nokia.scbe.droid;

import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Completed;
import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.nokia.scbe.droid.ScbeClient.FilterOptions;
import com.nokia.scbe.droid.ScbeClient.OperationScope;
import com.nokia.scbe.droid.backends.LocalStorageBackend;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.accessKey;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.datamodel.favoritePlace;
import com.nokia.scbe.droid.datamodel.group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The local operations, through ScbeService as an app reaches it: built by Robolectric and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ScbeServiceTest {
    private ServiceController<ScbeService> controller;
    private ScbeService service;

    @Before
    public void bindService() {
        // create() runs onCreate before binding, in the same order Android uses.
        controller = Robolectric.buildService(ScbeService.class).create();
        // The unchecked cast holds only while onBind returns a LocalBinder. getService() then
        // hands back the created instance itself, not a copy.
        service = ((LocalBinder<ScbeService>) controller.get().onBind(new Intent())).getService();
        // Set before every test. retrieveSharedListsWhatOtherUsersShared checks that this value
        // reaches the backend.
        service.setUserId("me");
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Reads ScbeClient's private mDb field by reflection. It throws NoSuchFieldException if the
     * field is renamed, and ClassCastException if the client holds some other backend.
     */
    static LocalStorageBackend localStore(ScbeService service) throws Exception {
        Field db = ScbeClient.class.getDeclaredField("mDb");
        db.setAccessible(true);
        return (LocalStorageBackend) db.get(service.getScbeClient());
    }

    /**
     * Sets only the name and leaves id null, so the place counts as local-only until a test
     * assigns a server id.
     */
    static favoritePlace place(String name) {
        favoritePlace place = new favoritePlace();
        place.name = name;
        return place;
    }

    /**
     * Registers with no listener and blocks until done. It fails the test unless Status is
     * Completed, and returns Data, which carries the assigned localId.
     */
    private <T extends ScbeObject> T registered(T object) throws Exception {
        ScbeResponseT<T> response = service.register(object, null).get();
        assertEquals(Completed, response.Status);
        return response.Data;
    }

    @Test
    public void bindingGivesTheServiceAndDestroyingClosesTheStore() throws Exception {
        assertEquals(service, controller.get());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The listener blocks the worker until release opens, so the second register cannot start
        // and stays queued.
        service.register(place("Cafe"), new ScbeService.ResponseTListener() {
            @Override
            public <T extends ScbeObject> void onResponse(ScbeResponseT<T> response) {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        FutureTask<ScbeResponseT<favoritePlace>> queued = service.register(place("Queued"), null);
        // Waits until the first register has reached its listener, so the database is open and
        // "Queued" is still pending when destroy runs.
        started.await();
        SQLiteDatabase db = localStore(service).getDb().getWritableDatabase();
        assertTrue(db.isOpen());
        // Destroy runs while the worker is still held, and the release comes only afterwards. This
        // is what lets the test see the pending task get cancelled.
        controller.destroy();
        release.countDown();
        assertFalse(db.isOpen());
        assertTrue(queued.isCancelled());
        // A fresh controller gives @After a live service to destroy, rather than destroying this
        // one a second time.
        controller = Robolectric.buildService(ScbeService.class).create();
    }

    @Test
    public void registerStoresLocallyAndRejectsARegisteredObject() throws Exception {
        favoritePlace place = registered(place("Cafe"));
        // Local registration fills localId and marks the object locallyModified, but no server id
        // is set.
        assertTrue(place.localId > 0);
        assertTrue(place.locallyModified);
        assertNull(place.id);
        // The same object now has a localId, and registering it again fails. The count of 1 below
        // shows the failed attempt stored nothing.
        assertEquals(Error, service.register(place, null).get().Status);
        assertEquals(1, service.getScbeClient().count(favoritePlace.class, FilterOptions.None));
        assertEquals(1, service.getScbeClient().countLocallyModified(favoritePlace.class));
    }

    @Test
    public void registerListTakesRootTypesOnly() throws Exception {
        List<collection> collections = Arrays.asList(new collection(), new collection());
        ScbeMultiCreateResponse<collection> response = service.register(collections, null).get();
        assertEquals(Completed, response.Status);
        assertEquals(2, response.Data.size());
        assertTrue(response.Data.get(1).localId > 0);

        // A list of accessKey objects, which are not a root type, makes the whole list register
        // fail.
        List<accessKey> keys = Arrays.asList(new accessKey("c1", "collection"));
        assertEquals(Error, service.register(keys, null).get().Status);
    }

    @Test
    public void aClientWithoutTheServiceCountsFromTwoThreadsAtOnce() throws Exception {
        // Builds a client with no service around it, so the two threads call count on it directly
        // and at the same time.
        final ScbeClient client = new ScbeClient(RuntimeEnvironment.getApplication(), ScbeClient.ScbeEnvironment.ExternalTestingEnvironment);
        client.setUserId("me");
        client.register(place("Here"), OperationScope.LocalScope);
        // Keeps the smallest of 300 counts. A single read that saw 0 would lower the result, and a
        // thrown exception would surface from Future.get().
        Callable<Integer> counting = () -> {
            int fewest = Integer.MAX_VALUE;
            for (int i = 0; i < 300; i++) {
                fewest = Math.min(fewest, client.count(favoritePlace.class, FilterOptions.None));
            }
            return fewest;
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // invokeAll waits for both tasks to finish, so each get() returns at once.
        for (Future<Integer> fewest : threads.invokeAll(Arrays.asList(counting, counting))) {
            assertEquals(1, (int) fewest.get());
        }
        threads.shutdown();
    }

    @Test
    public void retrieveByIdFindsTheServerIdAndAnswersMistakes() throws Exception {
        favoritePlace place = place("Museum");
        // A server id set before registering is what retrieveById looks up below.
        place.id = "server-1";
        registered(place);
        LocalStorageBackend.clearBusinessObjectInCache();

        ScbeResponseT<favoritePlace> found = service.retrieveById(favoritePlace.class, "server-1", null).get();
        assertEquals(Completed, found.Status);
        assertEquals("Museum", found.Data.name);

        // A null id and an empty id are reported through ErrorException in the response, not
        // thrown from get().
        assertTrue(service.retrieveById(favoritePlace.class, null, null).get().ErrorException instanceof NullPointerException);
        assertTrue(service.retrieveById(favoritePlace.class, "", null).get().ErrorException instanceof IllegalArgumentException);
        assertEquals(Error, service.retrieveById(favoritePlace.class, "unknown", null).get().Status);
        // A raw cast passes String.class as if it were an ScbeObject type, to check that the
        // service answers with Error.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Class<favoritePlace> notScbe = (Class) String.class;
        assertEquals(Error, service.retrieveById(notScbe, "server-1", null).get().Status);
    }

    @Test
    public void updateIsStored() throws Exception {
        favoritePlace place = registered(place("Old"));
        place.name = "New";
        assertEquals(Completed, service.update(place, null).get().Status);
        LocalStorageBackend.clearBusinessObjectInCache();
        // localScbeObject is synchronous and returns the response directly, looked up by localId.
        assertEquals("New", service.localScbeObject(favoritePlace.class, place.localId).Data.name);
        // A collection that was never registered has no stored row, so updating it fails.
        assertEquals(Error, service.update(new collection(), null).get().Status);
    }

    @Test
    public void deleteIsSoftForRegisteredOnServerAndHardOtherwise() throws Exception {
        favoritePlace onServer = place("Kept");
        // Holding a server id makes delete keep the row and only set deleted. The local-only place
        // is removed outright.
        onServer.id = "server-2";
        registered(onServer);
        favoritePlace localOnly = registered(place("Gone"));

        assertEquals(Completed, service.delete(onServer, null).get().Status);
        assertEquals(Completed, service.delete(localOnly, null).get().Status);

        LocalStorageBackend.clearBusinessObjectInCache();
        assertTrue(service.localScbeObject(favoritePlace.class, onServer.localId).Data.deleted);
        assertEquals(Error, service.localScbeObject(favoritePlace.class, localOnly.localId).Status);
        // Deleting the removed place a second time fails, because its row is gone.
        assertEquals(Error, service.delete(localOnly, null).get().Status);
    }

    @Test
    public void retrieveAllFiltersDeletedAndNeedsASynchronizableType() throws Exception {
        registered(place("Open"));
        favoritePlace deleted = place("Closed");
        deleted.deleted = true;
        registered(deleted);

        assertEquals(2, service.retrieveAll(favoritePlace.class, FilterOptions.None, null).get().Data.size());
        // FilterOptions.Deleted drops the deleted rows. Of the two places only "Open" is left, and
        // count applies the same filter.
        ScbeListResponse<favoritePlace> notDeleted = service.retrieveAll(favoritePlace.class, FilterOptions.Deleted, null).get();
        assertEquals(1, notDeleted.Data.size());
        assertEquals("Open", notDeleted.Data.get(0).name);
        assertEquals(1, service.getScbeClient().count(favoritePlace.class, FilterOptions.Deleted));
        // group is rejected by retrieveAll, so only some ScbeObject types can be listed this way.
        assertEquals(Error, service.retrieveAll(group.class, FilterOptions.None, null).get().Status);
    }

    @Test
    public void collectionMembershipIsAddedListedAndRemoved() throws Exception {
        collection coll = registered(new collection());
        favoritePlace place = registered(place("Member"));

        assertEquals(Completed, service.addToCollection(coll, place, null).get().Status);
        // Adding the same member twice fails, and so does adding a collection to itself.
        assertEquals(Error, service.addToCollection(coll, place, null).get().Status);
        assertEquals(1, service.retrieveCollectionMembers(favoritePlace.class, coll).size());
        // Membership is looked up both ways: the members of a collection, and the collections
        // holding a place.
        assertEquals(coll.localId, service.retrieveCollections(place).get(0).localId);
        assertEquals(Error, service.addToCollection(coll, coll, null).get().Status);

        assertEquals(Completed, service.removeFromCollection(coll, place, null).get().Status);
        assertTrue(service.retrieveCollectionMembers(favoritePlace.class, coll).isEmpty());
        assertTrue(service.retrieveCollections(place).isEmpty());
    }

    @Test
    public void localScbeObjectFindsTheLocalId() throws Exception {
        favoritePlace place = registered(place("Here"));
        LocalStorageBackend.clearBusinessObjectInCache();
        assertEquals("Here", service.localScbeObject(favoritePlace.class, place.localId).Data.name);
        assertEquals(Error, service.localScbeObject(favoritePlace.class, 0).Status);
    }

    @Test
    public void retrieveSharedListsWhatOtherUsersShared() throws Exception {
        ScbeClient client = service.getScbeClient();
        collection shared = new collection();
        shared.id = "shared-1";
        shared.creatorId = "other";
        shared.name = "Theirs";
        // Registers directly on the client with LocalScope, bypassing the service. Both the
        // collection and the key that points at it carry creator "other".
        client.register(shared, OperationScope.LocalScope);
        accessKey key = new accessKey("shared-1", "collection");
        key.id = "key-1";
        key.creatorId = "other";
        client.register(key, OperationScope.LocalScope);

        List<collection> sharedWithMe = service.retrieveShared(collection.class, null).get().Data;
        assertEquals(1, sharedWithMe.size());
        assertEquals("Theirs", sharedWithMe.get(0).name);
        assertEquals("me", localStore(service).getUserId());
    }

    @Test
    public void operationScopesAreBitFlags() {
        assertTrue(OperationScope.LocalScope.isLocalOperation());
        assertFalse(OperationScope.LocalScope.isRemoteOperation());
        assertFalse(OperationScope.RemoteScope.isLocalOperation());
        assertTrue(OperationScope.RemoteScope.isRemoteOperation());
        // AutomaticScope reports both local and remote, so it combines the flags of the other two
        // scopes.
        assertTrue(OperationScope.AutomaticScope.isLocalOperation());
        assertTrue(OperationScope.AutomaticScope.isRemoteOperation());
    }

    @Test
    public void formatIdTokensMatchWholeIds() {
        // Each id is wrapped in quotes and followed by a space, so 12 becomes "12" plus a trailing
        // space. The token for 2, "2" with a space, is therefore not a substring of the token for
        // 12.
        assertEquals("\"12\" ", LocalStorageBackend.formatId(12));
        assertFalse(LocalStorageBackend.formatId(12).contains(LocalStorageBackend.formatId(2)));
    }

    @Test
    public void updateLocalCollectionIdMapsServerIdsLessRemovalsPlusAdditions() throws Exception {
        ScbeClient client = service.getScbeClient();
        collection[] colls = new collection[3];
        for (int i = 0; i < colls.length; i++) {
            colls[i] = new collection();
            colls[i].id = "coll-" + i;
            client.register(colls[i], OperationScope.LocalScope);
        }
        favoritePlace member = place("Member");
        // Server ids coll-0 and coll-1 map to local ids, while the unknown id is dropped. Removing
        // colls[1] and adding colls[2] should leave the tokens for coll-0 then coll-2.
        member.collectionId = Arrays.asList("coll-0", "coll-1", "no-such-collection");
        member.localCollectionIdRemoved = LocalStorageBackend.formatId(colls[1].localId);
        member.localCollectionIdAdded = LocalStorageBackend.formatId(colls[2].localId);

        LocalStorageBackend store = localStore(service);
        assertTrue(store.updateLocalCollectionId(member));
        assertEquals(LocalStorageBackend.formatId(colls[0].localId) + LocalStorageBackend.formatId(colls[2].localId),
                member.localCollectionId);
        // A second identical call returns false.
        assertFalse(store.updateLocalCollectionId(member));
    }
}
