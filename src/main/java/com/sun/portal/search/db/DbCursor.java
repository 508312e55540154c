package com.sun.portal.search.db;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Walks the main copies of an IndexedSOIFDb in the order of its index.
 */
public class DbCursor
{
    IndexedSOIFDb db;
    Iterator urls;

    public DbCursor(IndexedSOIFDb db, Object txn, int flags)
    {
        this.db = db;
        // The keys are copied here, so URLs stored after the cursor opens are not walked and the
        // live index is never iterated.
        urls = new ArrayList(db.index.keySet()).iterator();
    }

    /**
     * Fills key with the next URL and data with its SOIF text and returns 0, or returns -1 after
     * the last.
     */
    public int get(Datum key, Datum data, int flags)
    {
        while (urls.hasNext())
        {
            String url = (String) urls.next();
            String text = db.copy(url, 0);
            // URLs with no main copy, or cleared since the copy, are skipped without ending the
            // walk.
            if (text != null)
            {
                key.data = url.getBytes(StandardCharsets.UTF_8);
                data.data = text.getBytes(StandardCharsets.UTF_8);
                return 0;
            }
        }
        return -1;
    }

    public void close()
    {
        urls = null;
    }
}
