package com.ixnemex.file;

import java.io.File;
import java.io.IOException;

public class FileUtils
{
  /**
   * Determines a path relative to a given file from a given target.
   * @param from The from.
   * @param to The target of the path.
   * @return Returns a file relative to from, or the canonical target if from is null.
   */
  public static File relative(File from, File to) throws IOException
  {
    File relative = null;
    if (null == from)
    {
      // With no origin, the result is the absolute canonical target.
      relative = to.getCanonicalFile();
    }
    else
    {
      String cf = from.getCanonicalPath();
      String ct = to.getCanonicalPath();
      if (ct.equals(cf))
      {
        // Same path gives ".".
        relative = new File(".");
      }
      else if (new File(ct).toPath().startsWith(cf))
      {
        // The separator is dropped, e.g. from /a/b to /a/b/c/d gives c/d.
        relative = new File(ct.substring(cf.length() + (cf.endsWith(File.separator) ? 0 : 1)));
      }
      else
      {
        // A different first character, such as another drive letter, has no common root, so the
        // absolute target is returned.
        if (cf.charAt(0) != ct.charAt(0))
        {
          relative = new File(ct);
        }
        else
        {
          // Climbs from's parents, adding ".." per step. E.g. from /a/b/c to /a/x gives ./../../x
          // after two steps.
          File path = new File(".");
          from = new File(cf);
          do
          {
            from = from.getParentFile();
            path = new File(path, "..");
            if (null != from)
            {
              if (new File(ct).toPath().startsWith(from.getCanonicalPath()))
              {
                relative = new File(path, ct.substring(from.getCanonicalPath().length()));
                break;
              }
            }
            else
            {
              // No parent left: the target's own path is appended to the accumulated "..".
              relative = new File(path, to.getPath());
              break;
            }
          }
          while (true);
        }
      }
    }
    return(relative);
  }

  /**
   * Relative by convenient Strings.
   * @param from The from path.
   * @param to The target path.
   * @return The relative path as file.
   * @throws IOException In case of problems resolving canonical paths.
   */
  public static File relative(String from, String to) throws IOException
  {
    return relative(new File(from), new File(to));
  }
  
  /**
   * Cuts the base name off a file instance.
   * @param file The file to be cut off.
   * @return The base name.
   */
  public static String baseName(File file)
  {
    return (baseName(file.getPath(), File.separatorChar));
  }
  
  /**
   * Cuts the base name off a file name.
   * @param name The file name.
   * @param separatorChar The path separator.
   * @return The base name.
   */
  public static String baseName(String name, char separatorChar)
  {
    // No separator gives the whole name (index -1 + 1 = 0).
    return (name.substring(name.lastIndexOf(separatorChar) + 1));
  }
  
  /**
   * Isolates the file name extension from a file instance.
   * @param file The file.
   * @return The name extension of the file or null if there is none.
   */
  public static String extension(File file)
  {
    return(extension(file.getName()));
  }
  
  /**
   * Isolates the file name extension from a file name string.
   * @param name The file name.
   * @return The name extnesion of the file or null if there is none.
   */
  public static String extension(String name)
  {
    int dot = name.lastIndexOf('.');
    // Only the last dot counts: "a.tar.gz" gives "gz", and "a." gives "".
    return (-1 == dot ? null : name.substring(dot + 1));
  }
  
  /**
   * @param filename a file name containing zero or one dot for the extension.
   * @return the filename w/o the dot.extension part. original filename if no dot.
   */
  public static String name(String filename)
  {
    int dot = filename.lastIndexOf('.');
    // "a.tar.gz" gives "a.tar".
    return (-1 == dot ? filename : filename.substring(0, dot));
  }
  
  /**
   * @param filename a file name containing zero or more dots for the extension.
   * @return the filename w/o the .*.extension part. original filename if no dot.
   */
  public static String firstname(String filename)
  {
    int dot = filename.indexOf('.');
    // "a.tar.gz" gives "a".
    return (-1 == dot ? filename : filename.substring(0, dot));
  }
  
  /**
   * Finds a next file name that is non-existent.
   * Repeatedly adds .0 ... .n and tests whether this next amended file does not exist.
   * @param file The file.
   * @return A non-existent file.
   */
  public static File next(File file)
  {
    int i = 0;
    File f = file;
    while (f.exists())
    {
      // The suffix is appended to the original path each time, e.g. x.txt, x.txt.0, x.txt.1, never
      // x.txt.0.1.
      f = new File(file.getPath() + "." + i++);
    }
    return (f);
  }
  
  /**
   * Provides a temp directory but stumbles if temp is not set.
   * @return A temp directory.
   * @throws java.io.IOException
   */
  public static File createTempDirectory() throws IOException 
  {
      final File temp;
      // The temp file only reserves a unique name. It is deleted and a directory is created under
      // that same name.
      temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
      if(!(temp.delete())) 
      {
          throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
      }
      if(!(temp.mkdir())) 
      {
          throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
      }
      return (temp);
  }
}
