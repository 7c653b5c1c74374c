/*
 * Wraps a single moderation state string used by collection and socialUser.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class ContentModerationStatus
{
	@Expose
	public String contentModerationState;
}
