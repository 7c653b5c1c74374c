/*
 * ImageEmbedded subtype typing Image's imageThumbnail field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class ImageThumbnail extends ImageEmbedded
{
}
