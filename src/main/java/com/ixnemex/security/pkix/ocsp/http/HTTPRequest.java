package com.ixnemex.security.pkix.ocsp.http;

import com.ixnemex.net.UrlCoder;
import com.ixnemex.security.util.Base64;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class is used to hold all the information about an
 * HTTP request, as well as provide methods for <I>send</I>ing a request
 * and <I>receive</I>ing the response.
 */
public class HTTPRequest extends HTTPMessage
{
  /** Regular expression to match the HTTP request-line format */
  private static final Pattern HTTP_REQUEST_LINE =
          Pattern.compile("^(\\w+)\\s+(\\S+)\\s+HTTP/(\\d+\\.?\\d*)$");

  protected String myFile;
  protected int myMethod;
  
  private Set<String> myConfiguredFiles;

  public static final int thePost = 1;
  public static final int theGet = 0;
  
  /**
   * This method returns the name of the file that has been accessed in the HTTP
   * request message.  The filename that is returned will have be the absolute path 
   * relative to the server (with the base path and scheme/host removed from 
   * the original request line).
   * 
   * @return The path specified in the original request-line, relative to
   * the web-server.
   */
  public String getFile()
  {
    return myFile;
  }

  /**
   * This method sets the method (GET or POST) that will be used to
   * send a message.
   * 
   * @param m The method to be used (POST or GET)
   */
  public void setMethod(int m)
  {
    myMethod = m;
  }
  
  /**
   * This method sets the list of configured files for an HTTP server to 
   * allow checking of the request file.
   * 
   * @param configuredFileList The configured file paths
   */
  public void setConfiguredFiles(Set<String> configuredFileList)
  {
    myConfiguredFiles = configuredFileList;
  }

  protected void readStartLine(InputStream is) throws IOException
  {
    String line;

    try {
      line = readLine(is, START_LINE_MAX_OCTETS);
    } catch (EOFException e) {
      throw new IOException("Incoming data has an empty HTTP request-line");
    } catch (IOException e) {
      throw new IOException("Exception occurred when reading the start-line: " + e);
    }

    String[] requestLine;

    if ((requestLine = parseRequestLine(line, HTTP_REQUEST_LINE)) == null) {
      throw new IOException("Incoming data has an invalid HTTP request-line: "
        + line);
    }
    
    String method = requestLine[0];
    if ("GET".equalsIgnoreCase(method)) {
    	this.myMethod = theGet;
    	this.myReadData = false;
    } else if ("POST".equalsIgnoreCase(method)) {
    	this.myMethod = thePost;
    } else {
    	throw new IOException("Incoming data is has an unsupported HTTP method: " + method);
    }

    myFile = requestLine[1];

    String httpVersion = requestLine[2];
    try {
      myHTTPVersion = Double.parseDouble(httpVersion);
    } catch (NumberFormatException e) {
      throw new IOException("Incoming response data has an invalid HTTP version: " + httpVersion);
    }
  }

  public void receive() throws IOException
  {
    super.receive();

    myFile = getRelativeURI(myFile);

    // this file should include the encoded request
    if (myMethod == theGet) {
    	int i = myFile.lastIndexOf('/');
    	
    	if (myConfiguredFiles != null) {
	    	for (String configuredFile : myConfiguredFiles) {
	    		if (myFile.startsWith(configuredFile)) {
	    			i = configuredFile.length();
	    			if (configuredFile.endsWith("/")) {
	    				i--;
	    			}
	    			break;
	    		}
	    	}
    	}
    	String data = i < myFile.length() ? myFile.substring(i + 1) : "";
    	data = getEncodedData(data);
        // Decode after splitting URL
    	myFile = myFile.substring(0, i);
    	myData = Base64.decode(UrlCoder.decode(data).getBytes());
    }


  }

