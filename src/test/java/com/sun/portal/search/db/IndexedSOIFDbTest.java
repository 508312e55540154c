/*
 * Tests IndexedSOIFDb on a two-partition database under plugin/, recreated and opened before each
 * test. Besides the main and persistent copies, it pins down what stored records come back with
 * after store passes them to the collaboration plugin: comments threaded under a parent, and
 * rating totals kept across stores.
 */
package com.sun.portal.search.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.portal.search.soif.SOIF;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class IndexedSOIFDbTest
{
    /**
     * Same value as IndexedSOIFDb.PERSISTENT: with it, store writes only the persistent copy and
     * fetch reads that copy.
     */
    static final int PERSISTENT = 16777216;
    SToken token = new SToken(null, false, false);
    IndexedSOIFDb db = new IndexedSOIFDb();

    @Before
    public void open() throws Exception
    {
        new File("plugin").mkdirs();
        // create saves empty partition files and a fresh entry for t, so each test starts with no
        // records although the files stay between tests.
        IndexedSOIFDb.create(token, "plugin/root.db", "t", new String[] { "plugin/a.db", "plugin/b.db" });
        db.open(token, "plugin/root.db", "t", 4, 420);
    }

    SOIF soif(String url, String... attrs)
    {
        SOIF s = new SOIF("DOCUMENT", url);
        // Takes name and value pairs; each value goes to the next free index of its name. For
        // example, classification tech then classification news gives tech at 0 and news at 1.
        for (int i = 0; i < attrs.length; i += 2) s.insert(attrs[i], attrs[i + 1], s.getMaxIndex(attrs[i]));
        return s;
    }

    @Test
    public void persistentAndMainCopies() throws Exception
    {
        // u gets both copies, then only its persistent copy changes. p has only a persistent copy,
        // so its main fetch is null, and count, which counts main copies, is 1.
        db.store(token, soif("u", "title", "both"), null, 0, null);
        db.store(token, soif("u", "title", "kept"), null, PERSISTENT, null);
        db.store(token, soif("p", "title", "only"), null, PERSISTENT, null);
        assertEquals("both", db.fetch(token, "u", null, 0, null).getValue("title"));
        assertEquals("kept", db.fetch(token, "u", null, PERSISTENT, null).getValue("title"));
        assertNull(db.fetch(token, "p", null, 0, null));
        assertEquals(1, db.count(token, null));
    }

    @Test
    public void commentsAreThreadedUnderTheirParent() throws Exception
    {
        db.store(token, soif("doc", "classification", "news"), null, 0, null);
        db.store(token, soif("c1", "rd-reference-id", "doc", "classification", "tech",
            "classification", "news"), null, 0, null);
        db.store(token, soif("c2", "rd-reference-id", "c1"), null, 0, null);
        // lost refers to a URL that is never stored.
        db.store(token, soif("lost", "rd-reference-id", "none"), null, 0, null);

        SOIF c1 = db.fetch(token, "c1", null, 0, null);
        // c1 is expected to sit under doc at depth 1, with its two classifications stored back as
        // news at 0 and tech at 1.
        assertEquals("doc", c1.getValue("rd-discussion-id"));
        assertEquals("1", c1.getValue("rd-depth"));
        assertEquals("news", c1.getValue("classification", 0));
        assertEquals("tech", c1.getValue("classification", 1));
        assertNull(c1.getValue("classification", 2));
        // doc is expected to gain the discussion id in its persistent copy only.
        assertEquals("doc", db.fetch(token, "doc", null, PERSISTENT, null).getValue("rd-discussion-id"));
        assertNull(db.fetch(token, "doc", null, 0, null).getValue("rd-discussion-id"));
        SOIF c2 = db.fetch(token, "c2", null, 0, null);
        assertEquals("doc", c2.getValue("rd-discussion-id"));
        assertEquals("2", c2.getValue("rd-depth"));
        assertEquals("lost", db.fetch(token, "lost", null, 0, null).getValue("rd-discussion-id"));
    }

    @Test
    public void ratingsAverageOverTheStoredTotals() throws Exception
    {
        db.store(token, soif("r", "rd-rating", "2"), null, 0, null);
        assertNull(db.fetch(token, "r", null, 0, null).getValue("rd-num-rating"));
        db.store(token, soif("r", "rd-rating", "3"), null, 0, null);
        SOIF r = soif("r", "rd-rating", "0");
        db.store(token, r, null, 0, null);
        r = db.fetch(token, "r", null, 0, null);
        assertEquals("2", r.getValue("rd-rating"));
        assertEquals("3", r.getValue("rd-sum-rating"));
        assertEquals("2", r.getValue("rd-num-rating"));
        assertEquals("3", r.getValue("rd-peak-rating"));
        // The stored totals, not the incoming rd-sum-rating of 30, are expected to drive the
        // result: the sum goes from 3 to 9.
        db.store(token, soif("r", "rd-rating", "3", "rd-sum-rating", "30"), null, 0, null);
        r = db.fetch(token, "r", null, 0, null);
        assertEquals("3", r.getValue("rd-rating"));
        assertEquals("9", r.getValue("rd-sum-rating"));
        db.store(token, soif("r", "rd-rating", "-3", "rd-sum-rating", "-40"), null, 0, null);
        assertEquals("-1", db.fetch(token, "r", null, 0, null).getValue("rd-rating"));
    }
}
