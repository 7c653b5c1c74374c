/*
 * Soft-deletable subscription tying a user ID to a notification channel name and URI, with
 * optional phone and email.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class notificationSubscriber extends ScbeObject implements ISynchronizable {
	@Expose
    public String channelName;
	@Expose
    public String channelUri;
	@Expose
    public String userId;
	@Expose
    public String phone;
	@Expose
    public String email;
	/**
	 * Kept in step with the local Deleted column by ScbeDataObject, which finds a field with
	 * exactly this name by reflection.
	 */
	@Expose
	public boolean deleted;

	@Override
	public boolean isIdSetBeforeRegister() {
        return false;
	}

	/**
	 * Mind the argument order: channelName, then userId, then channelUri, which differs from the
	 * field order.
	 */
	public notificationSubscriber(String channelName, String userId, String channelUri) {
		this.channelName = channelName;
		this.channelUri = channelUri;
		this.userId = userId;
	}

	public notificationSubscriber() {
	}
	
	@Override
	public boolean isSoftDeletable() {
		return true;
	}

	@Override
	public boolean isCollectionMember() {
		return false;
	}

}
