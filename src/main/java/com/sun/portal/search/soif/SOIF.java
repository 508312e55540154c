package com.sun.portal.search.soif;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One record: a schema name, a URL and named attributes, each holding values at indexes 0, 1,
 * 2, ... toString gives the SOIF text form: "@SCHEMA { URL", one "name{N}:<TAB>value" line per
 * value, where N is the value's length in UTF-8 bytes, and "}". A value at index I > 0, or under a
 * name that itself ends in "-" and digits, is written under "name-I".
 */
public class SOIF
{
    /**
     * String.matches needs the whole name to match, e.g. "title-2" but not "title-2a".
     */
    static final String INDEXED = ".+-[0-9]+";

    String schema;
    String url;
    // name -> TreeMap of Integer index -> String value
    LinkedHashMap attrs = new LinkedHashMap();

    public SOIF(String schemaName, String url)
    {
        this.schema = schemaName;
        this.url = url;
    }

    /**
     * Parses the SOIF text form of one record.
     */
    public SOIF(byte[] data) throws IOException
    {
        // Only the first record in data is used; anything after it is ignored.
        SOIF s = new SOIFInputStream(new ByteArrayInputStream(data)).readSOIF();
        if (s == null)
        {
            throw new IOException("No SOIF in data");
        }
        schema = s.schema;
        url = s.url;
        attrs = s.attrs;
    }

    public String getSchemaName()
    {
        return schema;
    }

    public String getURL()
    {
        return url;
    }

    public void insert(String name, String value)
    {
        insert(name, value, 0);
    }

    /**
     * Adds the value only where the index is free. replace overwrites.
     */
    public void insert(String name, String value, int index)
    {
        // A null at the index counts as free.
        if (getValue(name, index) == null)
        {
            replace(name, value, index);
        }
    }

    public void replace(String name, String value)
    {
        replace(name, value, 0);
    }

    public void replace(String name, String value, int index)
    {
        TreeMap v = (TreeMap) attrs.get(name);
        if (v == null)
        {
            v = new TreeMap();
            attrs.put(name, v);
        }
        v.put(Integer.valueOf(index), value);
    }

    public String getValue(String name)
    {
        return getValue(name, 0);
    }

    public String getValue(String name, int index)
    {
        TreeMap v = (TreeMap) attrs.get(name);
        return v == null ? null : (String) v.get(Integer.valueOf(index));
    }

    public boolean contains(String name)
    {
        return attrs.containsKey(name);
    }

    public void remove(String name)
    {
        attrs.remove(name);
    }

    public void remove(String name, int index)
    {
        TreeMap v = (TreeMap) attrs.get(name);
        if (v == null) return;
        v.remove(Integer.valueOf(index));
        // Dropping the empty map keeps the name out of contains and toString, and keeps
        // getMaxIndex from calling lastKey on an empty TreeMap, which throws.
        if (v.isEmpty()) attrs.remove(name);
    }

    /**
     * The attribute names, as a copy that the caller may change the record under.
     */
    public Set getAttributes()
    {
        // Removing through the record while iterating this set leaves the set unchanged.
        return new LinkedHashSet(attrs.keySet());
    }

    /**
     * One past the highest index that name holds a value at, 0 where it holds none.
     */
    public int getMaxIndex(String name)
    {
        TreeMap v = (TreeMap) attrs.get(name);
        // Gaps count: values at 0 and 3 give 4.
        return v == null ? 0 : ((Integer) v.lastKey()).intValue() + 1;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("@" + schema + " { " + url + "\n");
        for (Iterator a = attrs.keySet().iterator(); a.hasNext(); )
        {
            String name = (String) a.next();
            TreeMap v = (TreeMap) attrs.get(name);
            for (Iterator e = v.entrySet().iterator(); e.hasNext(); )
            {
                Map.Entry en = (Map.Entry) e.next();
                int index = ((Integer) en.getKey()).intValue();
                String value = (String) en.getValue();
                // "title" at 2 is written "title-2". A name "xyzzy-7" at 0 is written "xyzzy-7-0",
                // so the parser's split at the last dash gives back "xyzzy-7" and 0.
                String n = (index > 0 || name.matches(INDEXED)) ? name + "-" + index : name;
                // Bytes, not characters, since the parser reads exactly this many bytes: "é" is 1
                // character but 2 bytes.
                sb.append(n + "{" + value.getBytes(StandardCharsets.UTF_8).length + "}:\t"
                    + value + "\n");
            }
        }
        sb.append("}\n");
        return sb.toString();
    }
}
