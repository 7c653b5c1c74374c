/*
 * Empty marker interface implemented by collection, favoritePlace, notificationSubscriber,
 * participation and recentPlace.
 */
package com.nokia.scbe.droid.datamodel;

public interface ISynchronizable {
	
}
