/*
 * Drives the platform Java compiler from a mutable option array, compiling one source file per
 * call and sorting the captured compiler output into errors, written files and parsed files. Every
 * constructor puts -classpath and its value at indices 0 and 1, which compile relies on, then adds
 * optional flags read from system properties; the set* methods add, replace or remove options
 * afterwards. cd and list keep a relative working path that compile puts in front of relative
 * source names. Each compile resets the shared output buffer and ends with parseOutput, so results
 * describe only the latest call.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Wrapper around the system Java compiler.
 */

public class Javac5 {


    JavaCompiler             compiler;
    StandardJavaFileManager  fileManager;
    /**
     * Receives all compiler diagnostics through pw; compile resets it before each task and
     * parseOutput reads it afterwards.
     */
    ByteArrayOutputStream    out;
    /**
     * Working directory for relative source names, taken relative to user.dir; cd keeps it ending
     * in a separator, and "./" means the top level.
     */
    String                   path = "./";
    /**
     * Options handed to the compiler; null slots are skipped when the argument list is built, and
     * setParameter keeps the last slot as a fixed trailer.
     */
    String[]                 parameters;
    boolean                  veryVerbose = false;
    boolean                  verbose;
    PrintWriter              pw;
    /**
     * These three lists are cleared and refilled by parseOutput after every compile: diagnostic
     * lines, "wrote" entries and parsed file names.
     */
    ArrayList                errors    = new ArrayList();
    ArrayList                wrote     = new ArrayList();
    ArrayList                parsed    = new ArrayList();
    int                      compilerVersion = 5;

    
    /**
     * Reserves five slots (seven with the SOURCEPATH system property) but fills only -classpath
     * with java.class.path and, when SOURCEPATH is set, -sourcepath; the other slots stay null and
     * are dropped by compile.
     */
    public Javac5() {
        int nbOpt = 5;
        int i=0;

        String srcp = System.getProperty("SOURCEPATH");
        if ( srcp != null ) {
            nbOpt += 2;
        }

        out = new ByteArrayOutputStream(32768);
        pw = new PrintWriter(out);

        parameters = new String[nbOpt];

        parameters[i++] = "-classpath";
        parameters[i++] = System.getProperty("java.class.path");

        if ( srcp != null ) {
            parameters[i++] = "-sourcepath";
            parameters[i++] = srcp;
        }

        // When no system compiler is available the lookup returns null and the next call throws;
        // the Throwable is only printed, leaving compiler and fileManager unset. Sources are read
        // as ISO-8859-1.
        try {
            compiler = ToolProvider.getSystemJavaCompiler();
            fileManager = compiler.getStandardFileManager(null, Locale.getDefault(), Charset.forName("ISO-8859-1"));
        } catch (Throwable t) {
            System.err.println("JAVAC5: " + t.toString());
        }
    }
    
