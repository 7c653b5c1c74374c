/*
 * ImageEmbedded subtype typing Image's imageMedium field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class ImageMedium extends ImageEmbedded
{
}
