package com.ixnemex.security.pkix.ocsp.http;

import com.ixnemex.security.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class is used to hold all the information about an
 * HTTP response, as well as provide methods for <I>send</I>ing a response
 * and <I>receive</I>ing the response.
 */

public class HTTPResponse extends HTTPMessage
{
  /** Regular expression to match the valid HTTP status-line format */
  private static final Pattern HTTP_STATUS_LINE =
          Pattern.compile("^HTTP/(\\d+\\.?\\d*)\\s+(\\d+)(?:\\s+(.*))?$");

  protected String myReasonPhrase;
  protected int myStatusCode;

  protected static Map<Integer, String> theReasonPhrases = new HashMap<Integer, String>();

  static {
    theReasonPhrases.put(200, "OK");
    theReasonPhrases.put(204, "Success (no data returned)");
    theReasonPhrases.put(400, "Bad request");
    theReasonPhrases.put(404, "Not found");
    theReasonPhrases.put(500, "Internal Server Error");
  }

  /**
   * This method retrieves the text message in the HTTP response.
   *
   * @return  The reason phrase (text info) from the HTTP response.
   */
  public String getReasonPhrase()
  {
    return myReasonPhrase;
  }

  /**
   * This method retrieve the HTTP status code from an HTTP response.
   *
   * @return The numeric status value for an HTTP response.
   */
  public int getStatusCode()
  {
    return myStatusCode;
  }

  protected void readStartLine(InputStream is) throws IOException
  {
    String line;

    try {
      line = readLine(is, START_LINE_MAX_OCTETS);
    } catch (IOException e) {
      throw new IOException("Exception occurred when reading the start-line: "
        + e);
    }

    if (line == null || line.isEmpty()) {
      throw new IOException("Incoming response data has an empty HTTP status-line");
    }

    String[] statusLine;

    if ((statusLine = parseRequestLine(line, HTTP_STATUS_LINE)) == null) {
      throw new IOException("Incoming response data has an invalid HTTP status-line: "
              + line);
    }
    
    String httpVersion = statusLine[0];
    try {
      myHTTPVersion = Double.parseDouble(httpVersion);
    } catch (NumberFormatException e) {
      throw new IOException("Incoming response data has an invalid HTTP version: " + httpVersion);
    }

    String statusCode = statusLine[1];
    try {
      myStatusCode = Integer.parseInt(statusCode);
    } catch (NumberFormatException e) {
      throw new IOException("Incoming response data has an invalid HTTP status-code: " + statusCode);
    }

    // Reason-phrase doesn't need to be present
    if (statusLine.length > 2) {
      myReasonPhrase = statusLine[2];
    }

    if (myStatusCode != 200) {
      myReadData = false;
    }
  }

  public void send() throws IOException
  {
    if (myOutputStream == null) {
      setupOutputStream();
    }

    OutputStreamWriter osw = new OutputStreamWriter(myOutputStream, "8859_1");

    String phrase = (myReasonPhrase != null) ?
            myReasonPhrase : theReasonPhrases.get(myStatusCode);
    String responseLine = "HTTP/" + myHTTPVersion + " " + myStatusCode + " " + ((phrase == null) ? "" : phrase) + theCrLf;
    osw.write(responseLine);

    byte[] data;
    if ((data = getData()) != null) {
      if (this.isBase64()) {
        data = Base64.encode(data);
      }

      setHeader(theContentLength, String.valueOf(data.length));
    }

    for (Map.Entry<String, String> entry : myHeaders.entrySet()) {
      String header = entry.getKey();
      String value = entry.getValue();
      osw.write(header + ": " + value + theCrLf);
    }

    osw.write(theCrLf);
    osw.flush();

    if (data != null && data.length > 0) {
      myOutputStream.write(data);
    }

    myOutputStream.flush();
  }

  /**
   * This method sets the text instructions from an HTTP response.
   *
   */
  public void setReasonPhrase(String s)
  {
    myReasonPhrase = s;
  }

  /**
   * This method set the HTTP status code from an HTTP response.
   *
   */
  public void setStatusCode(int i)
  {
    myStatusCode = i;

    String s;
    if ((s = theReasonPhrases.get(i)) != null) {
      myReasonPhrase = s;
    }
  }
}
