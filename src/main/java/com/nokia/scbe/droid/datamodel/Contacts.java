/*
 * Groups phone, email, website and fax entries as lists of ContactDetail; favoritePlace embeds it,
 * and any list never assigned stays null.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Contacts
{
	@Expose
	public List<ContactDetail> phone;
	@Expose
	public List<ContactDetail>  email;
	@Expose
	public List<ContactDetail> website;
	@Expose
	public List<ContactDetail> fax;
}
