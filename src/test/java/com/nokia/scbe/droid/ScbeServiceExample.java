/*
 * Every service call returns something awaited with get, so the steps run strictly in order: the
 * objects and their membership are registered, the collection type is synchronized before
 * favoritePlace, and only then are the server ids read back. Results are printed to standard
 * output instead of being asserted, and the finally block tears down the service and the server
 * even when a step throws.
 */
package com.nokia.scbe.droid;

import android.content.Intent;

import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.datamodel.favoritePlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * An app's part, with Robolectric as the Android host: binds ScbeService, registers a collection
 * and a favorite place, adds the place to the collection and synchronizes both types with the
 * stand-in server, which it starts. Run: mvn -B test -Dtest=ScbeServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScbeServiceExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        ServiceController<ScbeService> controller = Robolectric.buildService(ScbeService.class).create();
        try {
            ScbeService service = ((LocalBinder<ScbeService>) controller.get().onBind(new Intent())).getService();
            service.setUserId("example-user");
            service.setBearerToken("example-token");

            collection weekend = new collection();
            weekend.name = "Weekend";
            service.register(weekend, null).get();
            favoritePlace cafe = new favoritePlace();
            cafe.name = "Harbour cafe";
            service.register(cafe, null).get();
            service.addToCollection(weekend, cafe, null).get();

            // Each sync result is printed as its status and the ids found in New, Updated and
            // Deleted.
            print("collection", service.synchronize(collection.class, null).get());
            print("favoritePlace", service.synchronize(favoritePlace.class, null).get());

            // Server ids are looked up through the local ids the objects carry after registration.
            String weekendId = service.localScbeObject(collection.class, weekend.localId).Data.id;
            String cafeId = service.localScbeObject(favoritePlace.class, cafe.localId).Data.id;
            System.out.println("collection '" + weekend.name + "' has server id " + weekendId);
            // The place's collection list is read from the server, not from the local store, to
            // show that the membership was pushed.
            System.out.println("favoritePlace '" + cafe.name + "' has server id " + cafeId
                    + ", in collections " + service.getScbeClient().retrieveById(favoritePlace.class, cafeId,
                    ScbeClient.OperationScope.RemoteScope).Data.collectionId + " on the server");
        } finally {
            controller.destroy();
            StandInServer.stop();
        }
    }

    private static <T extends ScbeObject> void print(String type, ScbeSynchronizeResponse<T> sync) {
        System.out.println("synchronize " + type + ": " + sync.Status + ", New " + ids(sync.New)
                + ", Updated " + ids(sync.Updated) + ", Deleted " + ids(sync.Deleted));
    }

    private static <T extends ScbeObject> String ids(List<T> objects) {
        StringBuilder ids = new StringBuilder("[");
        for (T object : objects) {
            // A comma goes before every id but the first: right after the opening bracket the
            // length is 1, so ids a and b give [a, b] and no ids give [].
            ids.append(ids.length() > 1 ? ", " : "").append(object.id);
        }
        return ids.append("]").toString();
    }
}
