package com.sun.portal.search.db;

import com.sun.portal.search.soif.SOIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A database of SOIF records on disk. The root file maps each database name to its partition
 * files and to the index of which partition holds each URL. A partition file maps each of its
 * URLs to two copies in SOIF text: the main one and the persistent one. Every change is written
 * before the call returns.
 */
public class IndexedSOIFDb implements RDMDb
{
    /**
     * Distinct bits tested with & in store and fetch. Both may be set in one flags value.
     */
    static final int PERSISTENT = 16777216;
    static final int NONPERSISTENT = 33554432;

    String root = null;
    // null for a handle from partopen: its index lives in the handle only
    String name = null;
    String parts[] = null;
    // one map a partition: URL -> String[] { main, persistent }
    LinkedHashMap data[] = null;
    // URL -> Integer partition
    LinkedHashMap index = null;

    /**
     * Writes empty partitions and enters them under name in the root file.
     */
    public static void create(SToken token, String root, String name, String partitions[])
        throws Exception
    {
        // A first create starts a new root map and later ones add to it. Reusing a name rewrites
        // its partitions empty and replaces its entry.
        HashMap dbs = new File(root).exists() ? (HashMap) load(root) : new HashMap();
        for (int i = 0; i < partitions.length; ++i)
        {
            // Partitions are written before the root entry that names them.
            save(partitions[i], new LinkedHashMap());
        }
        dbs.put(name, new Object[] { partitions, new LinkedHashMap() });
        save(root, dbs);
    }

    /**
     * Removes the entry of name and its partition files, and the root file once it is empty.
     */
    public static void drop(SToken token, String root, String name) throws Exception
    {
        HashMap dbs = (HashMap) load(root);
        // An unknown name throws before any file is deleted or saved.
        Object entry[] = (Object[]) dbs.remove(name);
        if (entry == null)
        {
            throw new Exception("No database " + name + " in " + root);
        }
        String partitions[] = (String[]) entry[0];
        for (int i = 0; i < partitions.length; ++i)
        {
            // The result of delete is ignored, so an already missing partition file does not stop
            // the drop.
            new File(partitions[i]).delete();
        }
        // Deleting the root file when it is empty lets a later create start a new one.
        if (dbs.isEmpty()) new File(root).delete();
        else save(root, dbs);
    }

    public void open(SToken token, String root, String name, int maxopen, int bpf)
        throws Exception
    {
        // A missing root file throws FileNotFoundException from the stream.
        Object entry[] = (Object[]) ((HashMap) load(root)).get(name);
        if (entry == null)
        {
            throw new Exception("No database " + name + " in " + root);
        }
        // No field changes until the entry is found.
        this.root = root;
        this.name = name;
        parts = (String[]) entry[0];
        // This is the map held in the root file. store and purge change it, and save_root writes
        // it back.
        index = (LinkedHashMap) entry[1];
        data = new LinkedHashMap[parts.length];
        for (int i = 0; i < parts.length; ++i)
        {
            data[i] = (LinkedHashMap) load(parts[i]);
        }
    }

    /**
     * Opens the one partition file. Its index is built from what it holds and is not written to
     * the root: reindex through open finds what was stored here.
     */
    public void partopen(String root, String partition, int maxopen, int bpf) throws Exception
    {
        parts = new String[] { partition };
        data = new LinkedHashMap[] { (LinkedHashMap) load(partition) };
        // Every URL maps to 0, since the handle has only this one partition.
        index = new LinkedHashMap();
        build_index();
    }

    public void close(SToken token)
    {
        // Any later call but open or partopen will find null maps.
        data = null;
        index = null;
    }

    public int count(SToken token, Object txn)
    {
        // Counts main copies only. A URL stored with PERSISTENT alone is indexed but not counted.
        int n = 0;
        for (Iterator i = index.keySet().iterator(); i.hasNext(); )
        {
            if (copy((String) i.next(), 0) != null) ++n;
        }
        return n;
    }

