/*
 * ImageEmbedded subtype typing Interest's picture field; adds no members.
 */
package com.nokia.scbe.droid.datamodel;

public class Picture extends ImageEmbedded
{
}
