/*
 * Checks that SOIF records survive a round trip: two records are written to a file with
 * SOIFOutputStream, read back with SOIFInputStream, and compared by their toString text and by
 * single values. A second test checks that insert keeps an existing value while replace overwrites
 * it.
 */
package com.sun.portal.search.soif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SOIFTest
{
    @Test
    public void writtenRecordsReadBackEqual() throws Exception
    {
        // The non-ASCII characters in the schema name, URL and values test that character encoding
        // survives the write and read.
        SOIF a = new SOIF("SCHEMA\u0152", "url \u0401");
        a.insert("text", "two\nlines \u0153\u0154");
        a.insert("multi", "zero");
        // Inserting at index 2 leaves index 1 unset, which the null check below confirms.
        a.insert("multi", "two", 2);
        a.insert("rd-7", "name ends in digits");
        SOIF b = new SOIF("DOCUMENT", "u2");
        String file = "soif-test.soif";
        SOIFOutputStream out = new SOIFOutputStream(file);
        out.write(a);
        out.write(b);
        out.close();

        SOIFInputStream in = new SOIFInputStream(file);
        SOIF r = in.readSOIF();
        assertEquals(a.toString(), r.toString());
        assertEquals("SCHEMA\u0152", r.getSchemaName());
        assertEquals("two\nlines \u0153\u0154", r.getValue("text"));
        assertEquals("two", r.getValue("multi", 2));
        assertNull(r.getValue("multi", 1));
        assertEquals("name ends in digits", r.getValue("rd-7"));
        assertEquals(b.toString(), in.readSOIF().toString());
        // Once both records have been read, readSOIF returns null.
        assertNull(in.readSOIF());
        in.close();
        // Parsing the UTF-8 bytes of toString must give back the same text.
        assertEquals(a.toString(), new SOIF(a.toString().getBytes("UTF-8")).toString());
    }

    @Test
    public void insertKeepsAndReplaceOverwrites()
    {
        SOIF s = new SOIF("DOCUMENT", "u");
        s.insert("title", "first");
        s.insert("title", "second");
        // The second insert leaves the first value in place.
        assertEquals("first", s.getValue("title"));
        s.replace("title", "third");
        assertEquals("third", s.getValue("title"));
    }
}
