package com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata;

/**
 * The value of one field for the documents of one segment, read in increasing document order as a
 * collector sees them. get gives null for a document without a value.
 */
public abstract class FieldDocValues {

    /**
     * doc is relative to the segment these values were made for.
     */
    public abstract Object get(int doc);
}
