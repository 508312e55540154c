/*
 * Keeps the pairs of one configuration file in a static map shared by every caller. init replaces
 * the map, and the other methods read or change it in memory only.
 */
package com.sun.portal.search.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of one name=value configuration file, read by init. A line starting with # is a
 * comment.
 */
public class SearchConfig
{
    static LinkedHashMap values = new LinkedHashMap();

    public static void init(String file) throws IOException
    {
        // A fresh map, so init drops whatever an earlier init or setValue left.
        values = new LinkedHashMap();
        String line;
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            while ((line = in.readLine()) != null)
            {
                // Trimmed first, so an indented # still marks a comment. Only the first = splits
                // the line, so a=b=c gives a -> b=c, and a repeated name keeps its last value.
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public static Map getSearchConfig()
    {
        // The live map, so changes made through it show in getValue.
        return values;
    }

    public static String getValue(String name)
    {
        return (String) values.get(name);
    }

    /**
     * A null value removes the name.
     */
    public static void setValue(String name, String value)
    {
        if (value == null) values.remove(name);
        else values.put(name, value);
    }
}