    /**
     * Counts slots first (five, plus one each for verbose and deprecation, plus two each for the
     * SOURCEPATH and DESTDIR system properties), then fills them as -classpath, -deprecation,
     * -sourcepath, -d, -verbose. E.g. verbose only, no properties: six slots holding -classpath,
     * its value, -verbose and three nulls.
     */
    public Javac5(boolean verbose, boolean deprecation) throws java.io.IOException {
        
        this.verbose = verbose;
        int nbOpt = 5;
        int i=0;
        
        if ( verbose ) {
            nbOpt++;
        }
        if ( deprecation ) {
			nbOpt++;
		}

        String srcp = System.getProperty("SOURCEPATH");
        if ( srcp != null ) {
            nbOpt += 2;
        }
        
        String destp = System.getProperty("DESTDIR");
        if ( destp != null ) {
            nbOpt += 2;
        }
        
        parameters = new String[nbOpt];

        
        out = new ByteArrayOutputStream(32768);
                
        parameters = new String[nbOpt];
        
        parameters[i++] = "-classpath";
        parameters[i++] = System.getProperty("java.class.path");
        
        pw = new PrintWriter(out);

        if ( deprecation ) {
			parameters[i++] = "-deprecation";
		}

        if ( srcp != null ) {
            parameters[i++] = "-sourcepath";
            parameters[i++] = srcp;
        }
        
        if ( destp != null ) {
            parameters[i++] = "-d";
            parameters[i++] = destp;
        }

        if ( verbose ) {
            parameters[i++] = "-verbose";
        }
        
        
        try {
        	compiler = ToolProvider.getSystemJavaCompiler();
        	fileManager = compiler.getStandardFileManager(null, Locale.getDefault(), Charset.forName("ISO-8859-1"));
		} catch (Throwable t) {
			System.err.println("JAVAC5: " + t.toString());
		}
    }
    
    
    /**
     * Constructor by defining the classpath in addition of the default classpath. <br>
     * @param: classPath: directory to add to the classpath.
     */
    public Javac5(boolean verbose, boolean deprecation, String classPath) throws java.io.IOException {
        
        this.verbose = verbose;
        
        int nbOpt = 5;
        int i=0;

        if ( verbose ) {
            nbOpt++;
        }
        if ( deprecation ) {
            nbOpt++;
        }

        // SOURCEPATH and DESTDIR are system properties here; when one is missing only a warning is
        // printed and that option is left out.
        String srcp = System.getProperty("SOURCEPATH");
        if ( srcp != null ) {
        	nbOpt += 2;
        } else {
            System.err.println("WARNING: $SOURCEPATH no defined !!!");
        }
        
        String destp = System.getProperty("DESTDIR");
        if ( destp != null ) {
        	nbOpt += 2;
        } else {
            System.err.println("WARNING: $DESTDIR no defined !!!");
        }

        parameters = new String[nbOpt];

        out = new ByteArrayOutputStream(32768);

        parameters = new String[nbOpt];
        
        parameters[i++] = "-classpath";
        // The extra directory follows java.class.path after the platform separator, e.g. "a.jar"
        // and "extra" give "a.jar:extra" on Unix. Unlike the two-flag constructor, -verbose comes
        // before -deprecation.
        parameters[i++] = System.getProperty("java.class.path") + File.pathSeparator + classPath;
        
        if ( verbose ) {
            parameters[i++] = "-verbose";
        }
        
        if ( deprecation ) {
            parameters[i++] = "-deprecation";
        }
        
        if ( srcp != null ) {
            parameters[i++] = "-sourcepath";
        	parameters[i++] = srcp;
        }
        
        if ( destp != null ) {
            parameters[i++] = "-d";
        	parameters[i++] = destp;
        }
        
        
        try {
			compiler = ToolProvider.getSystemJavaCompiler();
			fileManager = compiler.getStandardFileManager(null, Locale.getDefault(), Charset.forName("ISO-8859-1"));
		} catch (Throwable t) {
			System.err.println("JAVAC5: " + t.toString());
		}
    }

    
    
    /**
     * Always 5: compilerVersion is set at declaration and nothing in this class changes it.
     */
    public int getCompilerVersion() {
        return compilerVersion;
    }

   /**
     * Passes the verbose parameter <br>
     *
     * @param enabled enable or not verbose
     */
    public void setVerbose(boolean enabled) {
        setParameter("-verbose", null, false, enabled);
    }

    
    /**
     * Passes the nowarn parameter <br>
     *
     * @param enabled enable or not nowarn
     */
    public void setNowarn(boolean enabled) {
        setParameter("-nowarn", null, false, enabled);
    }


    /**
     * Passes the deprecation parameter <br>
     *
     * @param enabled enable or not deprecation
     */
    public void setDeprecation(boolean enabled) {
        setParameter("-deprecation", null, false, enabled);
    }

    
    /**
     * Passes the classpath parameter <br>
     * If path starts with path.separator, path is appended to default path
     *
     * @param path the classpath
     */
    public void setClassPath(String path) {
    	// E.g. ":lib/x.jar" on Unix becomes java.class.path followed by ":lib/x.jar". A null path
    	// removes -classpath together with its value.
    	if ( path != null && path.startsWith(File.pathSeparator) ) {
    		path = System.getProperty("java.class.path") + path;
    	}
        setParameter("-classpath", path, true, path != null);
    }

    
    /**
     * Passes the sourcepath parameter <br>
     *
     * @param path the sourcepath
     */
    public void setSourcePath(String path) {
        setParameter("-sourcepath", path, true, path != null);
    }

    
    /**
     * Passes the destination path parameter <br>
     *
     * @param path the directory where to put generated class files
     */
    public void setDestinationPath(String path) {
        setParameter("-d", path, true, path != null);
    }

    
    /**
     * Searching and copying skip the last slot, which always moves to the end of the new array.
     * Enabling an absent label inserts it (and its value when twoParam) just before that slot;
     * enabling a present one only replaces its value. Disabling drops the label, its following
     * value when twoParam, and any null slots, so the shorter array may end in nulls before the
     * trailer.
     */
    void setParameter(String label, String value, boolean twoParam, boolean state) {

        if ( state ) {
            boolean found = false;
            int i;

            for (i = 0; i < parameters.length - 1; i++) {
                if ( parameters[i] != null && parameters[i].equals(label) ) {
                    found = true;
                    break;
                }
            }
        
            if ( !found ) {
            	String[] newparam;
            	
                if ( twoParam ) {
            		// E.g. five slots with -classpath and its value at 0 and 1: setNowarn(true)
            		// builds six slots, copies 0 to 3, puts -nowarn at 4 and the old slot 4 at 5.
            		newparam = new String[parameters.length + 2];
            	} else {
            		newparam = new String[parameters.length + 1];
            	}
            	            	
            	for (int j = 0; j < parameters.length - 1; j++) {
            		newparam[j] = parameters[j];
                }
            	
                if ( twoParam ) {
            		newparam[newparam.length - 3] = label;
            		newparam[newparam.length - 2] = value;
            	} else {
            		newparam[newparam.length - 2] = label;
            	}

            	newparam[newparam.length - 1] = parameters[parameters.length - 1];
            	parameters = newparam;
                return;
            }

            if ( twoParam ) {
                // The search loop stopped with i on the label, so i + 1 holds its value.
                parameters[i + 1] = value;
            }
            return;
        } else {
            boolean found = false;

            for (int i = 0; i < parameters.length - 1; i++) {
                if ( parameters[i] != null && parameters[i].equals(label) ) {
                    found = true;
                    break;
                }
            }

            if ( found ) {
            	String[] newparam;
            	
            	if ( twoParam ) {
            		newparam = new String[parameters.length - 2];
            	} else {
            		newparam = new String[parameters.length - 1];
            	}
            	
            	int j = 0;
            	for (int i = 0; i < parameters.length - 1; i++) {
	                if ( parameters[i] != null && !parameters[i].equals(label) ) {
                        newparam[j++] = parameters[i];
                	}
                	// Steps over the value that follows the removed label so it is not copied.
                	if ( twoParam && label.equals(parameters[i]) ) {
                		i++;
                	}
                }
            	newparam[newparam.length - 1] = parameters[parameters.length - 1];
            	parameters = newparam;                
            }
            return;
        }
    }

    
    /**
     * Uses the configured classpath; restore is false, so the separator rewrite of parameters[1]
     * stays in place after the call.
     */
    public boolean compile(String name) throws java.io.IOException {
        return compile(name, null, false);
    }
    
