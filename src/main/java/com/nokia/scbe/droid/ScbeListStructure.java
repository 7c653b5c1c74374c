package com.nokia.scbe.droid;

import com.google.gson.annotations.Expose;
import com.nokia.scbe.droid.datamodel.ScbeObject;

import java.util.List;

/**
 * Example: startIndex 20, count 10, total 95 means data holds objects 20 to 29 of 95.
 */
public class ScbeListStructure<T extends ScbeObject>
{
	@Expose
    public int      startIndex; // Index of the first object contained in [data].

    @Expose
    public int      total;      // Total number of objects in the list.

    @Expose
    public int      count;      // Number of objects in [data].

    @Expose
    public List<T>  data;       // The list of objects returned for the query.
}
