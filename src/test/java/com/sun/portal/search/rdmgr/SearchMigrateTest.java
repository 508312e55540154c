/*
 * Runs SearchMigrate.main on small old-instance trees written under migrate/ in the working
 * folder, and checks both the files it writes and its closing message on a captured System.out.
 * Each test deletes the tree first and sets SearchMigrate's private static oldversion by
 * reflection, so every test starts from the same value. Two forms of main are used: 60to62 with an
 * install base and one instance, and a full migration from an old instance to a new one.
 * modifySchema and create_filter_files are also called directly on single folders.
 */
package com.sun.portal.search.rdmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/**
 * Migrates instances that the tests write under target/work/migrate, with the rdmgr stand-in
 * under stubs/ as the new install base.
 */
public class SearchMigrateTest
{
    /**
     * Relative to the working folder, then made absolute, so the paths passed to main and compared
     * in the written files are full paths.
     */
    File top = new File("migrate").getAbsoluteFile();
    String old = top + "/https-nick";
    /**
     * The install base passed to main; if the basedir property is unset, the string becomes
     * "null/stubs".
     */
    String stubs = System.getProperty("basedir") + "/stubs";

    /**
     * A schema record with columns 0, 1 and 3, leaving a gap at 2. Column 0 is title with
     * Is-Internal yes, column 1 is author with an empty Is-Internal, and column 3 is gv-rating.
     * Each length prefix counts UTF-8 bytes, e.g. {5} for title.
     */
    static final String SCHEMA = "@Schema { -\nSOIF-Attribute{5}:\ttitle\nIs-Internal{3}:\tyes\n"
        + "SOIF-Attribute-1{6}:\tauthor\nIs-Internal-1{0}:\t\nSOIF-Attribute-3{9}:\tgv-rating\n}\n";

