package com.sun.portal.search.db;

/**
 * Holds the bytes that a cursor hands back.
 */
public class Datum
{
    /**
     * Stays null until DbCursor.get fills it; get_data returns this same array.
     */
    byte[] data = null;

    public Datum()
    {
    }

    public byte[] get_data()
    {
        return data;
    }
}
