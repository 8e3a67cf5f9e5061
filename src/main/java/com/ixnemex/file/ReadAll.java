package com.ixnemex.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * ReadAll is a method container for reading whole files
 * into a byte array.
 * 
 */
public class ReadAll
{
  /**
   * Read all the bytes in a file
   * @param file The file to be read in its entirety.
   * @return A byte array containing the complete file's contents.
   * @throws java.io.IOException
   */
  public static byte [] fromFile(File file) throws IOException
  {
    if (null == file)
    {
      throw new IOException("no file supplied (null)");
    }
    if (!file.exists())
    {
      throw new IOException(file.getCanonicalPath() + " does not exist");
    }
    if (!file.canRead())
    {
      throw new IOException("Cannot read " + file.getCanonicalPath());
    }
    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
    try
    {
      return (fromStream(bis));
    }
    finally
    {
      // Closed in finally, so the file is released even when reading throws.
      bis.close();
    }
  }
  
  /**
   * Wrapped using fromFile.
   * @param filename File to be read in its entirety.
   * @return Entire contents of the file.
   * @throws java.io.IOException
   */
  public static byte [] fromFile(String filename) throws IOException
  {
    if (null == filename)
    {
      throw new IOException("no file name supplied (null)");
    }
    return (fromFile(new File(filename)));
  }
  
  /**
   * Read all the bytes from a stream.
   * @param is The input stream to be read in its entirety.
   * @return A byte array containing the complete stream's contents.
   * @throws java.io.IOException
   */
  public static byte [] fromStream(InputStream is) throws IOException
  {
    LinkedList v = new LinkedList();
    byte [] buffer = new byte[8192];
    int i;
    int n = 0; // that many bytes
    while (-1 != (i = is.read(buffer)))
    {
      byte [] b = new byte[i];
      // Each chunk is copied because the buffer is reused by the next read.
      System.arraycopy(buffer, 0, b, 0, i);
      v.add(b);
      n += i;
    }
    if (i == n)
    {
      return ((byte [])v.get(0));
    }
    // Total size is known only after reading, e.g. chunks of 8192, 8192 and 3616 bytes join into
    // one 20000-byte array. An empty stream yields a zero-length array.
    byte [] result = new byte[n];
    i = 0;
    for (Iterator iter = v.iterator(); iter.hasNext(); )
    {
      byte [] b = (byte [])iter.next();
      System.arraycopy(b, 0, result, i, b.length);
      i += b.length;
    }
    return (result);
  }
  
  /**
   * Copy all the bytes from one stream to another.
   * @param is The input stream.
   * @param os The output stream.
   * @throws java.io.IOException In case of any problem during copying.
   */
  public static void fromTo(InputStream is, OutputStream os) throws IOException
  {
    int i;
    // Copies one byte per call. Neither stream is flushed or closed here.
    while (-1 != (i=is.read()))
    {
      os.write(i);
    }
  }
  
  /**
   * Copy all the bytes from a buffer to an output stream.
   * @param in The byte array.
   * @param os The output stream.
   * @throws java.io.IOException
   */
  public static void fromTo(byte [] in, OutputStream os) throws IOException
  {
    fromTo(new ByteArrayInputStream(in), os);
  }
  
  /**
   * Copy all the characters in Reader r to output Writer w.
   * @param r The input.
   * @param w The output.
   * @throws java.io.IOException
   */
  public static void fromTo(Reader r, Writer w) throws IOException
  {
    int i;
    // Copies one char per call. The reader and writer stay open.
    while (-1 != (i = r.read()))
    {
      w.write(i);
    }
  }
  
  /**
   * Copy all the characters in Reader r to a string buffer.
   * @param r The input
   * @return The buffer string containing the complete text from the reader.
   * @throws java.io.IOException
   */
  public static String fromReader(Reader r) throws IOException
  {
    StringWriter sw = new StringWriter();
    ReadAll.fromTo(r, sw);
    return(sw.toString());
  }
  
}
