package com.sun.portal.search.soif;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes records to a file in the SOIF text form that SOIFInputStream reads.
 */
public class SOIFOutputStream
{
    OutputStream out;

    public SOIFOutputStream(String file) throws IOException
    {
        // Buffered: output may not reach the file until close.
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    public void write(SOIF s) throws IOException
    {
        // The same bytes whose UTF-8 lengths toString counted.
        out.write(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void close() throws IOException
    {
        out.close();
    }
}
