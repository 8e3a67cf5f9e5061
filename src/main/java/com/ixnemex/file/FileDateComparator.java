package com.ixnemex.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Comparator;

/**
 * FileDateComparator is a Comparator realization that uses
 * the last-modified time stamp of a set of files.
 * To enable a relative file search, the comparator can be
 * initialized with a base directory. Otherwise pure filenames
 * are used.
 */
public class FileDateComparator implements Comparator<String>
{
  /**
   * Constructs the comparator. The parameter may be null as to
   * enable absolute paths or simple, locatable names.
   * @param baseDirectory The name of the relative base
   * directory for a nested search.
   */
  public FileDateComparator(File baseDirectory)
  {
    // A null base is passed on as null, which getDirectory treats as an empty name and resolves to
    // the base directory.
    myDirectoryPath = baseDirectory == null ? null : baseDirectory.getAbsolutePath();
  }

  /**
   * Provides a relative order between two files being
   * addressed by and opened by two filenames.
   * Compares the modified date of two files relative to a base directory.
   * @param filename1 The relative name within a basedirectory.
   * @param filename2 Ditto.
   * @return -1 for first older than second, 0 for equal, 1 for second older than first.
   */
  @Override
  public int compare(String filename1, String filename2)
  {
    // Ascending by modification time, so older files sort first.
    return Long.compare(lastModifiedOrZero(filename1), lastModifiedOrZero(filename2));
  }

  private long lastModifiedOrZero(String filename)
  {
    try
    {
      // Relative names may resolve against the cwd first. Only read access is required, and a
      // missing or unreadable file throws.
      return FileUtil.getFile(myDirectoryPath, filename, true, false).lastModified();
    }
    catch (FileNotFoundException fnf)
    {
      // There is no exception-enabled Comparator, so a missing or unreadable file counts as time 0.
      return 0L;
    }
  }
  
  protected String myDirectoryPath;   // the relative base
  
}