    /**
     * classPath is added for this call only; restore puts the previous value back afterwards.
     */
    public boolean compile(String name, String classPath) throws java.io.IOException {
        return compile(name, classPath, true);
    }

    /**
     * Resolves the source name, adjusts the classpath slot, runs one compiler task writing to pw,
     * then parses the captured output. Returns the task's success flag; details are read back
     * through getErrors, getWroteFiles and getParsedFiles.
     */
    private boolean compile(String name, String classPath, boolean restore) throws java.io.IOException {

        StringBuffer toComp = null;
        
        name = name.replace('/', File.separatorChar);

        File nameFile = new File(name);
        // Absolute names are used as given; relative ones get the working path in front and .java
        // appended if missing, e.g. path "src/" and "a/B" give "src/a/B.java" with the native
        // separator.
        if ( nameFile.isAbsolute() ) {
            toComp = new StringBuffer(name);
        } else {
            toComp = new StringBuffer();
            if ( path != null ) {
                toComp.append(path);
            }
            toComp.append(name);

            if ( !toComp.toString().endsWith(".java") ) {
                toComp.append(".java");
            }
        }

        // Drops the previous call's diagnostics so parseOutput only sees this run.
        out.reset();

        // Index 1 is the classpath value as every constructor places it.
        String oldClassPath = parameters[1];

        if ( classPath != null && !classPath.equals("") ) {
            parameters[1] = oldClassPath + File.pathSeparator + classPath;
        }

        parameters[1] = parameters[1].replace('/', File.separatorChar);
        
        if (veryVerbose) {
            System.out.println("VeryVerbose");
            for (int i = 0; i < parameters.length; i++) {
                System.out.println("parameters["+i+"]="+parameters[i]);              
          }
        }

        File javaFile = new File(toComp.toString());
        Iterable fileObjects = fileManager.getJavaFileObjects(javaFile);
        
        // Null option slots are left out of the compiler's argument list.
        List plist = new ArrayList();
        for (int i = 0; i < parameters.length; i++) {
			if ( parameters[i] != null ) {
				plist.add(parameters[i]);
			}
		}
        
        boolean ret;
        try {
			ret = compiler.getTask(pw, fileManager, null, plist, null, fileObjects).call();
        } finally {     
            if ( restore  ) {
                parameters[1] = oldClassPath;
            }
            fileManager.close();
        }
        
        parseOutput();
        return ret;
    }


    
    public void setVeryVerbose(boolean enabled) {
        veryVerbose = enabled;
    }
    
