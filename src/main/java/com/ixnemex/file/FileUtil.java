package com.ixnemex.file;

import com.ixnemex.util.app.TheCommandLine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileUtil is a collection of some useful constants and methods used in several places of the library.
 */
public class FileUtil
{
	/**
	 * Both names must be non-empty, or getBaseDirectory ignores them and falls back to user.dir.
	 */
	public static void init(String companyName, String productName) {
		theCompanyName = companyName;
		theProductName = productName;
	}

	public static boolean isInitialized() {
		return theCompanyName != null && !theCompanyName.isEmpty() && theProductName != null && !theProductName.isEmpty();
	}
	
  /**
   * Provides the base directory of the application. The command line switch p
   * takes precedence. Otherwise, if company and product names are set, the
   * directory is created under ALLUSERSPROFILE (or /var, if not set) by company
   * and product name. Otherwise the system property user.dir is used.
   * In any case the system property user.dir is set correspondingly.
   * @return The base directory of the application.
   */
  public static File getBaseDirectory()
  {
    String dir = null;
    // Precedence: command line switch p, then the company/product directory, then user.dir.
    if (null != TheCommandLine.getInstance() && TheCommandLine.getInstance().containsSwitch("p"))
    {
      dir = TheCommandLine.getInstance().get("p");
    }
    else if (isInitialized())
    {
    	// If the variable is absent, e.g. company X and product Y give /var/X/Y with '/'
    	// separators.
    	dir = System.getenv("ALLUSERSPROFILE");
      if (null == dir)
      {
        String sep = File.separator;
        dir = sep + "var";
      }
      dir += File.separator + theCompanyName + File.separator + theProductName;
    } 
    else {
    	dir = System.getProperty("user.dir");
    }
    
    File f = new File(dir);
    if (!f.exists())
    {
      // The result of mkdirs is not checked here. The existence test below decides.
      f.mkdirs();
    }
    if (f.exists() && f.isDirectory())
    {
      // Side effect on every call: user.dir is overwritten with the resolved directory.
      System.setProperty("user.dir", dir);
    }
    else
    {
      // Unchecked, so callers declaring only FileNotFoundException can still see this.
      throw new RuntimeException("Directory " + dir + " does not exist");
    }
    return f;
  }
  
  /**
   * Provides the absolute directory for a given directory's relative name. The directory
   * is expected to exist intentionally.
   * @param name The relative name.
   * @return The corresponding absolute path.
   */
  public static File getDirectory(String name) throws FileNotFoundException
  {
    return getDirectory(name, true);
  }
  
  /**
   * Provides the absolute directory for a given directory's relative name. The directory
   * is expected to exist intentionally.
   * @param name The relative name.
   * @param attemptRelativePathOfCwd Enable a relative path w.r.t the current working directory (default is always true).
   * @return The corresponding absolute path.
   */
  public static File getDirectory(String name, boolean attemptRelativePathOfCwd) throws FileNotFoundException
  {
  	if (null == name)
  	{
  		// A null or empty name ends up as the base directory itself, since new File(base, "") is
  		// the base path.
  		name = "";
  	}
    File f = new File(name);
    if (!f.isAbsolute())  // separated from exists to allow /rel-path/dir1/dir2
    {
      // The cwd is tried only when allowed. The base directory is always tried next.
      if (attemptRelativePathOfCwd && f.exists() && f.isDirectory()) // looking in the relative on cwd first
      {
        return f; // return prematurely
      }
      // alway try cwd independant
      f = new File(getBaseDirectory(), name);
      if (f.exists() && f.isDirectory())
      {
        return f; // return prematurely
      }
    }
    else
    {
      // Absolute paths are returned without checking that they exist.
      return f; // we have an absolute path  prematurely
    }
    throw new FileNotFoundException("Non-existing directory " + name);
  }
  
  /**
   * Creates a file instance for a given path string containing an absolute
   * path or path that is relative to the cwd or the base directory. The file
   * is expected to exist and to be readable.
   * @param filename The relative path within the basedir or absolute path on its own.
   * @return A file instance that allows for reading. If none exists, the method
   * throws a FileNotFoundException also in case of insufficient access rights.
   */
  public static File getFile(String filename) throws FileNotFoundException
  {
    // Passes false, so a relative filename resolves against the base directory, not the cwd.
    return getFile(null, filename, false, false);
  }
  
  /**
   * Creates a file instance for a given path string containing an absolute
   * path or path that is relative to a given directory. The file is expected
   * to be accessable. Depedant on the requirement of write access
   * this is cared for, too.
   * <p>
   * The method initially calls {@link #getDirectory(String, boolean) getDirectory} with parameter {@code reldir}
   * allowing a relative path either on the cwd or the base directory.
   * @param reldir The relative or absolute directory.
   * If existing on cwd or a subdir of cwd, it is used; otherwise it is looked up in the base directory.
   * @param filename The relative path within the directory or absolute path name.
   * @param reldirorcwd Allow for a relative path relative to the cwd of the relative directory. This simplifies tests.
   * @param write If true, writing is requested, thus the file must have write permission; otherwise at least read must be possible.
   * @return A file instance that allows for reading or writing. If none exists, the method
   * throws a FileNotFoundException also in case of insufficient access rights.
   */
  public static File getFile(String reldir, String filename, boolean reldirorcwd, boolean write) throws FileNotFoundException
  {
    // An absolute filename ignores reldir entirely.
    File f = new File(filename); // relative in relation to cwd or absolute path
    if (!f.isAbsolute())
    {
      File d = getDirectory(reldir, reldirorcwd);
      f = new File(d, filename);
    }
    try
    {
      if (f.exists())
      {
        // An existing file needs read access, and write access too when write is requested.
        if (f.canRead() && (!write || f.canWrite()))
        {
          return(f); // rd only allowed, if write is not requested
        }
      }
      else if (write) // implicitly nonexistent, but write requested
      {
        // Creates an empty file. This fails if the parent directory is missing, or returns false
        // if the file appeared meanwhile.
        if (f.createNewFile())
        {
          return(f);    // must be able to write to return prematurely
        }
      }
    }
    catch (IOException e)
    { }
    // Every failure, including an IOException, ends here as FileNotFoundException carrying only
    // the filename.
    throw new FileNotFoundException(filename);
  }
  
  /**
   * Attempts to read a file into a byte array buffer. Uses getFile for that purpose.
   * @param filename Name in relation to cwd or an absolute path.
   * @return The byte array buffer.
   * @throws IOException In case of any problem with getting the file or reading it.
   */
  public static byte [] readFile(String filename) throws IOException
  {
    byte [] b = null;
    b = ReadAll.fromFile(getFile(filename));
    return(b);
  }
  
  /**
   * Company and product names used to build the base directory
   * under %ALLUSERSPROFILE% (or /var, if not set).
   */
  public static String theCompanyName;
  public static String theProductName;

}