  public void send() throws IOException
  {
    byte[] data = null;

    if (myOutputStream == null) {
      setupOutputStream();
    }

    OutputStreamWriter osw = new OutputStreamWriter(myOutputStream, "8859_1");

    String requestLine = buildRequestLine();

    if (myMethod == thePost) {
        setHeader(theContentType, theOcspRequest);
        data = getData();
        if (this.isBase64()) {
        	data = Base64.encode(data);
        }

        setHeader(theContentLength, String.valueOf(data.length));
    }
    
    if (myHTTPVersion >= 1.1) {
    	setHeader("Host", myURL.getHost() + (myURL.getPort() < 0 ? "" : ":" + myURL.getPort()));
    }
    osw.write(requestLine);
    for (Map.Entry<String, String> entry : myHeaders.entrySet()) {
      String header = entry.getKey();
      String value = entry.getValue();
      osw.write(header + ": " + value + theCrLf);
    }

    osw.write(theCrLf);
    osw.flush();

    if (myMethod == thePost) {
    	myOutputStream.write(data);
    }
  }


  protected String buildRequestLine()
		throws UnsupportedEncodingException {
	  
	  String requestLine = "";
	  String file = myFile == null ? myURL.getFile() : myFile;
	  
	  if (file == null || file.isEmpty()) {
		  file = "/";
	  }
		
	  if (myMethod == theGet) {
		  String base64 = new String(Base64.encode(this.myData));
	      String encoded = URLEncoder.encode(base64, "UTF-8");
	      if (encoded.length() < 255)
	      {
	        if (file.charAt(file.length() - 1) == '/') {
	          file = file.substring(0, file.length() - 1);
	        }
	        requestLine = "GET " + file + "/" + encoded + " HTTP/" + myHTTPVersion + theCrLf;
	      } else {
	    	// too long for a GET request, fall back to POST
	    	myMethod = thePost;
	    	myHTTPVersion = 1.1;
	      }
	  }

	  if (myMethod == thePost) {
	      requestLine = "POST " + file + " HTTP/" + myHTTPVersion + theCrLf;
	  }
	  
	  return requestLine;
  }

  protected String getRelativeURI(String uri)
  {
	int start;
	String path = uri;

    if (path.startsWith("/http://") ||
        path.startsWith("/https://")) {
      start = path.lastIndexOf("://");
      start += 3;
      path = path.substring(start, path.length());

      start = path.indexOf("/");
      if (start != -1) {
        path = path.substring(start, path.length());
      } else {
        path = "/";
      }
    }
    return path;
  }
  
  protected String getEncodedData(String plainDataString) {
	  if (plainDataString == null || plainDataString.isEmpty()) {
		  return plainDataString;
	  }
	  String decodedDataString = UrlCoder.decode(plainDataString);
	  String encodedDataString = new String(UrlCoder.encode(decodedDataString.getBytes()));
	  if (!encodedDataString.equalsIgnoreCase(plainDataString)) {
		  encodedDataString = plainDataString.replaceAll("/", "%2F");
		  encodedDataString = encodedDataString.replaceAll("\\+", "%2B");
		  decodedDataString = UrlCoder.decode(encodedDataString);
		  if (decodedDataString.equals(plainDataString)) {
			  return encodedDataString;
		  }
	  }
	  return plainDataString;
  }

  public String toString()
  {
	StringWriter osw = new StringWriter();
	String requestLine = "";
    try {
		requestLine = buildRequestLine();
	} catch (UnsupportedEncodingException e) {
		// ignore it, we shouldn't get here really.
	}
  	
    if (myMethod == thePost) {
        byte[] data = getData();
        setHeader(theContentType, theOcspRequest);

        if (this.isBase64()) {
            data = Base64.encode(data);
        }

        setHeader(theContentLength, Integer.toString(data.length));
    }
    
    if (myHTTPVersion >= 1.1) {
    	setHeader("Host", myURL.getHost() + (myURL.getPort() < 0 ? "" : ":" + myURL.getPort()));
    }
    osw.write(requestLine);
    for (Map.Entry<String, String> entry : myHeaders.entrySet()) {
      String header = entry.getKey();
      String value = entry.getValue();
      osw.write(header + ": " + value + theCrLf);
    }

    osw.write(theCrLf);
    osw.flush();
    
    return osw.getBuffer().toString();
  }
}
