package com.sun.portal.search.soif;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the records of SOIF text one at a time. This is the one parser of the text form that
 * SOIF.toString writes; new SOIF(byte[]) uses it too.
 */
public class SOIFInputStream
{
    InputStream in;

    public SOIFInputStream(String file) throws IOException
    {
        this(new FileInputStream(file));
    }

    SOIFInputStream(InputStream in)
    {
        // Buffered because the parser reads one byte at a time.
        this.in = new BufferedInputStream(in);
    }

    /**
     * Returns the next record, or null at the end of the input.
     */
    public SOIF readSOIF() throws IOException
    {
        int c;
        // Skips anything before '@', including text between records.
        while ((c = in.read()) != -1 && c != '@')
            ;
        if (c == -1)
        {
            return null;
        }
        // The header is one line: schema before '{', URL after it, both trimmed. A header with no
        // newline throws from readTo.
        String head = readTo(in.read(), '\n');
        int brace = head.indexOf('{');
        if (brace < 0)
        {
            throw new IOException("SOIF header without '{': " + head);
        }
        SOIF s = new SOIF(head.substring(0, brace).trim(), head.substring(brace + 1).trim());
        for ( ; ; )
        {
            // Skipping '\r' lets CRLF text parse.
            while ((c = in.read()) == ' ' || c == '\t' || c == '\r' || c == '\n')
                ;
            // End of input here passes -1 to readTo, which throws.
            if (c == '}')
            {
                return s;
            }
            String name = readTo(c, '{').trim();
            // A length that is not a number throws NumberFormatException.
            int len = Integer.parseInt(readTo(in.read(), '}').trim());
            if (in.read() != ':' || in.read() != '\t')
            {
                throw new IOException("SOIF attribute " + name + " without ':<TAB>'");
            }
            // Read by count, not to the end of the line, so a value may hold newlines, braces or
            // tabs.
            byte value[] = in.readNBytes(len);
            if (value.length < len)
            {
                throw new IOException("SOIF ends inside " + name + " of " + s.getURL());
            }
            int index = 0;
            // "title-2" becomes title at 2, and "xyzzy-7-0" becomes "xyzzy-7" at 0, matching what
            // SOIF.toString writes.
            if (name.matches(SOIF.INDEXED))
            {
                int dash = name.lastIndexOf('-');
                index = Integer.parseInt(name.substring(dash + 1));
                name = name.substring(0, dash);
            }
            // A repeated name and index keeps the later value.
            s.replace(name, new String(value, StandardCharsets.UTF_8), index);
        }
    }

    /**
     * Returns the UTF-8 text from the byte c up to the byte stop, which is read and dropped.
     */
    String readTo(int c, int stop) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // c is the first byte, already read by the caller. The stop byte is consumed, not
        // returned.
        for ( ; c != stop; c = in.read())
        {
            if (c == -1)
            {
                throw new IOException("SOIF ends before '" + (char) stop + "'");
            }
            b.write(c);
        }
        // Decoded only once all bytes are in, so multi-byte characters stay whole.
        return b.toString(StandardCharsets.UTF_8);
    }

    public void close() throws IOException
    {
        in.close();
    }
}
