/*
 * Image subtype typing socialUser's backgroundImage field; adds no fields to Image.
 */
package com.nokia.scbe.droid.datamodel;

public class BackgroundImage extends Image
{
}