    /**
     * Flag PERSISTENT writes the persistent copy only, NONPERSISTENT the main copy only, 0 both.
     * Every record but a persistent-only one goes through the collaboration plugin first.
     */
    public void store(SToken token, SOIF soif, Object view, int flags, Object txn)
        throws Exception
    {
        // The plugin runs before the text is taken, so its changes to soif are what gets stored.
        // An exception from it stops the store before any write.
        if ((flags & PERSISTENT) == 0)
        {
            gVCollaborationPlugin.plugin.handle_gv(token, this, soif);
        }
        String url = soif.getURL();
        String text = soif.toString();
        Integer at = (Integer) index.get(url);
        // A known URL keeps its partition. floorMod keeps a new one in range for a negative hash:
        // hashCode -7 with 2 parts gives 1, where % would give -1. With no partitions a new URL
        // throws ArithmeticException.
        int p = at != null ? at.intValue() : Math.floorMod(url.hashCode(), parts.length);
        String copies[] = (String[]) data[p].get(url);
        if (copies == null)
        {
            // The copy that the flags skip stays null for a new URL.
            copies = new String[2];
        }
        if ((flags & PERSISTENT) == 0) copies[0] = text;
        // With both flags set neither copy is written, but the URL is still indexed and saved.
        if ((flags & NONPERSISTENT) == 0) copies[1] = text;
        data[p].put(url, copies);
        index.put(url, Integer.valueOf(p));
        // The partition is written before the root, and the whole root file is reread and
        // rewritten on every store.
        save(parts[p], data[p]);
        save_root();
    }

    /**
     * Flag PERSISTENT reads the persistent copy, anything else the main one.
     */
    public SOIF fetch(SToken token, String url, Object view, int flags, Object txn)
        throws Exception
    {
        String text = copy(url, (flags & PERSISTENT) != 0 ? 1 : 0);
        // Each fetch parses a new SOIF, so changing the result leaves the stored text as it was.
        return text == null ? null : new SOIF(text.getBytes(StandardCharsets.UTF_8));
    }

    public void purge(SToken token, Object txn) throws Exception
    {
        for (int i = 0; i < parts.length; ++i)
        {
            data[i].clear();
            // Files are rewritten as empty maps, not deleted, so the handle stays open and usable.
            save(parts[i], data[i]);
        }
        index.clear();
        save_root();
    }

    /**
     * Rebuilds the index from what the partitions hold.
     */
    public void reindex(SToken token, Object txn) throws Exception
    {
        // A URL held by two partitions ends up indexed under the later one.
        build_index();
        save_root();
    }

    /**
     * The main (0) or persistent (1) copy of url, found through the index, or null.
     */
    String copy(String url, int which)
    {
        Integer p = (Integer) index.get(url);
        String copies[] = p == null ? null : (String[]) data[p.intValue()].get(url);
        // which is 0 for the main copy and 1 for the persistent one.
        return copies == null ? null : copies[which];
    }

    void build_index()
    {
        // Cleared first, so URLs that no partition holds any more leave the index.
        index.clear();
        for (int i = 0; i < data.length; ++i)
        {
            for (Iterator u = data[i].keySet().iterator(); u.hasNext(); )
            {
                index.put(u.next(), Integer.valueOf(i));
            }
        }
    }

    void save_root() throws Exception
    {
        // A handle from partopen never writes the root.
        if (name == null) return;
        // Rereading the root keeps entries of other names written since open. Only this name's
        // entry is replaced.
        HashMap dbs = (HashMap) load(root);
        dbs.put(name, new Object[] { parts, index });
        save(root, dbs);
    }

    static Object load(String file) throws Exception
    {
        // Reads the whole file as one serialized object.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return in.readObject();
        }
    }

    static void save(String file, Object o) throws Exception
    {
        // Replaces the whole file with one serialized object.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(o);
        }
    }
}
