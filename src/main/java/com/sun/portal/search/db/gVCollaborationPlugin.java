/*
 * Prepares incoming discussion and rating records before they are stored. handle_gv decides the
 * path. A record with rd-reference-id but no rd-discussion-id is a comment: handle_comment reads
 * the referenced record from the persistent and nonpersistent stores, then gives the comment a
 * discussion id, a depth and merged classification values. Any other record carrying rd-rating
 * goes to handle_rating, which folds the rating into the running sum, count and peak kept in the
 * persistent store. The instance fields rating_factor and which_pass, read by handle_gv, are
 * shared across calls on the single instance.
 */
package com.sun.portal.search.db;

import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.util.CSLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has a private constructor, so the static plugin field is the only instance.
 */
public class gVCollaborationPlugin
{
    // Eliminate constructor
    private gVCollaborationPlugin()
    {
    }

    // The one instance, which IndexedSOIFDb.store hands each incoming record to.
    static final gVCollaborationPlugin plugin = new gVCollaborationPlugin();

    /**
     * Fetches url from the persistent or nonpersistent store as chosen by the flag; callers treat
     * null as not found. A failure is logged with the store kind and URL, then rethrown unchanged
     * to the caller.
     */
    public SOIF store_read_rd(SToken token, IndexedSOIFDb rdc, String url,
        boolean persistent) throws Exception
    {
        SOIF result = null;
        // persistent and nonpersistent store flags
        int mflag = persistent ? IndexedSOIFDb.PERSISTENT : IndexedSOIFDb.NONPERSISTENT;
        try
        {
            result = rdc.fetch(token, url, null, mflag, null);
        }
        catch (Exception be)
        {
            CSLog.error(1, 1,
        		"store_read_rd: " + (persistent ? "persistent" : "nonpersistent") + " " + url + "\n" +
                be);
            throw be;
        }
        return result;
    }

    /**
     * Gathers the distinct values of one attribute from tsoif, then persistent, then
     * nonpersistent, each visited once and skipped when null, keeping first-seen order. Values are
     * read by index from 0 until getValue returns null. For example, tsoif [a, b] and persistent
     * [b, c] give [a, b, c].
     */
    List merge_attrs(SOIF tsoif, SOIF persistent, SOIF nonpersistent, String name)
    {
        // NOTE: persistent and nonpersistent may be null
        String attr;
        int which = 1;
        int vals = 0;
        SOIF use = tsoif;
        List result = new ArrayList();
        while (which < 4)
        {
            if (use != null)
            {
                for (vals = 0; (attr = use.getValue(name, vals)) != null; ++vals)
                {
                    if (!result.contains(attr)) result.add(attr);
                }
            }
            ++which;
            // After tsoif, step to persistent if present; otherwise the next test jumps straight
            // to nonpersistent. After nonpersistent, which becomes 4 and the loop ends.
            if (which == 2 && persistent != null)
            {
                use = persistent;
                continue;
            }
            if (which <= 3)
            {
                which = 3;
                use = nonpersistent;
                continue;
            }
            break;
        }
        return result;
    }

    void handle_gv(SToken token, IndexedSOIFDb rdc, SOIF tsoif)
        throws Exception
    {
        SOIF work = null;

        // Records already in a discussion, or not replying to anything, are not comments; for them
        // only the rating, if any, is updated, in place on tsoif.
        if (tsoif.contains("rd-discussion-id")
            || !tsoif.contains("rd-reference-id"))
        {
            if (tsoif.contains("rd-rating"))
            {
            	handle_rating(token, rdc, tsoif, rating_factor);
            }
            return;
        }

        work = handle_comment(token, rdc, tsoif);
        if (work == null)
        {
            return;
        }

        // handle_comment returns the parent's persistent record only when it has just been made a
        // discussion root, so it is saved back here.
        rdc.store(token, work, null, IndexedSOIFDb.PERSISTENT, null);

        if ((which_pass & 0x2) == 0) return;

        if (work.contains("__noreindex__")) return;
    }

