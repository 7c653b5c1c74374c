/*
 * ImageEmbedded subtype typing Image's imageOriginal field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class ImageOriginal extends ImageEmbedded
{
}
