package com.sun.portal.search.util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The error log: each error is appended to the file given to init.
 */
public class CSLog
{
    static String logfile = null;

    public static void init(int level, String file)
    {
        // level is not kept. Until init, logfile is null.
        logfile = file;
    }

    /**
     * With a null logfile FileWriter throws, so errors go to standard error.
     */
    public static void error(int level, int id, String message)
    {
        // A log that cannot be written must not hide the error that is being reported.
        try (PrintWriter out = new PrintWriter(new FileWriter(logfile, true)))
        {
            out.println(new Date() + " [" + level + ":" + id + "] " + message);
        }
        catch (Exception e)
        {
            // Only the message; level and id are dropped here.
            System.err.println(message);
        }
    }
}