    /**
     * rating_factor is added to the vote count in the average's denominator; which_pass is tested
     * as a bit set.
     */
    int rating_factor;
    int which_pass;

    /**
     * Replaces every value of name in tsoif with the list, at indexes 0 upward. An empty list
     * leaves the record's existing values untouched.
     */
    void insert_classification_in_child(List d, SOIF tsoif, String name)
    {
        String attr = null;

        if (d.size() <= 0) return;

        tsoif.remove(name);
        int i = 0;
        for (Iterator iter = d.iterator() ; iter.hasNext(); ++i)
        {
            attr = (String) iter.next();
            tsoif.insert(name, attr, i);
        }
    }

    /**
     * Acts only on a record with rd-reference-id and without rd-discussion-id, and returns the
     * parent's persistent record when that needs storing, else null. A missing persistent parent
     * is replaced by an empty placeholder with the child's schema, keyed by the reference id.
     */
    SOIF handle_comment(SToken token, IndexedSOIFDb rdc, SOIF tsoif)
        throws Exception
    {
        SOIF work = null;
        String ref_id = null;
        List new_classification = null;
        List new_rdc_classification = null;
        SOIF rdreadpersist = null;
        SOIF rdreadorig = null;
        int tdepth = 0;
        String attr = null;

        if ((ref_id = tsoif.getValue("rd-reference-id")) != null)
        {
            if (!tsoif.contains("rd-discussion-id"))
            {
                rdreadpersist = store_read_rd(token, rdc, ref_id, true);
                if (rdreadpersist == null)
                {
                    rdreadpersist = new SOIF(tsoif.getSchemaName(), ref_id);
                }

                rdreadorig = store_read_rd(token, rdc, ref_id, false);

                // With no original parent record, the comment starts its own discussion under its
                // own URL and gets no depth or classification.
                if (rdreadorig == null)
                {
                    tsoif.insert("rd-discussion-id", tsoif.getURL());
                }
                else
                {
                    // The discussion id comes from the parent; a parent without one becomes the
                    // root, with its own URL as the id.
                    if ((attr = rdreadpersist.getValue("rd-discussion-id")) != null)
                    {
                        tsoif.insert("rd-discussion-id", attr);
                    }
                    else
                    {
                        rdreadpersist.insert("rd-discussion-id", ref_id);
                        tsoif.insert("rd-discussion-id", ref_id);
                        work = rdreadpersist;
                    }

                    // Depth is the parent's plus one, e.g. 2 gives 3; a parent without depth makes
                    // the child depth 1. A non-numeric depth throws NumberFormatException.
                    if ((attr = rdreadpersist.getValue("rd-depth")) != null)
                    {
                        tdepth = Integer.parseInt(attr);
                        tsoif.insert("rd-depth", "" + (tdepth + 1));
                    }
                    else
                    {
                        tsoif.insert("rd-depth", "1");
                    }

                    // Classification is taken from the persistent parent unless it lacks the
                    // attribute, in which case the original parent is used.
                    SOIF ref_soif_for_attrs = rdreadpersist;
                    if (rdreadorig != null && (ref_soif_for_attrs == null || !ref_soif_for_attrs.contains("classification")))
                    {
                    	ref_soif_for_attrs = rdreadorig;
                    }

                    // tsoif is passed as the second source, so the parent's values come first,
                    // then the child's own.
                    new_classification = merge_attrs(ref_soif_for_attrs, tsoif, null, "classification");
                    
                    insert_classification_in_child(new_classification, tsoif, "classification");

                    ref_soif_for_attrs = rdreadpersist;
                    if (rdreadorig != null && (ref_soif_for_attrs == null || !ref_soif_for_attrs.contains("rd-classification")))
                    {
                    	ref_soif_for_attrs = rdreadorig;
                    }

                    new_rdc_classification = merge_attrs(ref_soif_for_attrs, tsoif, null, "rd-classification");
                    insert_classification_in_child(new_rdc_classification, tsoif, "rd-classification");
                }
            }
        }

        return work;
    }

