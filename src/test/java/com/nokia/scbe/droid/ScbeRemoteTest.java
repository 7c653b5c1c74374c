/*
 * Exercises the server-facing operations end to end against StandInServer, which is started once
 * for the whole class. Each test builds and creates a fresh ScbeService with Robolectric, takes it
 * from its LocalBinder, and gives it a new random user id and a bearer token, so tests share one
 * server but not their data. Checks go through the service's future-returning methods, through its
 * ScbeClient with an explicit OperationScope, and through direct server reads, so a test can
 * compare the local store with the server copy.
 */
package com.nokia.scbe.droid;

import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Completed;
import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.Error;
import static com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus.TimedOut;
import static com.nokia.scbe.droid.ScbeServiceTest.localStore;
import static com.nokia.scbe.droid.ScbeServiceTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nokia.scbe.droid.ScbeClient.CountAllOrSinceLastSync;
import com.nokia.scbe.droid.ScbeClient.FilterOptions;
import com.nokia.scbe.droid.ScbeClient.OperationScope;
import com.nokia.scbe.droid.ScbeClient.ScbeEnvironment;
import com.nokia.scbe.droid.backends.LocalStorageBackend;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.accessKey;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.datamodel.favoritePlace;
import com.nokia.scbe.droid.datamodel.favoritesUser;
import com.nokia.scbe.droid.datamodel.notificationSubscriber;
import com.nokia.scbe.droid.datamodel.participation;
import com.nokia.scbe.droid.datamodel.recentPlace;
import com.nokia.scbe.droid.datamodel.socialUser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The remote operations, through the bound ScbeService (or its ScbeClient) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScbeRemoteTest {
    private ServiceController<ScbeService> controller;
    private ScbeService service;
    private ScbeClient client;
    /**
     * Owner id of the current test; helpers that switch the service to another user leave this
     * field as it is, so assertions can still compare against the owner.
     */
    private String user;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for all tests; the random user per test keeps objects apart, so totals such
        // as three collections hold whatever other tests stored.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandInServer.stop();
    }

    @Before
    public void bindService() {
        controller = Robolectric.buildService(ScbeService.class).create();
        // The cast expects onBind to return a LocalBinder; getService then gives the service
        // object whose methods the test calls directly.
        service = ((LocalBinder<ScbeService>) controller.get().onBind(new Intent())).getService();
        user = "user-" + UUID.randomUUID();
        service.setUserId(user);
        service.setBearerToken("token");
        client = service.getScbeClient();
    }

    @After
    public void destroyService() {
        // Destroyed after every test so the next one starts from a newly created service.
        controller.destroy();
    }

    /**
     * Registers on the server only and fails the test with the server's message unless the call
     * completes; the returned object is the server's answer, carrying its server id.
     */
    private <T extends ScbeObject> T onServer(T object) {
        ScbeResponseT<T> response = client.register(object, OperationScope.RemoteScope);
        assertEquals(response.ErrorMessage, Completed, response.Status);
        return response.Data;
    }

    private <T extends ScbeObject> T serverCopy(Class<T> type, String id) {
        // Reads straight from the server, bypassing the local store, to check what an earlier call
        // pushed.
        return client.retrieveById(type, id, OperationScope.RemoteScope).Data;
    }

    /**
     * Lets a test put a place on the server that is already flagged as deleted.
     */
    private favoritePlace named(String name, boolean deleted) {
        favoritePlace place = place(name);
        place.deleted = deleted;
        return place;
    }

    @Test
    public void requestsGoToTheChosenEnvironmentWithTheTokenAndUser() throws Exception {
        service.setConnectionTimeout(5000);
        service.setSocketTimeout(7000);
        service.setUserCountry("FI");
        assertEquals(5000, service.getConnectionTimeout());
        assertEquals(7000, service.getSocketTimeout());
        assertEquals("FI", service.getUserCountry());
        assertEquals("token", service.getBearerToken());
        // A creatorId equal to the test's user shows the userId query parameter reached the
        // server.
        collection coll = onServer(new collection());
        assertEquals(user, coll.creatorId);

        // Switching the environment moves requests to another address where the collection is
        // unknown, hence 404; switching back finds it again.
        service.setScbeEnvironment(ScbeEnvironment.QAEnvironment);
        assertEquals(404, client.retrieveById(collection.class, coll.id, OperationScope.RemoteScope).HttpStatusCode);
        service.setScbeEnvironment(ScbeEnvironment.ExternalTestingEnvironment);
        assertEquals(Completed, client.retrieveById(collection.class, coll.id, OperationScope.RemoteScope).Status);

        // A client built directly takes its environment from the constructor and needs a token of
        // its own.
        ScbeClient qaClient = new ScbeClient(RuntimeEnvironment.getApplication(), ScbeEnvironment.QAEnvironment);
        qaClient.setBearerToken("token");
        assertEquals(ScbeEnvironment.QAEnvironment, qaClient.getScbeEnvironment());
        assertEquals(Error, qaClient.retrieveById(collection.class, coll.id, OperationScope.RemoteScope).Status);
        qaClient.setScbeEnvironment(ScbeEnvironment.ExternalTestingEnvironment);
        assertEquals(Completed, qaClient.retrieveById(collection.class, coll.id, OperationScope.RemoteScope).Status);

        // Without a token no Authorization header is sent and the server answers 401.
        service.setBearerToken(null);
        assertEquals(401, client.retrieveById(collection.class, coll.id, OperationScope.RemoteScope).HttpStatusCode);
    }

    @Test
    public void anAccessKeyIsRegisteredOnTheServerFirstThenLocally() throws Exception {
        collection coll = onServer(new collection());
        // Service calls return a future and get waits for the result; a positive localId shows the
        // key was also stored locally once the server accepted it.
        ScbeResponseT<accessKey> registered = service.register(new accessKey(coll.id, "collection"), null).get();
        assertEquals(Completed, registered.Status);
        assertTrue(registered.Data.localId > 0);
        assertEquals(coll.id, serverCopy(accessKey.class, registered.Data.id).parent.id);

        // With the server refusing the request, nothing is stored locally: the count stays at the
        // one key registered above.
        service.setBearerToken(null);
        assertEquals(Error, service.register(new accessKey(coll.id, "collection"), null).get().Status);
        assertEquals(1, client.count(accessKey.class, FilterOptions.None));
    }

    @Test
    public void deleteUserDataEmptiesBothSidesAndResetsTheSyncTime() throws Exception {
        // AutomaticScope registration followed by a sync gives the type a last sync time above
        // zero, which deleteUserData must then reset to 0.
        client.register(place("One"), OperationScope.AutomaticScope);
        client.register(place("Two"), OperationScope.AutomaticScope);
        service.synchronize(favoritePlace.class, null).get();
        assertTrue(localStore(service).retrieveLastSyncTime(favoritePlace.class).longValue() > 0);

        assertEquals(Completed, service.deleteUserData(favoritePlace.class, null).get().Status);
        assertEquals(0, client.count(favoritePlace.class, FilterOptions.None));
        assertEquals(0, client.countRemoteObjects(favoritePlace.class, CountAllOrSinceLastSync.All, FilterOptions.None));
        assertEquals(0, localStore(service).retrieveLastSyncTime(favoritePlace.class).longValue());
    }

    @Test
    public void synchronizeCopiesThenReportsNewUpdatedAndDeleted() throws Exception {
        // Three server objects, one already deleted; the first sync reports only the two live ones
        // as New and stores two locally.
        favoritePlace changed = onServer(named("Before", false));
        onServer(named("Removed earlier", true));
        favoritePlace removed = onServer(named("Removed later", false));

        ScbeSynchronizeResponse<favoritePlace> first = service.synchronize(favoritePlace.class, null).get();
        assertEquals(Completed, first.Status);
        assertEquals(2, first.New.size());
        assertEquals(2, client.count(favoritePlace.class, FilterOptions.None));
        // The sync is also recorded on the server, in the favoritesUser object looked up by the
        // user id.
        assertTrue(serverCopy(favoritesUser.class, user).lastSyncTime > 0);

        // Between the syncs the server gets one update, one soft delete and one new object, which
        // the second sync must sort into Updated, Deleted and New.
        changed.name = "After";
        client.update(changed, OperationScope.RemoteScope);
        client.softDelete(removed, OperationScope.RemoteScope);
        favoritePlace added = onServer(named("Added", false));

        ScbeSynchronizeResponse<favoritePlace> later = service.synchronize(favoritePlace.class, null).get();
        assertEquals(Completed, later.Status);
        assertEquals(added.id, later.New.get(0).id);
        assertTrue(later.Updated.stream().anyMatch(p -> p.id.equals(changed.id) && p.name.equals("After")));
        assertTrue(later.Deleted.stream().anyMatch(p -> p.id.equals(removed.id) && p.deleted));
        assertEquals(2, client.count(favoritePlace.class, FilterOptions.Deleted));

        // A synchronizable type with no deleted field gets its new server objects too.
        onServer(new participation("group-1", user));
        // The first sync takes group-1, so the second one reports only group-2 as New.
        service.synchronize(participation.class, null).get();
        participation joined = onServer(new participation("group-2", user));
        assertEquals(joined.id, service.synchronize(participation.class, null).get().New.get(0).id);
        assertEquals(2, client.count(participation.class, FilterOptions.None));
    }

    @Test
    public void synchronizeKeepsALocallyModifiedObjectAndPushesIt() throws Exception {
        favoritePlace serverPlace = onServer(named("Server", false));
        service.synchronize(favoritePlace.class, null).get();
        // A local change made through the service and a different change made on the server set up
        // a conflict over the same object.
        favoritePlace local = client.retrieveById(favoritePlace.class, serverPlace.id, OperationScope.LocalScope).Data;
        local.name = "Local";
        service.update(local, null).get();
        serverPlace.name = "Server again";
        client.update(serverPlace, OperationScope.RemoteScope);

        // The local version wins: the server's version is not reported as Updated, the server now
        // holds Local, and no object is left locally modified.
        ScbeSynchronizeResponse<favoritePlace> sync = service.synchronize(favoritePlace.class, null).get();
        assertFalse(sync.Updated.stream().anyMatch(p -> p.id.equals(serverPlace.id)));
        assertEquals("Local", serverCopy(favoritePlace.class, serverPlace.id).name);
        assertEquals(0, client.countLocallyModified(favoritePlace.class));
    }

    @Test
    public void synchronizeGivesServerIdsAndPushesPendingMemberships() throws Exception {
        // Both objects and the membership are created through the service without an
        // OperationScope; the collection type is then synchronized before the place that names it
        // as a member.
        collection coll = service.register(new collection(), null).get().Data;
        favoritePlace place = service.register(place("Member"), null).get().Data;
        service.addToCollection(coll, place, null).get();

        assertEquals(Completed, service.synchronize(collection.class, null).get().Status);
        assertEquals(Completed, service.synchronize(favoritePlace.class, null).get().Status);

        LocalStorageBackend.clearBusinessObjectInCache();
        // Server ids are looked up by the local ids the objects carry, and the place's server copy
        // must list the collection's server id as its only collection.
        String collId = service.localScbeObject(collection.class, coll.localId).Data.id;
        String placeId = service.localScbeObject(favoritePlace.class, place.localId).Data.id;
        assertNotNull(collId);
        assertEquals(Arrays.asList(collId), serverCopy(favoritePlace.class, placeId).collectionId);
        assertTrue(localStore(service).retrieveLocalFavsWithCollectionChanges(favoritePlace.class).isEmpty());
    }

    @Test
    public void retrieveChildrenListsTheAccessKeysOfACollection() throws Exception {
        collection coll = onServer(new collection());
        accessKey key = onServer(new accessKey(coll.id, "collection"));
        // A key whose parent is a different id must not appear among the collection's children.
        onServer(new accessKey("another", "collection"));

        ScbeListResponse<accessKey> children = service.retrieveChildren(accessKey.class, collection.class, coll.id, null).get();
        assertEquals(Completed, children.Status);
        assertEquals(1, children.Data.size());
        assertEquals(key.id, children.Data.get(0).id);
        // The same child is then found in LocalScope, so retrieveChildren through the service also
        // stored it locally.
        assertEquals(1, client.retrieveChildren(accessKey.class, collection.class, coll.id, OperationScope.LocalScope).Data.size());
    }

    /** The owner shares a collection holding one place; then the service turns to another user. */
    private String shareCollectionWithAnotherUser(collection coll, favoritePlace member) {
        // Everything is registered as the owner; only then is the user id switched to a fresh
        // reader, who holds nothing but the returned key id.
        onServer(coll);
        onServer(member);
        assertEquals(Completed, client.addToCollection(coll, member, OperationScope.RemoteScope).Status);
        String keyId = onServer(new accessKey(coll.id, "collection")).id;
        service.setUserId("reader-" + UUID.randomUUID());
        return keyId;
    }

    @Test
    public void retrieveUsingAccessKeyStoresTheKeyAndObjectUnderTheirCreator() throws Exception {
        collection coll = new collection();
        coll.name = "Shared";
        String keyId = shareCollectionWithAnotherUser(coll, place("Inside"));

        // Read as the reader; creatorId still equals the owner's id kept in user, and
        // retrieveShared then lists the collection for the reader.
        ScbeResponseT<collection> shared = service.retrieveUsingAccessKey(collection.class, keyId, null).get();
        assertEquals(Completed, shared.Status);
        assertEquals("Shared", shared.Data.name);
        assertEquals(user, shared.Data.creatorId);
        List<collection> sharedWithReader = service.retrieveShared(collection.class, null).get().Data;
        assertEquals(coll.id, sharedWithReader.get(0).id);
    }

    @Test
    public void retrieveCollectionMembersUsingAccessKeyListsTheSharedMembers() throws Exception {
        String keyId = shareCollectionWithAnotherUser(new collection(), place("Inside"));

        // Members are read with the key id alone; a positive localId shows each one was stored
        // locally.
        ScbeListResponse<favoritePlace> members = service.retrieveCollectionMembersUsingAccessKey(favoritePlace.class, keyId, null).get();
        assertEquals(Completed, members.Status);
        assertEquals("Inside", members.Data.get(0).name);
        assertTrue(members.Data.get(0).localId > 0);
        // An unknown key id ends as an Error status rather than a thrown exception.
        assertEquals(Error, service.retrieveCollectionMembersUsingAccessKey(favoritePlace.class, "no-such-key", null).get().Status);
    }

    @Test
    public void subscribeToNotificationsRegistersTheSubscriber() throws Exception {
        ScbeResponseT<notificationSubscriber> subscribed =
                service.subscribeToNotifications(new notificationSubscriber("news", user, "uri"), null).get();
        assertEquals(Completed, subscribed.Status);
        assertEquals("news", serverCopy(notificationSubscriber.class, subscribed.Data.id).channelName);
        // Locally the subscriber is found under the user id, two underscores and the channel name,
        // not under its server id.
        assertEquals(Completed, client.retrieveById(notificationSubscriber.class, user + "__news", OperationScope.LocalScope).Status);
    }

    @Test
    public void countRemoteObjectsAnswersTheServerTotal() {
        // Three collections for a fresh user must give a server total of exactly 3.
        onServer(new collection());
        onServer(new collection());
        onServer(new collection());
        assertEquals(3, client.countRemoteObjects(collection.class, CountAllOrSinceLastSync.All, FilterOptions.None));
        service.setUserId("");
        assertEquals(0, client.countRemoteObjects(collection.class, CountAllOrSinceLastSync.All, FilterOptions.None));
    }

    @Test
    public void remoteAndAutomaticScopesWorkOnTheServer() throws Exception {
        favoritePlace older = onServer(place("Older"));
        // The pause makes the second place's times later than older.updatedTime, so the since
        // query below returns only that place.
        Thread.sleep(5);
        favoritePlace place = onServer(place("Remote"));
        // A RemoteScope registration leaves localId at 0, so nothing was stored locally.
        assertEquals(0, place.localId);

        // An AutomaticScope read stores the server object locally, giving it a positive localId.
        favoritePlace stored = client.retrieveById(favoritePlace.class, place.id, OperationScope.AutomaticScope).Data;
        assertTrue(stored.localId > 0);
        stored.name = "Changed";
        assertEquals(Completed, client.update(stored, OperationScope.AutomaticScope).Status);
        assertEquals("Changed", serverCopy(favoritePlace.class, place.id).name);
        assertEquals(2, client.retrieveAll(favoritePlace.class, FilterOptions.None, OperationScope.AutomaticScope).Data.size());

        List<favoritePlace> since = client.retrieveAllSince(favoritePlace.class, FilterOptions.None, older.updatedTime, OperationScope.RemoteScope).Data;
        assertEquals(Arrays.asList(place.id), Arrays.asList(since.get(0).id));
        assertEquals(1, since.size());

        // An AutomaticScope delete of a favoritePlace leaves it on the server flagged deleted,
        // while a RemoteScope delete of a recentPlace removes it so that a later read answers 404.
        assertEquals(Completed, client.delete(stored, OperationScope.AutomaticScope).Status);
        assertTrue(serverCopy(favoritePlace.class, place.id).deleted);
        recentPlace recent = onServer(new recentPlace());
        assertEquals(Completed, client.delete(recent, OperationScope.RemoteScope).Status);
        assertEquals(404, client.retrieveById(recentPlace.class, recent.id, OperationScope.RemoteScope).HttpStatusCode);
    }

    @Test
    public void anUnknownIdIsAnsweredWithTheServerError() {
        // The 404 keeps the server's error body: ServerErrorCode and ServerErrorMessage are filled
        // from it, and the message names the id asked for.
        ScbeResponseT<favoritePlace> missing = client.retrieveById(favoritePlace.class, "missing", OperationScope.RemoteScope);
        assertEquals(Error, missing.Status);
        assertEquals(404, missing.HttpStatusCode);
        assertEquals("NotFound", missing.ServerErrorCode);
        assertTrue(missing.ServerErrorMessage.contains("missing"));
    }

    @Test
    public void anUnansweredRequestTimesOut() throws Exception {
        // A 300 ms read timeout keeps the test short once the server stops answering after STOP.
        service.setSocketTimeout(300);
        StandInServer.signal("STOP");
        try {
            assertEquals(TimedOut, client.retrieveById(favoritePlace.class, "any", OperationScope.RemoteScope).Status);
        } finally {
            // CONT is sent in finally so the server answers again for later tests even when the
            // assertion fails.
            StandInServer.signal("CONT");
        }
    }

    @Test
    public void aBatchRegisterReturnsTheFailedObjectsInErrors() {
        // Two objects with the same id in one batch: the request as a whole completes, the first
        // is created, and the second comes back in Errors with 409, matched by the instanceId the
        // backend wrote into it.
        String id = "social-" + UUID.randomUUID();
        socialUser first = new socialUser();
        first.id = id;
        socialUser taken = new socialUser();
        taken.id = id;

        ScbeMultiCreateResponse<socialUser> response = client.register(Arrays.asList(first, taken), OperationScope.RemoteScope);
        assertEquals(Completed, response.Status);
        assertEquals(1, response.Data.size());
        assertEquals(taken.instanceId, response.Errors.get(0).instanceId);
        assertEquals(409, response.Errors.get(0).responseCode);
    }
}
