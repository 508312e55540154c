package com.sun.portal.search.db;

import com.sun.portal.search.soif.SOIF;

/**
 * A database of SOIF records keyed by URL.
 */
public interface RDMDb
{
    /** Cursor operation: the next record. */
    int DB_NEXT = 16;

    void open(SToken token, String root, String name, int maxopen, int bpf) throws Exception;

    void close(SToken token) throws Exception;

    /**
     * IndexedSOIFDb counts only records that have a main copy.
     */
    int count(SToken token, Object txn) throws Exception;

    /**
     * In IndexedSOIFDb, flags choose which of the two stored copies are written.
     */
    void store(SToken token, SOIF soif, Object view, int flags, Object txn) throws Exception;

    /**
     * Returns null when the URL is not stored.
     */
    SOIF fetch(SToken token, String url, Object view, int flags, Object txn) throws Exception;

    /**
     * Empties the database; the handle stays open.
     */
    void purge(SToken token, Object txn) throws Exception;
}
