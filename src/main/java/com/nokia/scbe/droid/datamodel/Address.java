/*
 * Postal address of eleven exposed string parts plus a free-form text field; Location nests it,
 * and any part left unset stays null.
 */
package com.nokia.scbe.droid.datamodel;

import com.google.gson.annotations.Expose;

public class Address
{
	@Expose
	public String city;
	@Expose
	public String country;
	@Expose
	public String countryCode;
	@Expose
	public String county;
	@Expose
	public String district;
	@Expose
	public String floor;
	@Expose
	public String house;
	@Expose
	public String postalCode;
	@Expose
	public String state;
	@Expose
	public String street;
	@Expose
	public String suite;
	@Expose
	public String text;
}
