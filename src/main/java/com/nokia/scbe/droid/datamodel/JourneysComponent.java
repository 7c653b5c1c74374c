/*
 * Component subtype typing socialUser's journeysComponent field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class JourneysComponent extends Component
{
}
