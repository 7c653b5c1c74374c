/*
 * Five exposed Boolean flags carried in socialUser's access field; unset flags default to false.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Access
{
	@Expose
	public boolean edited;
	@Expose
	public boolean firstTime;
	@Expose
	public boolean published;
	@Expose
	public boolean seeWelcome;
	@Expose
	public boolean visibleOutsideCircle;
}
