/*
 * Migrates a search server instance's configuration, schema and document data to a newer layout,
 * driven from main. With eight or nine arguments, migrate_instance first sets up or reuses the
 * target instance directory. It then rewrites each old config file line by line through delete and
 * replace tables and regenerates the converter config. Next it patches the schema (aliases,
 * alertable flags, new rd- attributes) and runs run-cs-cli rdmgr to import the taxonomy and
 * exported documents. With three arguments starting 60to62, migrate_60to62 only upgrades an
 * existing schema.rdm and search.conf and calls gen_script for three scripts. The static
 * oldversion and the search_list field are state shared across steps, so main must set oldversion
 * first and store_conf_files must run before search.conf is written.
 */
package com.sun.portal.search.rdmgr;

import com.sun.portal.search.rdm.RDMSchema;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;
import com.sun.portal.search.util.SearchConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SearchMigrate extends SearchSetup {

    /**
     * Source release tag; main may overwrite it from the ninth argument. The values 301b and
     * 301csp1 select which files and file names are used in create_filter_files, create_conf_file,
     * modifySchema and the robot copy.
     */
    private static String oldversion = "301csp1";
    /**
     * Last line of the old rdm.conf containing disable-rdm-log, set by store_conf_files and
     * appended to the new search.conf by create_conf_file; it stays null when no such line exists,
     * and then nothing is appended.
     */
    private String search_list = null;

    /**
     * Builds newbox/config/converter.cfg from oldbox/config/default.cfg, forcing the charset to
     * utf8 and redirecting the template entry; for 301b sources nothing is written at all.
     */
    void create_filter_files(String oldbase, String oldbox, String newbox)
  throws Exception{
	if (oldversion.equals("301b")) return;
	String line = null;
	BufferedReader in = null;
	PrintWriter out = null;
	String charset = null;
	boolean utf8 = false;
	try{
            String conf = oldbox + File.separator + "config" + File.separator + "default.cfg";
            in =  new BufferedReader(new FileReader(conf));
	    conf = newbox + File.separator + "config" + File.separator + "converter.cfg";
	    out = new PrintWriter(new BufferedWriter(new FileWriter(conf)));
	    while ((line=in.readLine())!=null){
		// A live charset line is kept only when it already names utf8; any other value is
		// commented out. substring(7) skips the word charset, so charset iso-8859-1 yields
		// #charset        iso-8859-1.
		if (line.startsWith("charset")) {
		    charset = line.substring(7).trim();
		    if (charset.equalsIgnoreCase("utf8")) {
			utf8 = true;
			out.println(line);
		    }
		    else out.println("#charset        "+charset);
		}else if (!utf8 && line.startsWith("#charset")) {
		    charset = line.substring(8).trim();
		    if (charset.equalsIgnoreCase("utf8")) {
			out.println("charset        "+charset);
			utf8 = true;
		    }else{
			out.println(line);
		    }
		}else if (line.startsWith("template")) {
		    String t1 = oldbox + File.separator + "config" + File.separator + "template.htm";
		    String t2 = newbox + File.separator + "config" + File.separator + "converter.template";
		    copy(t1, t2);
		    out.println("template        " + t2);
		}else{
		    out.println(line);
		}
	    }
	    // Guarantees a utf8 setting: if no line enabled it, one is appended at the end, after the
	    // commented-out old charset.
	    if (!utf8) out.println("charset        utf8");
	}finally{
	    if(in != null) in.close();
	    if(out != null) out.close();
	}
      }

      /**
       * Inserts a web-app element with the given uri and a dir of sr/web-apps/ps after each line
       * that trims to <vs> (case-insensitive). The edited text goes to filename.bak first and is
       * only copied over filename when reading and writing succeeded; on failure a message is
       * printed and the original is left as it was.
       */
      void create_web_app(String filename, String uri, String sr) throws Exception{
        boolean success = true;
        String line = null;
        String old_filename = filename + ".bak";
        BufferedReader in = null;
        PrintWriter out = null;
        try{
            in =  new BufferedReader(new FileReader(filename));
            out = new PrintWriter(new BufferedWriter(new FileWriter(old_filename)));
            while ((line=in.readLine())!=null){
              out.println(line);
              if (line.trim().equalsIgnoreCase("<vs>")) {
                out.println("<web-app uri=\""+uri+"\" dir=\""+sr+File.separator+"web-apps"+File.separator+"ps"+"\" enable=\"true\"/>");
              }
            }
          }catch (Exception e){
            System.out.print("Failed to modify web-apps.xml");
            success = false;
          }
          if(in != null) in.close();
          if(out != null) out.close();
          if (success){
            copy(old_filename, filename);
            File f = new File(old_filename);
            f.delete();
          }
        }

	/**
	 * Scans search_box/rdm.conf and keeps the last line mentioning disable-rdm-log in search_list.
	 * It must run before create_conf_file handles search.conf, which appends that line.
	 */
	void store_conf_files(String search_box)
      throws Exception{
	String line = null;
	BufferedReader in = null;
	try{
	    String conf[] = {
		"rdm.conf"};
	    for (int i=0; i<conf.length; i++){
		String filename = search_box + File.separator + conf[i];
		in =  new BufferedReader(new FileReader(filename));
		while ((line=in.readLine())!=null){
		    if (line.indexOf("disable-rdm-log") >= 0){
			search_list = line;
		    }
		}
	    }
	}finally{
	    if(in != null) in.close();
	}
      }

      /**
       * Copies one config file from oldbox to newbox under old_name, dropping every line that
       * contains any delete entry and passing each kept line through all replace_from/replace_to
       * pairs in order. search.conf and robot.conf are read from csid.conf and process.conf in the
       * old directory but written under their own names. replace_to must be at least as long as
       * replace_from, since only replace_from's length bounds the loop.
       */
      void create_conf_file(String oldbox, String newbox, String old_name,
		    String[] delete, String[] replace_from, String[] replace_to)
      throws Exception{
	int i_replace = replace_from.length;
	int i_delete = delete.length;
	String name = old_name;
	if (old_name.equalsIgnoreCase("search.conf")){
	    name = "csid.conf";
	}
	if (old_name.equalsIgnoreCase("robot.conf")){
	    name = "process.conf";
	}

	// server.rdm is migrated only from 301csp1 sources and convert.conf is skipped for 301b, so
	// neither file is created in those cases.
	if (old_name.equalsIgnoreCase("server.rdm") &&
	    !oldversion.equals("301csp1")) return;
	if (old_name.equalsIgnoreCase("convert.conf") &&
	    oldversion.equals("301b")) return;

	String line = null;
	BufferedReader in = null;
	PrintWriter out = null;
	try{
	    String conf = oldbox + File.separator + name;
	    in =  new BufferedReader(new FileReader(conf));
	    conf = newbox + File.separator + old_name;
	    out = new PrintWriter(new BufferedWriter(new FileWriter(conf)));
	    while ((line=in.readLine())!=null){
		boolean process = true;
		for (int d=0; d<i_delete; d++){
		    if (line.indexOf(delete[d]) >= 0){
			process = false;
			break;
		    }
		}
		if (process){
		    for (int x=0; x<i_replace; x++){
			// Pairs apply cumulatively, each to the result of the previous one, so the order of
			// the tables built in migrate_instance decides the final text.
			line = replace(line, replace_from[x], replace_to[x]);
		    }

		    // Any line that mentions database-root after the replacements, including one just
		    // renamed from compass-database, also has /root.db passed to replace with an empty
		    // replacement.
		    if (line.indexOf("database-root") >= 0){
			line = replace(line, "/root.db", "");
		    }
		    out.println(line);
		}
	    }

	    // For search.conf only, fixed security and category-editor settings are appended after the
	    // copied lines, followed by the disable-rdm-log line captured by store_conf_files when one
	    // was found.
	    if (old_name.equalsIgnoreCase("search.conf")){
		out.println("security-mode=OFF");
		out.println("security-manager=com.sun.portal.search.rdmserver.DSameSecurityManager");
		out.println("security-dsame-group=OFF");
		String s = "admin-category_editor_nodes_per_page=25,50,100,250,"+
			   "500,-1";
		out.println(s);
		out.println(
		   "admin-category_editor_max_combo_element=10");
		if (search_list != null) {
		    out.println(search_list);
		}
	    }
	}finally{
	    if(in != null) in.close();
	    if(out != null) out.close();
	}
      }

      /**
       * Reads alias definitions from oldbox/alias.conf and the alert attribute list from the
       * gvlist file, then rewrites newbox/schema.rdm in place. For each entry it normalises
       * IsInternal and sets aliases and the IsAlertable flag. newbox/schema.rdm must already
       * exist, so create_conf_file has to have produced it first.
       */
      public void modifySchema(String oldbox, String newbox)
      throws Exception
      {
       String conf_file = oldbox + File.separator + "alias.conf";
       FileReader f_conf_file = null;
       BufferedReader br_conf_file  = null;
       String line = null;
       StringBuffer alias = null;
       String sf = null;
       String sa = null;
       ArrayList attrList = null;
       ArrayList aliasList = null;


       try {
           f_conf_file = new FileReader(conf_file);
           br_conf_file = new BufferedReader(f_conf_file);
           StringTokenizer st = null;
           boolean firstToken = true;
           attrList = new ArrayList();
           aliasList = new ArrayList();

           // Each non-comment line is an attribute followed by its aliases, joined with commas:
           // title ti t yields attribute title with aliases ti,t. A line holding only the
           // attribute gets an empty alias string, and whitespace-only lines are skipped. attrList
           // and aliasList stay index-aligned.
           while ((line = br_conf_file.readLine()) != null){
               if (!line.startsWith("#")) {
                   alias = new StringBuffer("");
                   st = new StringTokenizer(line);
                   if (st.countTokens() < 1){
                       continue;
                   }
                   sf = st.nextToken();
                   firstToken = true;
                   sa = null;

                   while (st.hasMoreTokens()){
                       sa = st.nextToken();
                       if (!firstToken)
                           alias.append(",");
                       alias.append(sa);
                       if (firstToken)
                           firstToken = false;
                   }
                   aliasList.add(alias.toString().trim());
                   attrList.add(sf.trim());
               }
           } // end while line != null
           br_conf_file.close();
       } catch(Exception e) {
           // A read or parse failure is reported with the file name only; the underlying
           // exception's message is not included.
           throw new Exception("Can't read file ["+conf_file+"]");
       }

       String gvfile = oldbox + File.separator + "gvlist.conf";
       // 301b releases spell the file gvList.conf; other releases use gvlist.conf.
       if (oldversion.equals("301b")) {
         gvfile = oldbox + File.separator + "gvList.conf";
       }
       FileReader f_gv_file = null;
       BufferedReader br_gv_file  = null;
       boolean incl = true;
       boolean seenCheck = false;
       ArrayList gvList = null;

       try {
           f_gv_file = new FileReader(gvfile);
           br_gv_file = new BufferedReader(f_gv_file);

           // attributes listed in the gvlist file
           gvList = new ArrayList();
           // The first include or exclude line, wherever it appears, sets the mode and is not
           // itself listed; after that, those words are treated as attribute names. Without any
           // keyword the list is an include list. Lines are trimmed, so blank lines add empty
           // entries.
           while ((line = br_gv_file.readLine()) != null){
               if (!line.startsWith("#")) {
           	line = line.trim();
           	// Check if this is the first value
           	if (!seenCheck && line.equalsIgnoreCase("include")){
           	    incl = true;
           	    seenCheck = true;
           	    continue;
           	}
           	else if (!seenCheck && line.equalsIgnoreCase("exclude")){
           	    incl = false;
           	    seenCheck = true;
           	    continue;
           	}

           	gvList.add(line);
               }
           } // end while line != null
           br_gv_file.close();
       } catch(Exception e) {
           throw new Exception("Can't read file ["+gvfile+"]");
       }

       String schema = newbox + File.separator + "schema.rdm";
       SOIFInputStream schemaInput  = null;
       RDMSchema schemaStream = null;
       try {
         // If the schema cannot be opened or parsed, the stream is closed and the cause replaced
         // by a message naming the file.
         schemaInput = new SOIFInputStream(schema);
         schemaStream = new RDMSchema(schemaInput.readSOIF());
       } catch(Exception e) {
         if (schemaInput != null) schemaInput.close();
         throw new Exception("Schema Unavailable: "+schema);
       }
       schemaInput.close();
       
	            // go thru' each attribute in RDM
	            String name = null;
	            String valID = null;
	            String alertable = "0";
		    int maxKeys = schemaStream.getMaxIndex();
	            for (int k=0; k<maxKeys; k++){
			// simply does it exist ?
			valID = schemaStream.getIsInternal(k);
			if (valID != null){
			    if (valID.length() > 0){
	    	                try{
	                            Integer.parseInt(valID);
	                        }catch(NumberFormatException nfe){
	    	                    schemaStream.setIsInternal(k, "1");
	    		        }
	    		    }else{
	    	                schemaStream.setIsInternal(k, "0");
	    		    }
			}

			name = schemaStream.getSOIFAttribute(k);
	                if (name != null){
				// has alias ?
	    		        for (int i=0; i<attrList.size(); i++){
					String sAttr = (String)attrList.get(i);
	    		            if (name.equalsIgnoreCase(sAttr)){
						schemaStream.setAliases(k,
						  (String)aliasList.get(i));
					    break;
	    		            }
	    		        }
				// listed in the gvlist file ?
				boolean gveqname = false;
				for (int i=0; i<gvList.size(); i++){
				    if (name.equalsIgnoreCase(
						     (String)gvList.get(i))){
					gveqname = true;
					break;
				    }
				}
				// An attribute is alertable when its gvlist presence agrees with the mode: listed
				// under include, or unlisted under exclude. Under exclude, an attribute missing
				// from the list gets 1 and a listed one gets 0.
				if (gveqname){
				    if (incl) alertable = "1";
				    else alertable = "0";
				}else{
				    if (incl) alertable = "0";
				    else alertable = "1";
				}
	                        schemaStream.setIsAlertable(k, alertable);
			}
	    	    }

		    // write schema back to file
		    try
	            {
	    	        // The whole schema is written back over the same file it was read from.
	    	        SOIFOutputStream schemaOut = new SOIFOutputStream(schema);
			schemaOut.write(schemaStream.getSOIF());
			schemaOut.close();
	            }
	            catch(Exception e)
	            {
	    	        throw new Exception("Unable to write SOIF to "+schema+":" + " " +e);
	            }
       }

       /**
        * Appends eight rd- attributes to the schema.rdm in the given directory and deletes nine
        * gv- columns, writing the result back in place. Callers pass a config directory, whatever
        * the parameter's name.
        */
       public void Schema_60_to_62(String oldbox)
       throws Exception
       {
          String schema_file = oldbox + File.separator + "schema.rdm";
	  // Flat table of triples: attribute name, description, data type. The loop steps by three, so
	  // the length must stay a multiple of three.
	  String[] schema = { 
              "rd-last-changed", "date when the document was last"+
			" rated or commented upon", "date", 
              "rd-reference-url", "Reference Document from the web", "string",
              "rd-reference-id", "Parent ID in the discussion", "string", 
              "rd-author-id", "author basedn from IS", "string", 
              "rd-rating", "Current rating of the document", "int", 
              "rd-sum-rating", "Sum of all ratings of the document", "int", 
              "rd-peak-rating", "Highest rating of the document", "int", 
              "rd-num-rating", "Number of time the document is rated", "int" 
              };
	  // Number of leading triples flagged as index attributes: rd-last-changed and
	  // rd-reference-url get 1, the other six get 0.
	  int idx_gv = 2;

          SOIFInputStream schemaInput  = null;
          RDMSchema schemaStream = null;
          try {
            schemaInput = new SOIFInputStream(schema_file);
            schemaStream = new RDMSchema(schemaInput.readSOIF());
          } catch(Exception e) {
            if (schemaInput != null) schemaInput.close();
            throw new Exception("Schema Unavailable: "+schema_file);
          }
          schemaInput.close();

	  int i = 0;
	  // New entries start one past getMaxIndex(), so the eight triples on a schema whose
	  // getMaxIndex() is 40 occupy indexes 41 to 48.
	  int index = schemaStream.getMaxIndex()+1;
	  int count = 0;
	  for (i=0; i<schema.length; i+=3, count++){
	      schemaStream.setSOIFAttribute(index, schema[i+0]);
	      schemaStream.setDescription(index,   schema[i+1]);
	      schemaStream.setDataType(index,      schema[i+2]);
	      // Each new attribute is internal and in the root, and uses its own name for table,
	      // column and system column, with the system table fixed to classtbl.
	      schemaStream.setIsInternal(index, "1");
	      schemaStream.setTableName(index, schema[i+0]);
	      schemaStream.setColumnName(index, schema[i+0]);
	      schemaStream.setSysTableName(index, "classtbl");
	      schemaStream.setSysColumnName(index, schema[i+0]);
	      schemaStream.setInRoot(index, "1");
	      schemaStream.setIndexAttribute(index,
		   (count < idx_gv)?"1":"0");
	      index++;
	  }
	  String[] delCol = {
             "gv-classification", "gv-classified", "gv-discussion-id", 
	     "gv-last-modified",  "gv-num-rating",    "gv-peak-rating", 
	     "gv-rating",         "gv-reference-id",  "gv-sum-rating" };
	  for (i=0; i<delCol.length; i++){
	      schemaStream.deleteColumn(delCol[i]);
	  }

	  // write schema back to file
	  try
           {
	      SOIFOutputStream schemaOut = new SOIFOutputStream(schema_file);
	      schemaOut.write(schemaStream.getSOIF());
	      schemaOut.close();
           }
           catch(Exception e)
           {
	      throw new Exception("Unable to write SOIF to "+schema_file+":"
		  + " " +e);
           }
      }

      /**
       * Appends a libpath line to filename by copying it into filename.bak, adding the line, and
       * copying back only if that succeeded. For oldbox /opt/ps on a non-Linux host it writes
       * libpath="/opt/ps/SUNWps/lib:/usr/lib/mps/secv1:/usr/lib/mps:/usr/lib/lwp".
       */
      public void searchconf_60_to_62(String oldbox, String filename)
      throws Exception{
        boolean success = true;
        String line = null;
        String old_filename = filename + ".bak";
        BufferedReader in = null;
        PrintWriter out = null;
        try{
            in =  new BufferedReader(new FileReader(filename));
            out = new PrintWriter(new BufferedWriter(new FileWriter(old_filename)));
            while ((line=in.readLine())!=null){
		   out.println(line);
            }
	    String first = "/usr/lib/mps/secv1";
	    String second = "/usr/lib/mps";
	    // On Linux both library entries name the same directory, so it appears twice in libpath.
	    if (System.getProperty("os.name").startsWith("Linux")) {
		first = "/opt/sun/private/lib";
		second = "/opt/sun/private/lib";
	    }
	    out.println("libpath=\""+oldbox+"/SUNWps/lib:"+
		first + ":" + second + ":/usr/lib/lwp\"");
          }catch (Exception e){
            System.out.print("Failed to modify search.conf");
            success = false;
          }
          if(in != null) in.close();
          if(out != null) out.close();
          if (success){
            copy(old_filename, filename);
            File f = new File(old_filename);
            f.delete();
          }
      }

    /**
     * Upgrade path for 6.0/6.1 installations: updates newbox/config/schema.rdm, calls gen_script
     * for run-cs-cli, StartRobot and StopRobot, then adds libpath to newbox/config/search.conf. No
     * data is imported from another instance.
     */
    public void migrate_60to62(String oldbox, String newbox)
    throws Exception{
        String search_box = newbox + File.separator + "config";
        Schema_60_to_62(search_box);

	gen_script(oldbox, newbox, 1, 1, "run-cs-cli", "\"$@\"", "SUNWps");
        gen_script(oldbox, newbox, 2, 1, "StartRobot",
            "com.sun.portal.search.admin.cli.RobotController "+newbox+
					    " start", "SUNWps");
        gen_script(oldbox, newbox, 2, 1, "StopRobot",
            "com.sun.portal.search.admin.cli.RobotController "+newbox+
					     " stop", "SUNWps");

	String conf = search_box + File.separator + "search.conf";
	searchconf_60_to_62(oldbox, conf);

	System.out.println("6.0/6.1 to 6.2 search migration completed");
    }

    /**
     * Full instance migration from oldfile to newfile. The steps run in a fixed order: target
     * setup, config rewrite, converter config, schema aliases and flags, taxonomy import, schema
     * upgrade, document import, robot copy. A failure after setup is wrapped with the message
     * Error during instance migrate.
     */
    public void migrate_instance(String oldbox,
		    String oldfile,
		    String csid,
		    String newbox,
		    String instance,
		    String newfile,
		    int ias,
		    String csid2,
		    String charset)
    throws Exception
    {
      String[] args;
      int x = 0;

      String search_box = newbox + File.separator + "SUNWps";
      String old_location_data = oldfile + File.separator + "config";
      String new_location_data = newfile + File.separator + "config";
      File subdir = new File(new_location_data);
      // A missing target config directory means a fresh instance: its subdirectories and scripts
      // are created and csid2 from the command line is kept. An existing one is reused, and the
      // csid read from its search.conf replaces csid2.
      if(!subdir.isDirectory())
      {
	try
	{
	  mkdir(newfile, "config");
	  mkdir(newfile, "logs");
	  mkdir(newfile, "robot");
	  mkdir(newfile, "tmp");
	  mkdir(newfile, "db");
	  gen_script(newbox, newfile, 1, ias, "run-cs-cli", "$@", "SUNWps");
          gen_script(newbox, newfile, 2, ias, "StartRobot",
            "com.sun.portal.search.admin.cli.RobotController "+newfile+
					    " start", "SUNWps");
          gen_script(newbox, newfile, 2, ias, "StopRobot",
            "com.sun.portal.search.admin.cli.RobotController "+newfile+
					     " stop", "SUNWps");
	}
	catch(Exception e)
	{
	  throw new Exception("Error during setup: "+e);
	}
      }
      else
      {
	try
	{
	  SearchConfig.init(new_location_data + File.separator + "search.conf");
	  SearchConfig.getSearchConfig();
	  csid2 = SearchConfig.getValue("csid");
	}
	catch(Exception e)
	{
	  throw new Exception("Failed to find target csid: "+e);
	}
      }

      try
      {
	// Any old config line containing one of these substrings is dropped, not rewritten.
	String[] delete = {"nsir-collection-name",
			    "nsir-max-field-value",
			    "-rdm-probe",
			    "Add Compass",
			    "search-field-multipliers",
                            "valid-templates",
                            "template-default",
                            "template-dir",
			    "template-refresh-rate",
			    "compass-database-sync-rate",
			    "query-language-translation",
			    "nsir-config",
			    "Compass Server"
			};

	// Exactly 36 pairs are filled below; adding one means raising this size, or the assignment
	// throws ArrayIndexOutOfBoundsException. Order matters because pairs apply in sequence:
	// compass-database-name=compass precedes compass-database-name, which precedes
	// compass-database, and 3.01Csp1 and 3.01Bp1 precede 3.01C and 3.01B.
	String[] replace_from = new String[36];
	String[] replace_to = new String[replace_from.length];
	x = 0;
	// The source csid is mapped to the target csid, so references in the copied files point at the
	// new instance.
	replace_from[x] = csid; replace_to[x] = csid2;      x++;
	replace_from[x] = oldbox + "/plugins/compass/bin";
	replace_to[x] = search_box + "/bin";                x++;
	replace_from[x] = oldbox + "/plugins/compass/lib";
	replace_to[x] = search_box + "/lib";                x++;
	replace_from[x] = "config=./config/";
	replace_to[x] = "config=" + newfile + "/config/"; x++;
	replace_from[x] = "file=\"config/classification.conf\"";
	replace_to[x] = "file=\"" + newfile + "/config/classification.conf\""; x++;
	replace_from[x] = "file=./config/";
	replace_to[x] = "file=" + newfile + "/config/";  x++;
	replace_from[x] = oldbox + "/bin/https/httpadmin/bin/cmdHook";
	replace_to[x] = search_box + "/samples/robot/cmdHook";   x++;
	replace_from[x] = "nsir-max-index-batch";
	replace_to[x] = "search-max-index-batch";           x++;
	replace_from[x] = "nsirmgr-logfile";
	replace_to[x] = "search-logfile";                   x++;
	replace_from[x] = "search-index-type=Word";
	replace_to[x] = "search-index-type=AWord";          x++;
	replace_from[x] = "nsir-taxonomy-collection-name";
	replace_to[x] = "taxonomy-database-name";           x++;
	replace_from[x] = "3.01Csp1";
	replace_to[x] = "6.2";                              x++;
	replace_from[x] = oldbox + "/https-" + instance;
	replace_to[x] = newfile;			    x++;
	replace_from[x] = "compass-database-directory";
	replace_to[x] = "database-directory";		    x++;
	replace_from[x] = "compass-database-max-concurrent";
	replace_to[x] = "database-max-concurrent";	    x++;
	replace_from[x] = "compass-database-name=compass";
	replace_to[x] = "database-name=default";	    x++;
	replace_from[x] = "compass-database-partitions";
	replace_to[x] = "database-partitions";		    x++;
	replace_from[x] = "compass-database-logdir";
	replace_to[x] = "database-logdir";		    x++;
	replace_from[x] = "compass-database-cache-size-kb";
	replace_to[x] = "database-cache-size-kb";	    x++;
	replace_from[x] = "compass-database-name";
	replace_to[x] = "database-name";		    x++;
	replace_from[x] = "compass-database";
	replace_to[x] = "database-root";		    x++;
	replace_from[x] = "max-concurrent";
	replace_to[x] = "max-connections";		    x++;
	replace_from[x] = "site-max-connection";
	replace_to[x] = "site-max-connections";		    x++;
	replace_from[x] = oldbox + "/bin/compass/bin";
	replace_to[x] = search_box + "/bin";                x++;
	replace_from[x] = oldbox + "/bin/compass/lib";
	replace_to[x] = search_box + "/lib";                x++;
	replace_from[x] = oldbox + "/compass-" + instance;
	replace_to[x] = newfile;			    x++;
	replace_from[x] = oldbox + "/bin/compass/admin/bin/cmdHook";
	replace_to[x] = search_box + "/samples/robot/cmdHook";   x++;
	replace_from[x] = "/robot/state";
	replace_to[x] = "/robot/";			    x++;
	replace_from[x] = "rdmdebug.log";
	replace_to[x] = "rdmserver.log";		    x++;
	replace_from[x] = "nsirmgr.log";
	replace_to[x] = "searchengine.log";		    x++;
	replace_from[x] = "iPlanet-Compass-Robot/3.0";
	replace_to[x] = "SunONERobot/6.0";		    x++;
	replace_from[x] = "Netscape-Compass-Robot/3.0";
	replace_to[x] = "SunONERobot/6.0";		    x++;
	replace_from[x] = "3.01C";
	replace_to[x] = "6.2";				    x++;
	replace_from[x] = "3.01Bp1";
	replace_to[x] = "6.2";				    x++;
	replace_from[x] = "3.01B";
	replace_to[x] = "6.2";				    x++;
	replace_from[x] = "xpdf2html";
	replace_to[x] = "";			    	    x++;


	String[] name = {"search.conf",
			 "server.rdm",
			 "robot.conf",
			 "filter.conf",
			 "import.conf",
			 "filterrules.conf",
			 "convert.conf",
			 "classification.conf",
			 "mime.types",
			 "schema.rdm"};
        // Must precede the loop: create_conf_file reads search_list when it writes search.conf.
        store_conf_files(old_location_data);
	for (int i=0; i<name.length; i++)
	{
	  create_conf_file(old_location_data, new_location_data,
	    name[i], delete, replace_from, replace_to);
	}

	// Passes the old instance directory, not the old base, as the location of default.cfg.
	create_filter_files(oldbox, oldfile, newfile);

        // update aliases and alertable flags in the new schema
        modifySchema(old_location_data, new_location_data);

	// The taxonomy is copied unchanged and then loaded with rdmgr -T.
	copy(oldfile + File.separator +
	    "config"+File.separator+"taxonomy.rdm",
	    newfile + File.separator +
	    "config"+File.separator+"taxonomy.rdm");
	x = 0;
	args = new String[6];
	args[x] = newfile + File.separator + "run-cs-cli"; x++;
	args[x] = "rdmgr";                                 x++;
	args[x] = "-T";                                    x++;
	args[x] = "-i";                                    x++;
	args[x] = "charset";                               x++;
	args[x] = "tax";                                   x++;

	// The charset and tax placeholders at positions 4 and 5 are overwritten, giving run-cs-cli
	// rdmgr -T -i <charset> <newfile>/config/taxonomy.rdm. waitFor blocks until the tool exits;
	// its exit status is not read.
	args[x-2] = charset;
	args[x-1] = new_location_data + File.separator + "taxonomy.rdm";
	Runtime.getRuntime().exec(args).waitFor();

        // upgrade the schema and import the migrated documents
	Schema_60_to_62(new_location_data);
	// The schema upgrade just above runs after modifySchema, so the alias and alertable pass
	// covers only attributes present before the rd- attributes are added. Exported documents are
	// read from the old instance's tmp directory.
	String oldscripts = oldfile + File.separator + "tmp" + File.separator;
	x = 0;
        args = new String[7];
        args[x] = newfile + File.separator + "run-cs-cli"; x++;
        args[x] = "rdmgr";                                 x++;
        args[x] = "-i";                                    x++;
        args[x] = charset;                                 x++;
        args[x] = "-y";                                    x++;
        args[x] = "default";                               x++;
        // Slot 6 holds the input file; slots 4 and 5 hold the -y option and database name, set per
        // import below.
        args[x] = "";                                      x++;

	// When discussion62.soif exists, migration62.soif goes to the default database and
	// discussion62.soif to the discussion database, reusing args by overwriting slots 4 to 6;
	// otherwise only migration60.soif is imported into default.
	if (new File(oldscripts+"discussion62.soif").exists()){
	    args[x-1] = oldscripts + "migration62.soif";
	    Runtime.getRuntime().exec(args).waitFor();
	    args[x-3] = "-y";
	    args[x-2] = "discussion";
	    args[x-1] = oldscripts + "discussion62.soif";
	    Runtime.getRuntime().exec(args).waitFor();
	}else{
	    args[x-1] = oldscripts + "migration60.soif";
	    Runtime.getRuntime().exec(args).waitFor();
	}

	// copy the robot directory
	if (!oldversion.equals("301b")){
	    String pids = oldfile + File.separator + "robot";
	    String[] cp_args = {"cp", "-r", pids, newfile};
	    Runtime.getRuntime().exec(cp_args).waitFor();
	}

      }
      catch(Exception e)
      {
	throw new Exception("Error during instance migrate: "+e);
      }
      System.out.println("Migration completed");
    }

    /**
     * The first form runs the 6.0/6.1 to 6.2 upgrade; the second runs a full instance migration,
     * with an optional source release tag.
     */
    static void usage(){
        System.out.println("Usage: java SearchMigrate 60to62 base old_server_root");
        System.out.println("Usage: java SearchMigrate old_base old_server_root is_ias new_base nick new_server_root new_csid charset [oldversion]");
    }

	/**
	 * Three arguments with 60to62 select migrate_60to62; otherwise eight or nine are required.
	 * Exceptions are printed, not rethrown.
	 */
	public static void main(String[] args) { 
  		try{
		if (args.length == 3){
	    	    if (args[0].equalsIgnoreCase("60to62")){
			new SearchMigrate().migrate_60to62(args[1], args[2]);
		    }else{
	    		usage();
		    }
		    return;
		}

		if (args.length != 8 && args.length != 9){
	    		usage();
	    		return;
		}
		String oldbox = args[0];
		String oldfile = args[1];
		int ias = 1;
		// An is_ias value starting with y or Y sets ias to 0, anything else to 1; an empty string
		// throws and is reported by the outer catch.
		if (args[2].substring(0,1).equalsIgnoreCase("y")) {
			ias = 0;
		}
		String newbox = args[3];
		String instance = args[4];
		String newfile = args[5];
		String csid2 = args[6];
		String charset = args[7];
                // Must be set before migration starts, since the static oldversion steers several
                // later steps.
                if (args.length == 9) oldversion = args[8];

		// determine csid
		SearchConfig.init(oldfile + File.separator + "config" + File.separator + "csid.conf");
    SearchConfig.setValue("search-field-multipliers",null);
		SearchConfig.getSearchConfig();
		// This csid is the first replace_from key in migrate_instance, mapped to csid2 or to the
		// existing target's own csid.
		String csid = SearchConfig.getValue("csid");

		new SearchMigrate().migrate_instance(
		    oldbox, oldfile, csid,
		    newbox, instance, newfile,
		    ias, csid2, charset);
  		}catch(Exception e) {
			System.out.println(e);
  		}
	}


}
