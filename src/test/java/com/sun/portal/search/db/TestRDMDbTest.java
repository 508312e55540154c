/*
 * Drives TestRDMDb one command string at a time through do_command and checks what it prints to
 * System.out, counting records by the lines that start with @. TestRDMDb keeps its open handle
 * cdbm and its reuse flag in static fields, so each test empties the database folder and resets
 * both. One test calls main with a piped standard input instead.
 */
package com.sun.portal.search.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs TestRDMDb's commands as its main does, in the surefire working folder (target/work),
 * which holds d:/test/soifdb.
 */
public class TestRDMDbTest
{
    SToken token = new SToken(null, false, false);
    File dir = new File("d:/test/soifdb");

    @Before
    public void fresh()
    {
        dir.mkdirs();
        // Only the files are removed; the folder stays for the commands to write into.
        for (File f : dir.listFiles()) f.delete();
        TestRDMDb.cdbm = null;
        TestRDMDb.reuse = true;
    }

    String run(String... commands)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Uses autoflush and UTF-8, matching the decoding below, so non-ASCII record text compares
        // intact.
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try
        {
            for (String c : commands) TestRDMDb.do_command(token, c);
        }
        finally
        {
            // Restored in finally, so a thrown exception does not leave System.out captured for
            // later tests.
            System.setOut(out);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static int records(String out)
    {
        // Splits at each @ that starts a line and keeps the empty pieces. For example,
        // "@A\n}\n@B\n}\n" gives "", "A\n}\n" and "B\n}\n", so 3 - 1 = 2 records.
        return out.split("(?m)^@", -1).length - 1;
    }

    @Test
    public void storeRetrieveReindexPurgeDrop()
    {
        assertEquals(6, records(run("c", "o", "i")));
        assertEquals("count = 6\n", run("count"));
        String r = run("r");
        assertEquals(6, records(r));
        assertTrue(r.contains("@SCHEMA\u0152\u0153\u0154\u0155 { plugh\u0401\u0402\u0403\u0404\n"));
        assertTrue(r.contains("xyzzy\u0152\u0153\u0154\u0155-2{13}:\tplugh\u0401\u0402\u0403\u0404\n"));
        assertEquals(r, run("dump"));
        // count is expected to stay at 6 after X and drop to 0 after t.
        assertEquals("count = 6\ncount = 0\n", run("X", "count", "t", "count"));
        run("C", "d");
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void laterRunSeesStoredRecords()
    {
        run("c", "o", "i");
        // With the handle gone, o must reopen from the files, so the six records come from disk.
        TestRDMDb.cdbm = null;
        String out = run("o", "count", "r");
        assertTrue(out.startsWith("count = 6\n"));
        assertEquals(6, records(out));
    }

    @Test
    public void reuseOffOpensAHandleForEachCommand()
    {
        run("c");
        // count runs before i stores anything, so it sees 0; i and r then print six records each,
        // giving 12.
        String out = run("R", "count", "i", "r");
        assertTrue(out.startsWith("reuse = false\ncount = 0\n"));
        assertEquals(12, records(out));
    }

    @Test
    public void partitionStoresAreFoundAfterReindex()
    {
        run("c", "p", "i");
        assertEquals("count = 6\n", run("count"));
        assertEquals("count = 6\n", run("o", "X", "count"));
    }

    @Test
    public void importSortQueryCharsAndCommandList() throws Exception
    {
        try (FileOutputStream f = new FileOutputStream("d:/small37.dat"))
        {
            f.write("@DOCUMENT { http://a/1\ntitle{3}:\tOne\n}\n@DOCUMENT { http://a/2\n}\n".getBytes());
        }
        assertEquals("Indexing: http://a/1\nIndexing: http://a/2\ncount = 2\n",
            run("c", "o", "I", "count"));
        assertEquals("Sort order set to name\n", run("S name", "Q text"));
        String chars = run("chars");
        assertTrue(chars.contains("\n65472:\t\uffc0"));
        assertTrue(chars.contains("\nCommands:\n"));
        assertTrue(run("help").startsWith("Commands:\nc: create db\n"));
    }

    /**
     * The timeout fails the test rather than letting it hang if main keeps prompting after the
     * input ends.
     */
    @Test(timeout = 10000)
    public void promptEndsAtEndOfInput() throws Exception
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("R\n".getBytes()));
        System.setOut(new PrintStream(b, true));
        try
        {
            TestRDMDb.main(new String[0]);
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("RDMDb test\n\ncmd> \nreuse = false\ncmd> \n", b.toString());
    }

    @Test
    public void caughtErrorsArePrinted()
    {
        // count with no handle, o with no database file, and r on a database without the expected
        // record are each expected to print their exception rather than throw it.
        assertTrue(run("count").startsWith("Exception: java.lang.NullPointerException"));
        assertTrue(run("o").startsWith("Exception: java.io.FileNotFoundException"));
        assertEquals("Exception: java.lang.Exception: Expected SOIF missing: maze\n", run("c", "o", "r"));
    }
}
