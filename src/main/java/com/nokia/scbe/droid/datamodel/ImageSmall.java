/*
 * ImageEmbedded subtype typing Image's imageSmall field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class ImageSmall extends ImageEmbedded
{
}