    /**
     * Works only on records with rd-rating, and only when a persistent record exists for the same
     * URL; otherwise tsoif is left as it is. The results are written into tsoif; nothing is stored
     * here.
     */
    void handle_rating(SToken token, IndexedSOIFDb rdc, SOIF tsoif, int rating_factor)
        throws Exception
    {
        long sum_rating = 0;
        long num_rating = 0;
        long new_rating = 0;
        long new_sum_rating = 0;
        long new_num_rating = 0;
        long new_peak_rating = 0;
        String attr = null;
        SOIF rdread = null;
        float intermed_rating = 0;

        if ((attr = tsoif.getValue("rd-rating")) != null)
        {
            new_rating = Integer.parseInt(attr);
            rdread = store_read_rd(token, rdc, tsoif.getURL(), true);
            if (rdread == null)
            {
                return;
            }

            // With no incoming total, the incoming rating counts as one vote: sum defaults to the
            // rating, count to 1.
            if ((attr = tsoif.getValue("rd-sum-rating")) != null)
            {
                sum_rating = Integer.parseInt(attr);
            }
            else
            {
                sum_rating = new_rating;
            }

            // Stored totals default to 0, so the first vote on a record starts the running totals.
            if ((attr = rdread.getValue("rd-sum-rating")) != null)
            {
                new_sum_rating = Integer.parseInt(attr);
            }
            else
            {
                new_sum_rating = 0;
            }
            new_sum_rating += sum_rating;

            if ((attr = tsoif.getValue("rd-num-rating")) != null)
            {
                num_rating = Integer.parseInt(attr);
            }
            else
            {
                num_rating = 1;
            }

            if ((attr = rdread.getValue("rd-num-rating")) != null)
            {
                new_num_rating = Integer.parseInt(attr);
            }
            else
            {
                new_num_rating = 0;
            }
            new_num_rating += num_rating;

            if ((attr = rdread.getValue("rd-peak-rating")) != null)
            {
                new_peak_rating = Integer.parseInt(attr);
            }
            else
            {
                new_peak_rating = 0;
            }

            // Average over stored plus incoming totals, limited to the range -1..3. For example,
            // stored sum 10 and count 2 plus an incoming 3 give 13 / 3 = 4.33. That is clamped to
            // 3, and the sum becomes 3 * 3 = 9, so that sum / count stays at the clamped rating.
            intermed_rating = (float) new_sum_rating / (new_num_rating + rating_factor);
            if (intermed_rating > 3)
            {
                intermed_rating = 3;
                new_rating = 3;
                new_sum_rating = new_rating * (new_num_rating + rating_factor);
            }
            else if (intermed_rating < -1)
            {
                intermed_rating = -1;
                new_rating = -1;
                new_sum_rating = new_rating * (new_num_rating + rating_factor);
            }
            else
            {
                // Inside the range, rounds half up: 1.67 gives 2 and -0.3 gives 0, while anything
                // below -0.5, such as -0.7, becomes -1.
                new_rating = (intermed_rating < -0.5)
                    ? -1
                    : (long) (intermed_rating + 0.5);
            }

            // The peak only rises when the unrounded average exceeds it, and then takes the
            // rounded rating; with peak 2 and average 2.3 it stays 2.
            if (intermed_rating > new_peak_rating)
            {
                new_peak_rating = new_rating;
            }

            // All four values are overwritten, so the record leaves with the combined totals in
            // place of its incoming ones.
            tsoif.replace("rd-peak-rating", "" + new_peak_rating);
            tsoif.replace("rd-num-rating", "" + new_num_rating);
            tsoif.replace("rd-sum-rating", "" + new_sum_rating);
            tsoif.replace("rd-rating", "" + new_rating);
        }
    }

    static final int RDM_UNKNOWN = 0;
    static final int RDM_CSDB = 1;
    static final int RDM_SAGE = 2;
}
