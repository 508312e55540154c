/*
 * Checks that SearchConfig reads key=value lines from a file, skips lines starting with #, and
 * removes a key when its value is set to null.
 */
package com.sun.portal.search.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileWriter;

import org.junit.Test;

public class SearchConfigTest
{
    @Test
    public void readsValuesSkipsCommentsAndRemoves() throws Exception
    {
        try (FileWriter f = new FileWriter("search-config-test.conf"))
        {
            // The csid value contains colons, slashes and a second equals sign, and must come back
            // whole.
            f.write("# csid=commented\ncsid=x-catalog://h:80/a=b\nsearch-field-multipliers=2\n");
        }
        SearchConfig.init("search-config-test.conf");
        assertEquals("x-catalog://h:80/a=b", SearchConfig.getValue("csid"));
        SearchConfig.setValue("search-field-multipliers", null);
        assertNull(SearchConfig.getValue("search-field-multipliers"));
        // Only csid is left, since the commented line added nothing and the multiplier entry was
        // removed.
        assertEquals(1, SearchConfig.getSearchConfig().size());
    }
}
