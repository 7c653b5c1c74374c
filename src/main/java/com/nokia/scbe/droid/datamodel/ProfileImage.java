/*
 * Image subtype typing socialUser's profileImage field; inherits all four sizes.
 */
package com.nokia.scbe.droid.datamodel;

public class ProfileImage extends Image
{
}
