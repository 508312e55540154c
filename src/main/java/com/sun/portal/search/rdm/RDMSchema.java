/*
 * Treats one SOIF record as a table of column definitions: each setter writes one property of
 * column k with SOIF.replace and each getter reads it with SOIF.getValue. All state therefore
 * lives in the wrapped record, and getSOIF returns that same object. getMaxIndex scans every
 * attribute for the highest index in use, and deleteColumn uses that bound to find the columns
 * whose SOIF-Attribute matches and clear each attribute at them.
 */
package com.sun.portal.search.rdm;

import com.sun.portal.search.soif.SOIF;

import java.util.Iterator;

/**
 * The schema of schema.rdm, one SOIF. Each column is an index I: its properties are the values
 * at index I of the attributes that the accessors name. Indexes may have gaps.
 */
public class RDMSchema
{
    SOIF soif;

    public RDMSchema(SOIF soif)
    {
        this.soif = soif;
    }

    public SOIF getSOIF()
    {
        return soif;
    }

    /**
     * One past the highest column index in use.
     */
    public int getMaxIndex()
    {
        // Starting at 0 makes a schema with no attributes give 0. For example, SOIF-Attribute at
        // 0, 1 and 3 with Description at 0 gives max(4, 1) = 4.
        int max = 0;
        for (Iterator a = soif.getAttributes().iterator(); a.hasNext(); )
        {
            max = Math.max(max, soif.getMaxIndex((String) a.next()));
        }
        return max;
    }

    /**
     * Removes every value at the index whose SOIF-Attribute is name.
     */
    public void deleteColumn(String name)
    {
        // Read once, which holds because removals never raise it. Every matching index is cleared,
        // so duplicate names go too, and a gap has no SOIF-Attribute and never matches.
        int max = getMaxIndex();
        for (int k = 0; k < max; ++k)
        {
            if (name.equals(getSOIFAttribute(k)))
            {
                // getAttributes is a copy, so SOIF.remove may drop an attribute it empties while
                // this loop runs.
                for (Iterator a = soif.getAttributes().iterator(); a.hasNext(); )
                {
                    soif.remove((String) a.next(), k);
                }
            }
        }
    }

    public String getSOIFAttribute(int k)
    {
        return soif.getValue("SOIF-Attribute", k);
    }

    public void setSOIFAttribute(int k, String value)
    {
        // Overwrites any value already at k, unlike SOIF.insert.
        soif.replace("SOIF-Attribute", value, k);
    }

    public void setDescription(int k, String value)
    {
        soif.replace("Description", value, k);
    }

    public void setDataType(int k, String value)
    {
        soif.replace("Data-Type", value, k);
    }

    public String getIsInternal(int k)
    {
        return soif.getValue("Is-Internal", k);
    }

    public void setIsInternal(int k, String value)
    {
        soif.replace("Is-Internal", value, k);
    }

    public void setAliases(int k, String value)
    {
        soif.replace("Aliases", value, k);
    }

    public void setIsAlertable(int k, String value)
    {
        soif.replace("Is-Alertable", value, k);
    }

    public void setTableName(int k, String value)
    {
        soif.replace("Table-Name", value, k);
    }

    public void setColumnName(int k, String value)
    {
        soif.replace("Column-Name", value, k);
    }

    public void setSysTableName(int k, String value)
    {
        soif.replace("System-Table-Name", value, k);
    }

    public void setSysColumnName(int k, String value)
    {
        soif.replace("System-Column-Name", value, k);
    }

    public void setInRoot(int k, String value)
    {
        soif.replace("In-Root", value, k);
    }

    public void setIndexAttribute(int k, String value)
    {
        soif.replace("Index-Attribute", value, k);
    }
}