    @Before
    public void fresh() throws Exception
    {
        if (top.exists())
        {
            try (Stream<Path> s = Files.walk(top.toPath()))
            {
                // Deepest paths first, so each folder is already empty when it is deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // A static field keeps whatever an earlier test left in it, so it is reset here by
        // reflection because it is private.
        Field f = SearchMigrate.class.getDeclaredField("oldversion");
        f.setAccessible(true);
        f.set(null, "301csp1");
    }

    void write(String file, String text) throws Exception
    {
        new File(file).getParentFile().mkdirs();
        Files.write(new File(file).toPath(), text.getBytes("UTF-8"));
    }

    String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    String main(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try
        {
            // Errors are expected to be printed by main rather than thrown, as
            // wrongArgumentsAndMissingFiles reads them from this output.
            SearchMigrate.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return b.toString();
    }

    void oldInstance() throws Exception
    {
        String c = old + "/config/";
        write(c + "csid.conf", "csid=x-catalog://old:80/a\nnsir-collection-name=x\n");
        write(c + "rdm.conf", "disable-rdm-log=true\n");
        // The old database path points into the old tree; the migration is expected to turn it
        // into a database-root under the new instance.
        write(c + "server.rdm", "compass-database=" + old + "/db/root.db\ncompass-database-cache-size-kb=9\n");
        write(c + "process.conf", "version=3.01Csp1 and 3.01C or 3.01C\n");
        String[] plain = { "filter.conf", "import.conf", "filterrules.conf", "convert.conf",
            "classification.conf", "mime.types", "template.htm" };
        // Each plain file names itself with a relative ./config path, so its rewriting can be
        // checked after the copy.
        for (String p : plain) write(c + p, "file=./config/" + p + "\n");
        write(c + "schema.rdm", SCHEMA);
        write(c + "default.cfg", "charset latin1\ntemplate x\n");
        write(c + "alias.conf", "# comment\ntitle t1 t2\n");
        write(c + "gvlist.conf", "include\nauthor\n");
        write(c + "taxonomy.rdm", "@Classification { Root\n}\n");
        // Two records that the migration is expected to load into the new db/default.soif.
        write(old + "/tmp/migration60.soif", "@DOCUMENT { http://a/1\n}\n@DOCUMENT { http://a/2\n}\n");
        write(old + "/robot/state", "");
    }

    @Test
    public void migrate60to62() throws Exception
    {
        // 60to62 works in place on sr. It is expected to add rd- columns to schema.rdm
        // (rd-last-changed at 5, rd-num-rating at 12), drop every gv- entry, write three
        // executable scripts, and append a quoted libpath line.
        write(top + "/sr/config/schema.rdm", SCHEMA);
        write(top + "/sr/config/search.conf", "csid=x\n");
        assertEquals("6.0/6.1 to 6.2 search migration completed\n",
            main("60to62", stubs, top + "/sr"));
        String schema = read(top + "/sr/config/schema.rdm");
        assertTrue(schema.contains("SOIF-Attribute-5{15}:\trd-last-changed\n"));
        assertTrue(schema.contains("SOIF-Attribute-12{13}:\trd-num-rating\n"));
        assertFalse(schema.contains("gv-"));
        for (String s : new String[] { "run-cs-cli", "StartRobot", "StopRobot" })
            assertTrue(new File(top + "/sr/" + s).canExecute());
        // matches needs the whole text, so search.conf must hold exactly the old csid line
        // followed by one libpath line.
        assertTrue(read(top + "/sr/config/search.conf").matches("csid=x\nlibpath=\"[^\n]*/SUNWps/lib:[^\n]*\"\n"));
    }

    @Test
    public void migrateInstance() throws Exception
    {
        oldInstance();
        String n = top + "/new";
        // Of the arguments, the seventh is expected to become the csid in search.conf and the
        // eighth the charset appended to converter.cfg.
        assertEquals("Migration completed\n",
            main(top.toString(), old, "no", stubs, "nick", n, "x-catalog://new:80/b", "utf8"));
        // The new csid comes first and security-mode is OFF, while the setting from rdm.conf is
        // carried to the end of the file.
        assertTrue(read(n + "/config/search.conf").startsWith("csid=x-catalog://new:80/b\nsecurity-mode=OFF\n"));
        assertTrue(read(n + "/config/search.conf").endsWith("=10\ndisable-rdm-log=true\n"));
        // Every version string in process.conf is expected to be rewritten, and the file to be
        // renamed robot.conf.
        assertEquals("version=6.2 and 6.2 or 6.2\n", read(n + "/config/robot.conf"));
        // The compass- keys become database-root, which holds the new db folder, and
        // database-cache-size-kb, which keeps the old value 9.
        assertEquals("database-root=" + n + "/db\ndatabase-cache-size-kb=9\n", read(n + "/config/server.rdm"));
        assertEquals("file=" + n + "/config/mime.types\n", read(n + "/config/mime.types"));
        // default.cfg becomes converter.cfg: the old charset line is commented out, template
        // points into the new config folder, and the given charset is appended, each keyword
        // padded by eight spaces.
        assertEquals("#charset        latin1\ntemplate        " + n + "/config/converter.template\ncharset        utf8\n",
            read(n + "/config/converter.cfg"));
        String schema = read(n + "/config/schema.rdm");
        // alias.conf's title line becomes Aliases t1,t2 on column 0. Under gvlist include author,
        // title is not alertable (0) while author is (1).
        assertTrue(schema.contains("Aliases{5}:\tt1,t2\nIs-Alertable{1}:\t0\nIs-Alertable-1{1}:\t1\n"));
        assertTrue(schema.contains("SOIF-Attribute-6{16}:\trd-reference-url\n"));
        assertEquals("@Classification { Root\n}\n", read(n + "/db/taxonomy.soif"));
        // Counting pieces split at @ and subtracting one leaves the two migration60 records.
        assertEquals(2, read(n + "/db/default.soif").split("@").length - 1);
        assertTrue(new File(n + "/robot/state").exists());

        // On a second run, the existing csid is expected to stay although a new one is passed. The
        // discussion file is copied as it is, and the migration62 record is added to default.soif,
        // making three records.
        write(old + "/tmp/discussion62.soif", "@DOCUMENT { http://a/d\n}\n");
        write(old + "/tmp/migration62.soif", "@DOCUMENT { http://a/3\n}\n");
        main(top.toString(), old, "no", stubs, "nick", n, "ignored", "utf8");
        assertTrue(read(n + "/config/search.conf").startsWith("csid=x-catalog://new:80/b\n"));
        assertEquals("@DOCUMENT { http://a/d\n}\n", read(n + "/db/discussion.soif"));
        assertEquals(3, read(n + "/db/default.soif").split("@").length - 1);
    }

    @Test
    public void from301bSkipsWhatItLacks() throws Exception
    {
        oldInstance();
        // The renamed gvList.conf and the ninth argument 301b still allow the run to complete, but
        // it is expected to skip server.rdm, convert.conf, converter.cfg and the robot state.
        new File(old + "/config/gvlist.conf").renameTo(new File(old + "/config/gvList.conf"));
        String n = top + "/new";
        assertEquals("Migration completed\n", main(top.toString(), old, "y", stubs, "nick", n, "c", "utf8", "301b"));
        assertFalse(new File(n + "/config/server.rdm").exists());
        assertFalse(new File(n + "/config/convert.conf").exists());
        assertFalse(new File(n + "/config/converter.cfg").exists());
        assertFalse(new File(n + "/robot/state").exists());
    }

    @Test
    public void wrongArgumentsAndMissingFiles() throws Exception
    {
        // Two usage errors, 61to62 with two arguments and a single argument, each print the usage
        // text instead of migrating.
        assertTrue(main("61to62", "a", "b").startsWith("Usage:"));
        assertTrue(main("a").startsWith("Usage:"));
        oldInstance();
        // The missing mime.types is expected to surface as a wrapped FileNotFoundException that
        // main prints.
        new File(old + "/config/mime.types").delete();
        assertTrue(main(top.toString(), old, "no", stubs, "nick", top + "/new", "c", "utf8")
            .startsWith("java.lang.Exception: Error during instance migrate: java.io.FileNotFoundException"));
    }

    @Test
    public void gvlistExcludeAndIsInternal() throws Exception
    {
        write(top + "/o/alias.conf", "");
        write(top + "/o/gvlist.conf", "# listed are not alertable\nexclude\ntitle\n");
        // Column 1 gets Is-Internal 7, with its length prefix changed to {1} to match.
        write(top + "/n/schema.rdm", SCHEMA.replace("Is-Internal-1{0}:\t", "Is-Internal-1{1}:\t7"));
        new SearchMigrate().modifySchema(top + "/o", top + "/n");
        String schema = read(top + "/n/schema.rdm");
        // title's yes is expected to become 1 while author's 7 is kept. With exclude, the listed
        // title gets Is-Alertable 0, the unlisted columns 1 and 3 get 1, and the gap at 2 gets
        // nothing.
        assertTrue(schema.contains("Is-Internal{1}:\t1\nIs-Internal-1{1}:\t7\n"));
        assertTrue(schema.contains("Is-Alertable{1}:\t0\nIs-Alertable-1{1}:\t1\nIs-Alertable-3{1}:\t1\n"));
    }

    @Test
    public void converterKeepsOneActiveUtf8Charset() throws Exception
    {
        // Only the first active utf8 charset stays active. A commented line stays as written, and
        // any other active charset is commented out with padded spacing.
        write(top + "/o/config/default.cfg", "charset utf8\n#charset utf8\ncharset sjis\n");
        new File(top + "/n/config").mkdirs();
        new SearchMigrate().create_filter_files("", top + "/o", top + "/n");
        assertEquals("charset utf8\n#charset utf8\n#charset        sjis\n", read(top + "/n/config/converter.cfg"));
        // With no active charset, the first commented utf8 in any letter case, here UTF8, is
        // turned on and padded, and the rest stay commented.
        write(top + "/o/config/default.cfg", "#charset latin1\n#charset UTF8\n#charset utf8\n");
        new SearchMigrate().create_filter_files("", top + "/o", top + "/n");
        assertEquals("#charset latin1\ncharset        UTF8\n#charset utf8\n", read(top + "/n/config/converter.cfg"));
    }
}
