package com.sun.portal.search.rdmgr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File and script helpers for setting up a search server instance.
 */
public class SearchSetup {

    void copy(String from, String to) throws Exception{
	// An existing target is overwritten. A missing source throws.
	Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Replaces every occurrence of from. A null or empty from leaves the line as it is.
     */
    String replace(String line, String from, String to){
	// String.replace with an empty target inserts to around every character: "ab" with to "x"
	// gives "xaxbx".
	if (from == null || from.length() == 0) return line;
	return line.replace(from, to);
    }

    void mkdir(String base, String name){
	// Already existing folders are fine; the result of mkdirs is ignored.
	new File(base, name).mkdirs();
    }

    /**
     * Writes the executable shell script dir/name, which runs in dir with base/pkg/bin on its PATH
     * and base/pkg/lib as its library path. Type 1 runs command as it stands; type 2 runs the Java
     * class and arguments in command with the jars of base/pkg/lib on the classpath.
     */
    void gen_script(String base, String dir, int type, int ias, String name,
		    String command, String pkg) throws Exception{
	String home = new File(base, pkg).getAbsolutePath();
	File script = new File(dir, name);
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(script)));
	out.println("#!/bin/sh");
	// If the cd fails the script stops before running anything.
	out.println("cd \"" + new File(dir).getAbsolutePath() + "\" || exit 1");
	out.println("PATH=\"" + home + "/bin:$PATH\"; export PATH");
	out.println("LD_LIBRARY_PATH=\"" + home + "/lib\"; export LD_LIBRARY_PATH");
	// Quoted so the shell leaves the * alone and java expands it to the jars. Any type but 2
	// writes command as it stands.
	if (type == 2) out.println("exec java -cp \"" + home + "/lib/*\" " + command);
	else out.println(command);
	out.close();
	// Set after close, once the file is complete.
	script.setExecutable(true);
    }
}