    public void toggleVeryVerbose() {
        veryVerbose = !veryVerbose;
    }

    
    /**
     * "." resets the path to the top level; a leading "/" is stripped so the rest counts from
     * user.dir; any other name is appended to the current path. The result must be an existing
     * directory under user.dir, otherwise the old path is kept and false returned; on success ".."
     * segments are folded.
     */
    public boolean cd(String where) {
        
        if ( where.equals(".") ) {
            path = new String( where.replace('/', File.separatorChar) + File.separator);
        } else {
            
            String oldPath = path;
            String newPath;
            if ( where.startsWith("/") ) {
                newPath = where.substring(1);
            } else {
                // At the top level "./" is not kept as a prefix of the new path.
                if ( getCwd().equals("./") ) {
                    newPath = where;
                } else {
                    newPath = path + where;
                }
            }
            
            path = new String( newPath.replace('/',File.separatorChar) + File.separator);
            
            File fileName = new File(System.getProperty("user.dir") + File.separator + path);
            
            if ( !fileName.isDirectory() ) {
                System.out.println(where + ": no such directory");
                path = oldPath;
                return false;
            }
            
            ArrayList dir = new ArrayList();
            StringTokenizer tk = new StringTokenizer(path.replace(File.separatorChar,'/'), "/", false);
            while (tk.hasMoreTokens()) {
                dir.add(tk.nextToken());
            }
            
            // Each ".." removes itself and the segment before it, then the scan starts over; a
            // leading ".." stays. E.g. "a/b/../c/" splits into a, b, .., c, folds to a, c and
            // becomes "a/c/".
            for (int i=0; i<dir.size(); i++) {
                if ( ((String)dir.get(i)).equals("..") && i>0 ) {
                    dir.remove(i-1);
                    dir.remove(i-1);
                    i = 0;
                }
            }
            
            newPath = "";
            for (int i=0; i<dir.size(); i++) {
                newPath += (String) dir.get(i) + "/";
            }
            // Folding everything away, as with "a/../", gives the top-level "./".
            if ( newPath.equals("") ) {
                newPath = "./";
            }
            path = new String( newPath.replace('/', File.separatorChar));
        }
        return true;
    }

    
    /**
     * Returns the working directory's names ending in .java, plus subdirectories when withDirs is
     * true, sorted by name; directories are tested against user.dir plus the working path, as cd
     * does.
     */
    public String[] list(boolean withDirs) {
        File dir = new File(path.replace(File.separatorChar,'/'));        

        if ( withDirs ) {
            String[] d = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if ( name.endsWith(".java") ) {
                        return true;
                    }
                    File fileName = new File(System.getProperty("user.dir") + File.separator + path + name);
                    
                    if ( fileName.isDirectory() ) {
                        return true;
                    }
                    return false;
                }
            });
            Arrays.sort(d);
            return d;
        } else {
             String[] d = dir.list(new FilenameFilter() {
                 @Override
                 public boolean accept(File dir, String name) {
                     if ( name.endsWith(".java") ) {
                         return true;
                     }
                     return false;
                 }
             });
             Arrays.sort(d);
             return d;        
        }
    }
    
    
    /**
     * The working path with '/' separators, "./" at the top level; cd compares against this value.
     */
    public String getCwd() {
        return path.replace(File.separatorChar,'/');
    }
    
    
    /**
     * Bracketed lines are verbose-mode messages: "[parsing started ...]" keeps the text after that
     * 16-character prefix without the closing bracket, "[wrote ...]" keeps what lies between the
     * brackets, and other bracketed lines are dropped. Lines starting with Note are kept
     * unchanged; every other line is stored with an "Error: " prefix.
     */
    void parseOutput() {
        errors.clear();
        wrote.clear();
        parsed.clear();
        
        // An empty buffer leaves all three lists empty after the clears above.
        if ( out.size() == 0 ) {
            return;
        }

        
        try {
            BufferedReader in = new BufferedReader(new StringReader(out.toString()));
            String line = null;
            
            while ( (line = in.readLine()) != null ) {
                
                if ( line.startsWith("[") ) {    
                    if ( line.startsWith("[parsing started") ) {
                        parsed.add(line.substring(16, line.length()-1));
                        continue;
                    }
                    if ( line.startsWith("[wrote") ) {
                        wrote.add(line.substring(1, line.length()-1));
                    }
                    continue;
                }
                
                if ( line.startsWith("Note") ) {
                    errors.add(line);
                }else{
                	errors.add("Error: " + line);
				}
                
            }

        } catch (java.io.IOException e) {
        }
    }
    
    
    /**
     * Returns the list itself, which the next compile clears and refills.
     */
    public ArrayList getWroteFiles() {
        return wrote;
    }

    
    public ArrayList getParsedFiles() {
        return parsed;
    }
    

    /**
     * toArray builds a new array, so later compiles do not change the returned messages.
     */
    public String[] getErrors() {
        return (String[])errors.toArray(new String[0]);
    }
}
