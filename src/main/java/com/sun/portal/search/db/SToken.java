package com.sun.portal.search.db;

/**
 * The caller's token, passed to every database call. No call here reads it.
 */
public class SToken
{
    /**
     * The arguments are not kept. Tests pass null, false and false.
     */
    public SToken(Object principal, boolean isAdmin, boolean isTransient)
    {
    }
}
