/*
 * A console driver that exercises an IndexedSOIFDb through short text commands: create and drop,
 * open and close, insert test records, read them back, count, dump through a cursor, purge and
 * reindex. Commands come from the command-line arguments, each run once before exiting, or else
 * from standard input lines until end of input. Two static fields carry state between commands:
 * the open database cdbm and the reuse flag. With reuse on, data commands use cdbm as left by "o"
 * or "p", so one of those must run first or the command fails with an exception that do_command
 * prints. With reuse off, each data command opens its own database and closes it afterwards.
 */
package com.sun.portal.search.db;

import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.util.CSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestRDMDb
{
    /**
     * While true, the database stays open between commands; "R" flips it.
     */
    static boolean reuse = true;
    /**
     * Replaced by "o", "p" and "X" and cleared by "C"; with reuse off, each data command
     * overwrites it with a fresh instance.
     */
    static RDMDb cdbm = null;

    /**
     * Only "chars" is tested outside the else-if chain, so after printing its table it also
     * matches no other branch and prints the help list.
     */
    public static void do_command(SToken token,String line)
    {
        SOIFInputStream i = null;
        String root = "d:/test/soifdb/testroot.db";
        String partroot = "test";
        String dbs[] = { "d:/test/soifdb/test1.db", "d:/test/soifdb/test2.db" };
        int maxopen = 4;
        int bpf = 420;
        SOIF s = null;
        // Some of these test values hold characters beyond ASCII, so stored and fetched records
        // carry non-Latin text.
        String mts[] = { "DOCUMENT", "OBJECT", "SCHEMA\u0152\u0153\u0154\u0155" };
        String urls[] = { "maze", "of", "twisty", "little", "passages", "plugh\u0401\u0402\u0403\u0404" };
        String[] titles = {"colossal_cave", "xyzzy\u0152\u0153\u0154\u0155", "plugh\u0401\u0402\u0403\u0404"};

        try
        {
            if (line.equals("chars"))
            {
                int min = 0;
                int max = min + 65536;
                int grouplen = 16;
                int rowlen = 64;
                StringBuffer sb = new StringBuffer();
                // Prints every char code from 0 to 65536 in rows of 64, with a space after each
                // group of 16; at code 65536 the loop prints that row label and breaks before
                // appending, so the last row is empty.
                for (int i_c = min, i_n = 0; ; ++i_c, ++i_n)
                {
                    if (i_n > 0 && (i_n % grouplen) == 0)
                        sb.append(" ");
                    if ((i_n % rowlen) == 0)
                    {
                        // On the first pass the buffer is empty, so this just starts the row
                        // labelled "0:".
                        System.out.print(sb.toString() + "\n" +  i_c + ":\t");
                        sb.setLength(0);
                        // Pauses 5 ms per row, about 5 seconds over the 1024 full rows.
                        Thread.sleep(5);
                    }
                    if (i_c == max)
                    {
                        break;
                    }
                    // Every code point in the range is appended as-is, including control
                    // characters and lone surrogate halves.
                    sb.append("" + (char) i_c);
                }
                System.out.println();
            }

            if (line.equals("c"))
            {
                IndexedSOIFDb.create(token, root, partroot, dbs);
            }
            else if (line.equals("d"))
            {
                IndexedSOIFDb.drop(token, root, partroot);
            }
            else if (line.equals("o"))
            {
                // Any open database is closed before it is replaced; with reuse off, the new one
                // is closed straight away, so "o" only checks that opening succeeds.
                if (cdbm != null) cdbm.close(token);
                cdbm = new IndexedSOIFDb();
                cdbm.open(token, root, partroot, maxopen, bpf);
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("C"))
            {
                if (cdbm != null) 
                {
                    cdbm.close(token);
                    cdbm = null;
                }
            }
            else if (line.equals("R"))
            {
                reuse = !reuse;
                System.out.println("reuse = " + reuse);
            }
            else if (line.equals("p"))
            {
                // Opens one partition file directly through partopen instead of the root database.
                if (cdbm != null) cdbm.close(token);
                cdbm = new IndexedSOIFDb();
                ((IndexedSOIFDb)cdbm).partopen(root, dbs[0], maxopen, bpf);
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("count"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                System.out.println("count = " + cdbm.count(token, null));

                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("i"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                // Builds one record per URL, six in all; schemas cycle through the three entries
                // of mts, so records 0 and 3 are DOCUMENT, 1 and 4 OBJECT.
                for (int i_n = 0; i_n < urls.length; ++i_n)
                {
                    SOIF tsoif = new SOIF(mts[i_n % mts.length], urls[i_n % urls.length]);
                    tsoif.insert("title", "title url = " + urls[i_n]);

                    // For each title name, the attribute named title-plus-dot gets the next title
                    // as its value (wrapping to the first), and the attribute named by the title
                    // gets all three titles at indexes 0, 1 and 2.
                    for (int i_c = 0; i_c < titles.length; ++i_c)
                    {
                        tsoif.insert(titles[i_c] + ".", titles[(i_c + 1) % titles.length]);
                        for (int i_m = 0; i_m < titles.length; ++i_m)
                            tsoif.insert(titles[i_c], titles[i_m], i_m);
                    }

                    System.out.println(tsoif);
                    cdbm.store(token, tsoif, null, 0, null);
                }
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("I"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                // Reads records from a fixed file until readSOIF returns null and stores each one
                // in turn.
                i = new SOIFInputStream("d:/small37.dat");
                for ( ; ; )
                {
                    s = i.readSOIF();
                    if (s == null)
                    {
                        break;
                    }

                    System.out.println("Indexing: " + s.getURL());
                    cdbm.store(token, s, null, 0, null);
                }
                i.close();
                if (!reuse) cdbm.close(token);
            }
            else if (line.startsWith("Q "))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("r"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                for (int i_n = 0; i_n < urls.length; ++i_n)
                {
                    String u = urls[i_n % urls.length];
                    // Fetches by the same URLs that "i" stores under; the first missing one
                    // throws, the catch below prints it, and later URLs are not read.
                    SOIF tsoif = cdbm.fetch(token, u, null, 0, null);
                    if (tsoif == null)
                    {
                        if (!reuse) cdbm.close(token);
                        throw new Exception("Expected SOIF missing: " + u);
                    }
                    System.out.println(tsoif);
                }
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("dump"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }
                Datum key = new Datum();
                Datum data = new Datum();

                // Walks the whole database with DB_NEXT while get returns 0, rebuilding each
                // record from its stored bytes.
                DbCursor dbc = new DbCursor((IndexedSOIFDb)cdbm, null, 0);

                while ((dbc.get(key, data, RDMDb.DB_NEXT)) == 0)
                {
                    SOIF t = new SOIF(data.get_data());
                    System.out.println(t);
                }
                dbc.close();
                if (!reuse) cdbm.close(token);
            }
            else if (line.startsWith("S "))
            {
                String sorter = null;
                // "S " alone leaves sorter null; anything after the prefix becomes the sort text.
                if (line.length() > 2)
                {
                    sorter = line.substring(2);
                }
                System.out.println("Sort order set to " + sorter);
            }
            else if (line.equals("t"))
            {
                if (!reuse)
                {
                    cdbm = new IndexedSOIFDb();
                    cdbm.open(token, root, partroot, maxopen, bpf);
                }

                cdbm.purge(token, null);
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("X"))
            {
                // Unlike the other data commands, this always reopens the database, whatever the
                // reuse setting, before reindexing.
                if (cdbm != null) cdbm.close(token);
                cdbm = new IndexedSOIFDb();
                cdbm.open(token, root, partroot, maxopen, bpf);

                ((IndexedSOIFDb)cdbm).reindex(token, null);
                if (!reuse) cdbm.close(token);
            }
            else if (line.equals("x"))
            {
                System.exit(0);
            }
            else
            {
                // Any unrecognised line, including an empty one, prints this list.
                System.out.println("Commands:");
                System.out.println("c: create db");
                System.out.println("d: drop db");
                System.out.println("o: open db");
                System.out.println("C: close db");
                System.out.println("R: toggle reuse of db");
                System.out.println("p: open partition");
                System.out.println("count: delete db");
                System.out.println("i: insert SOIF");
                System.out.println("q url: query a URL");
                System.out.println("Q query: query arbitrary string");
                System.out.println("O view_order: set view order");
                System.out.println("r: retrieve SOIF");
                System.out.println("X: reindex db");
                System.out.println("t: purge");
                System.out.println("dump: dump SOIF");
                System.out.println("info: db info");
                System.out.println("x: exit");
            }
        }
        catch (Exception be)
        {
            // Catching here keeps one failing command from ending the prompt loop or the argument
            // run.
            System.out.println("Exception: " + be);
        }
    }
        
    public static void main(String args[]) throws Exception
    {
        // Logging is set up before any database call.
        CSLog.init(100, "d:/test/soifdb/cslog");
        System.out.println("RDMDb test\n");
        // One token is shared by every command in the run.
        SToken token = new SToken(null, false, false);

        String line;
        
        // With arguments, each one is run as a command and the prompt is never shown.
        if (args.length > 0)
        {
            for (int i = 0; i < args.length; i++)
            {
                do_command(token, args[i]);
            }
            return;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        for ( ; ; )
        {
            System.out.println("cmd> ");
            
            line = "";
            // A read error is ignored; line stays empty, so that pass only prints the help list.
            try 
            {
                line = br.readLine();
            }
            catch (IOException ie) 
            {
            }
            // End of input ends the prompt.
            if (line == null) return;
            do_command(token, line);
        }
    }
}
