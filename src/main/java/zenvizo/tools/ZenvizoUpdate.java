/*
 * Replaces installed zenvizo-*.jar and boot.jar files under the zenvizo.home lib and repository
 * directories with same-named jars from a depot directory or extracted from a zip. main turns
 * command-line flags into arguments for processUpdate, which checks the source, collects installed
 * jars with getZenvizoFile, asks for confirmation unless forced, runs the stop script unless
 * nostop is set, then copies each matching replacement next to the jar it replaces. prepareUpdate
 * returns the same jar list without changing anything.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.util.FileUtility;
import zenvizo.util.ProgressModel;
import zenvizo.util.StringParser;
import zenvizo.util.ZipUtility;

public class ZenvizoUpdate {

    public static void main(String[] args) throws Exception {
        String     depot = null;
        HashMap    jars  = null;
        boolean    force = false;
        boolean    nostop= false;
        String     jarName;
        String     zipname = null;

        // -f skips the prompt, -ns leaves the server running, -d sets the depot, -z the zip, -l a
        // comma-separated list of jar names. Flags that take a value are ignored when they are the
        // last argument, as are unknown arguments.
        for (int i=0; i<args.length; i++) {
            if ( "-f".equals(args[i]) ) {
                force = true;
            } else 
            if ( "-ns".equals(args[i])) {
                nostop = true;
            } else
            if ( "-d".equals(args[i]) && i < args.length -1) {
                depot = args[++i];
            } else
            if ( "-z".equals(args[i]) && i < args.length -1) {
                zipname = args[++i];
            } else
            if ( "-l".equals(args[i]) && i < args.length -1) {
                // Only the keys are looked up later, against each jar's file name; without -l
                // every collected jar is a candidate.
                jars = new HashMap();
                StringParser sp = new StringParser(args[++i], ",");
                while ( sp.hasMoreTokens() ) {
                    jarName = sp.nextToken();
                    jars.put(jarName, jarName);
                }
            }
        }

        ZenvizoUpdate update = new ZenvizoUpdate();
        update.nostop = nostop;
        update.processUpdate(zipname, depot, jars, force);
    }

    /** -ns: the server is not stopped before the jars are replaced. */
    boolean nostop = false;

    
    public static String getDefaultDepot() {
        // Requires the zenvizo.home property to be set.
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separator).append("tmp");
        return sb.toString(); 
    }
    
    /**
     * A null depot falls back to the default depot; zip is never null here, so lib is always
     * included.
     */
    public static ArrayList prepareUpdate(String zipname, String depot) {
        
        File zip = new File(zipname);
        if ( depot == null ) {
            depot = getDefaultDepot();
        }
        File dir = new File(depot);
        return prepareUpdate(zip, dir);
        
    }

    
    /**
     * Collects the installed jars an update would consider. lib is left out only when there is no
     * zip and the depot is lib itself, so jars are not replaced by themselves; repository is
     * always scanned.
     */
    public static ArrayList prepareUpdate(File zip, File dir) {

        ArrayList list = new ArrayList();
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separator).append("lib");
        
        File lib = new File(sb.toString());
        
        if ( zip != null || !dir.getAbsolutePath().equals(lib.getAbsolutePath()) ) {
            getZenvizoFile(lib, list);
        }
        sb = new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separator).append("repository");
        
        File repository = new File(sb.toString());
        getZenvizoFile(repository, list);

        return list;

    }

    
    /**
     * Console variant: output goes to System.out and no progress model is updated.
     */
    public boolean processUpdate(String zipname, String depot, HashMap jars, boolean force) throws Exception {
        
        return processUpdate(zipname, depot, jars, force, System.out, null);
    }

    /**
     * Returns false when the zip or depot is invalid or the prompt is declined, and true once the
     * copy loop has run, even if single copies failed.
     */
    public boolean processUpdate(String zipname, String depot, HashMap jars, boolean force, PrintStream out, ProgressModel progModel) throws Exception {

        File zip = null;
        
        // The given stream is used only with force; an interactive run prints to the console,
        // where the prompt is read from System.in.
        if ( !force || out == null ) {
            out = System.out;
        }
        
        String  progLabel ="";
        if ( progModel != null) {
            progLabel = progModel.getString();
            progModel.setIndeterminate(true);
            progModel.setString(progLabel + " - Preparing update");
        }
        
        File dir = null;
        String defDepot = getDefaultDepot();

        if ( depot == null ) {
            depot = defDepot;
        }

        // The extraction directory lies under the default depot, not the given one, and is named
        // by the current time in milliseconds.
        StringBuffer sb = new StringBuffer(defDepot);
        sb.append(File.separator).append(System.currentTimeMillis());

        File temp = new File(sb.toString());

        if ( zipname != null ){
            zip = new File(zipname);
            if ( !zip.exists() || !zip.isFile() ) {
                out.println( zip + ": invalid zip file - exiting");
                return false;
            } else {
                // The extraction directory is created only when a zip is used.
                temp.mkdirs();
            }
        }
        if ( zip == null ) {
            dir = new File(depot);
            if ( !dir.exists() || !dir.isDirectory() ) {
                out.println(depot + ": invalid depot directory - exiting");
                temp.delete();
                return false;
            }
        }
        
        sb = new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separator).append("lib");
        
        File lib = new File(sb.toString());
        ArrayList list = new ArrayList();

        // Same rule as prepareUpdate(File, File): lib is skipped when the depot is lib itself.
        if ( zip != null || !dir.getAbsolutePath().equals(lib.getAbsolutePath()) ) {
        	getZenvizoFile(lib, list);
        }
        
        sb = new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separator).append("repository");
        
        File repository = new File(sb.toString());
        getZenvizoFile(repository, list);

        
        if ( zip != null ) {
            out.println("Zip : " + zip.getAbsolutePath() );
        } else {
            out.println("Depot : " + dir.getAbsolutePath() );
        }
        out.println("ZenvizoHome : " + System.getProperty("zenvizo.home") + " (" + list.size() + " jars)" );

        if ( !nostop ) out.println("(Zenvizo server will be stopped)");
        if ( !force ) {
            out.print("Continue [y/N] ? ");
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            String line = stdin.readLine();
            // Accepts y or o in any case; any other answer, including end of input, aborts.
            if ( "y".equalsIgnoreCase(line) || "o".equalsIgnoreCase(line)) {

            } else {
                out.println("update aborted - exiting");
                temp.delete();
                return false;
            }
        }

        if ( progModel != null && !nostop ) {
            progModel.setString(progLabel + " - Stopping server");
        }
        if ( !nostop ) out.println("Stopping server");
        
        // The stop script's output is echoed (its errors go to standard error) and its end is
        // awaited. Any failure to run it is only printed, and the update continues. With -ns the
        // server is not stopped.
        if ( !nostop ) try {
        	// os.name is compared upper-cased, so any name starting with Windows selects the batch
        	// script.
        	String os = System.getProperty("os.name").toUpperCase();
        	String exe;
        	if ( os.startsWith("WINDOWS") ) {
        		exe = System.getProperty("zenvizo.home") + "\\bin\\jeebop.bat";
        	} else {
            	exe = System.getProperty("zenvizo.home") + "/bin/zenvizo.sh";
        	}

            String[] argv = new String[2];
            argv[0] = exe;
            argv[1] = "stop";

            Process p = new ProcessBuilder(argv).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str;
            
            try {
                while ((str = in.readLine()) != null) {
                    out.println(str);
                }
                p.waitFor();
            } finally {
                in.close();
                p.getOutputStream().close();
            }

            
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // The bar becomes determinate with one step per collected jar; only jars whose replacement
        // exists advance it.
        if ( progModel != null) {
            progModel.setIndeterminate(false);
            progModel.setMaximum(list.size());
            progModel.setValue(0);
        }
        for (int i=0; i<list.size(); i++) {
        	File jar = (File) list.get(i);
            if ( jars == null || jars.get(jar.getName()) != null ) {
            	File newJar;
            	// Each entry is extracted once; a name found in both lib and repository reuses the
            	// file already in temp.
            	if ( zip != null ) {
                	newJar = new File(temp, jar.getName());
                	if ( !newJar.exists() ) {
                        ZipUtility.Unzip(zip, temp, jar.getName());
                	}
                    newJar = new File(temp, jar.getName());
            	} else {
            		newJar = new File(dir, jar.getName());
                }
                if ( newJar.exists() ) {
                    if ( progModel != null ) {
                        progModel.setValue(progModel.getValue() + 1);
                        progModel.setString(progLabel + " (" + progModel.getPercentage() + " %)");
                    }
                	try {                        
                        // A failed copy is reported and the loop goes on with the next jar.
                        FileUtility.CopyFile(newJar, jar.getParentFile());
                        out.println("Update " + jar.getAbsolutePath());
                	} catch (Exception e) {
                        out.println("Error while copying " + newJar.getName() + " in directory " + jar.getParentFile().getAbsolutePath() + " : " + e.toString());
                	}
                }
            }
        }
        // Removes the extraction directory along with the jars extracted into it.
        if ( temp != null ) {
            FileUtility.RemoveDirectory(temp);
        }
        
        return true;
    }

    
    /**
     * Recursively collects every zenvizo-*.jar and boot.jar under dir. A missing or non-directory
     * dir adds nothing.
     */
    private static void getZenvizoFile(File dir, ArrayList lst) {
        
        if ( dir == null || !dir.exists() || !dir.isDirectory() ) {
            return;
        }
        
        File[] files = dir.listFiles();
        // Subdirectories are searched as soon as they appear in the listing, so the list follows
        // listFiles order depth-first.
        for (int i=0; i<files.length; i++) {
            if ( ".".equals(files[i].getName()) || "..".equals(files[i].getName()) ) {
                continue;
            } else
            if ( files[i].isDirectory() ) {
                getZenvizoFile(files[i], lst);
            } else
            if ( files[i].getName().startsWith("zenvizo-") && files[i].getName().endsWith(".jar") ) {
                lst.add(files[i]);
            } else
            if ( files[i].getName().equals("boot.jar") ) {
                lst.add(files[i]);
            }
        }
        
    }
}
