/*
 * Holds a service URL and an authentication header value as public fields.
 */
package com.nokia.scbe.droid.backends;

public class ServiceConfiguration {
	public String ServiceUrl;
    public String AuthenticationHeader;
}
