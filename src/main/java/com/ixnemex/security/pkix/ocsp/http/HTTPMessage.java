package com.ixnemex.security.pkix.ocsp.http;

import com.ixnemex.security.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * This abstract class is used to hold all the common information about an
 * HTTP request and response.  It also holds methods that are used to
 * <I>send()</I> and <I>receive()</I> HTTP messages.  Methods are
 * provided for reading data from input streams, writing data to output streams,
 * and constructing sockets and manipulating data streams.  Constants are 
 * provided for use in both request and response messages.</P>
 */

public abstract class HTTPMessage {
	protected InputStream myInputStream;
	protected OutputStream myOutputStream;
	protected Socket mySocket;
	protected SocketFactory mySocketFactory;
	protected URL myURL;
	protected Map<String, String> myHeaders = new HashMap<String, String>();
	protected boolean myReadData = true;
	protected byte[] myData;
	protected double myHTTPVersion = 1.1;

	protected static final String theCrLf = "\r\n";

	public static final String theContentLength = "content-length";
	public static final String theContentType = "content-type";
	public static final String theTransferEncoding = "transfer-encoding";
	public static final String theCustomTransferEncoding = "x-transfer-encoding";
	public static final String theForwardedFor = "x-forwarded-for";
	public static final String theConnection = "connection";
	public static final String theOcspRequest = "application/ocsp-request";
	public static final String theOcspResponse = "application/ocsp-response";
	public static final String theBase64 = "base64";

	protected static final long START_LINE_MAX_OCTETS = 8192l;
	protected static final long HEADER_MAX_OCTETS = 8192l;


	/**
	 *
	 *  Returns the data attached to the HTTP Message.
     *
	 */
	public byte[] getData() {
		return myData;
	}

	/**
	 *
	 *  Returns the value for a header-field.</P>
	 *
	 *
	 */
	public String getHeader(String header) {
		return myHeaders.get(header);
	}

	/**
	 *
	 *  Returns the value of the content-length header.  This value will not
	 *  be determined from the data, but will be set based on the HTTP header.
     *  A value less than zero indicates
	 * 				that the length is unknown (or that the length header
	 * 				wasn't present or was invalid).
	 */
	public int getLength() {
		String length;
		if ((length = myHeaders.get(theContentLength)) != null) {
			try {
				return Integer.parseInt(length);
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	/**
	 *
	 *  Returns the socket associated with this HTTP message.
	 */
	public Socket getSocket() {
		return this.mySocket;
	}

	/**
	 *
	 *  Determines if the X-Transfer-Encoding (or Transfer-Encoding) is "base64"
	 *  (case-insensitive).
	 *
     */
	public boolean isBase64() {
		try {
			String encoding = getHeader(theCustomTransferEncoding);
			if (encoding == null) {
                encoding = getHeader(theTransferEncoding);
            }
			return theBase64.equalsIgnoreCase(encoding);
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 *
	 *  Reads the data from the input stream based on the length field.
	 */
	protected byte[] readData(InputStream is) throws IOException {
		int len = getLength();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(len, 1024));
		byte[] chunk = new byte[1024];

        int read = 0;
        int i;
		while ((read < len)
				&& ((i = is.read(chunk, 0, Math.min(chunk.length, len - read))) > 0)) {
			baos.write(chunk, 0, i);
			read += i;
		}

		if (read != len) {
			throw new IOException("Expected " + len + " bytes, but got " + read
					+ " bytes.");
		}

		byte[] buffer = baos.toByteArray();
		if (this.isBase64())
			return Base64.decode(buffer);
		else
			return buffer;
	}

	/**
	 *
	 *  Reads the data from the input stream until it runs out.
	 */
	protected byte[] readDataNoLength(InputStream is) throws IOException {
		int i;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		while ((i = is.read()) != -1)
			baos.write(i);
		int length = baos.size();
		System.err.println("No-length data: read " + length + " bytes");
		if (length == 0)
			return null;
		byte[] blob = baos.toByteArray();
		if (this.isBase64())
			blob = Base64.decode(blob);
		return blob;
	}

	/**
	 *
	 *  Reads the data from the input stream until it hits a blank-line.
	 */
	protected void readHeaders(InputStream is) throws IOException {
		String header = null;
		StringBuilder valueSB = new StringBuilder();
		int readOctets = 0;

		try {
			String line;
			while ((line = readLine(is, HEADER_MAX_OCTETS)) != null) {
				if (line.length() > 0) {
					readOctets += line.getBytes(StandardCharsets.ISO_8859_1).length;
					if (readOctets > HEADER_MAX_OCTETS)
						throw new IOException("The HTTP header exceeded the limit of '" +
								HEADER_MAX_OCTETS + "' octets.");

					int colon;
					if ((colon = line.indexOf(':')) > 0
							&& line.charAt(0) != ' ' && line.charAt(0) != '\t') {
						if (header != null) {
                            myHeaders.put(header.toLowerCase(), valueSB.toString());
                        }
						header = line.substring(0, colon);
						valueSB = new StringBuilder();
						valueSB.append(line.substring(colon + 1).trim());
					}
					// continuation line of the previous header value
					if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
						line = line.substring(1);
						valueSB.append(" ").append(line);
					}
				} else
					break;
			}
		} catch (EOFException e) {
		}

		if (header != null) {
            myHeaders.put(header.toLowerCase(), valueSB.toString());
        }
	}//readHeaders(InputStream)

	/**
	 *
	 *  Reads one line ending with a line feed, skipping carriage returns.
	 */
	protected String readLine(InputStream is, long maxOctets) throws IOException {
		ByteArrayOutputStream blob = new ByteArrayOutputStream(1024);
		int i;
		long total = 0;

		while (true) {
			i = is.read();
			total++;

			if (total > maxOctets) {
				throw new IOException("Maximum read octets of '" +
					maxOctets + "' exceeded.");
			} else if (i < 0) {
				throw new java.io.EOFException();
			} else if (i == '\r') {
				continue;
			} else if (i == '\n')
				break;
			blob.write(i);
		}
		return blob.toString(StandardCharsets.ISO_8859_1.name());

	}

	/**
	 *
	 *  Reads the start line of the HTTP message.  This method must be implemented
	 *  by base classes, since it is unique to requests versus responses.
	 */
	protected abstract void readStartLine(InputStream is) throws IOException;

	/**
	 *
	 *  Reads the HTTP message from the input stream.
	 */
	public void receive() throws IOException {
		if (myInputStream == null) {
			setupInputStream();
		}

		readStartLine(myInputStream);
		readHeaders(myInputStream);

		if (myReadData) {
			if (this.getLength() < 0)
				myData = readDataNoLength(myInputStream);
			else
				myData = this.readData(myInputStream);
		}
	}

	/**
	 *
	 *  Parses the HTTP start line.
	 *
	 *
	 *  @return String array that contains the matched groups in the start line
	 *  based on the specified request-line or status-line regular expression. 
	 *  A null object is returned when the start line doesn't match the pattern.
	 */
	protected String[] parseRequestLine(String line, Pattern p) {
		Matcher m = p.matcher(line);
		String[] ret = null;

		if(m.find()) {
			ret = new String[m.groupCount()];

			for (int i = 0; i < m.groupCount(); i++) {
				ret[i] = m.group(i+1);
			}
		}

		return ret;
	}

	/**
	 *
	 *  Sends the information in the HTTP message object to the output stream.
	 *  This is an Abstract method implemented by the Request and Response Classes.
	 */
	public abstract void send() throws IOException;

	/**
	 *
	 *  Sets the data to be attached to the HTTP Message.
	 */
	public void setData(byte[] d) {
		myData = d;
	}

	/**
	 *
	 *  Adds a header field to the HTTP message.</P>
	 *
	 */
	public void setHeader(String header, String value) {
		myHeaders.put(header, value);
	}

	/**
	 *
	 *  Sets the input stream for this HTTP message.
	 */
	public void setInputStream(InputStream is) {
		this.myInputStream = is;
	}

	/**
	 *
	 *  Sets the output stream to which this HTTP message writes.
	 */
	public void setOutputStream(OutputStream os) {
		this.myOutputStream = os;
	}

	/**
	 *
	 *  Sets the socket associated with this HTTP message.
	 */
	public void setSocket(Socket s) {
		mySocket = s;
	}

	/**
	 *
	 *  Sets the socket factory from which to send data
	 */
	public void setSocketFactory(SocketFactory sf) {
		mySocketFactory = sf;
	}

	/**
	 *
	 *  Sets up the input stream from the socket.
	 */
	public void setupInputStream() throws IOException {
		this.setInputStream(mySocket.getInputStream());
	}

	/**
	 *
	 *  Sets up the output stream, opening a socket to the URL if no socket
	 *  is set yet.
	 */
	public void setupOutputStream() throws IOException {
		if (mySocket == null) {
			if (myURL == null) {
                throw new IOException("No socket or URL to write HTTP " +
                        "message to.");
            }
			int port = myURL.getPort();
			if (port < 0) {
                port = (myURL.getProtocol().toLowerCase().endsWith("s")) ?
                    443 : 80;
            }
			Socket s;
			if (mySocketFactory == null) {
				s = new Socket(myURL.getHost(), port);
			} else {
				s = mySocketFactory.createSocket(myURL.getHost(), port);
			}
			setSocket(s);
		}
		setOutputStream(mySocket.getOutputStream());
	}

	/**
	 *
	 *  Sets the url to which the HTTP message will be sent.
	 */
	public void setURL(URL u) {
		myURL = u;
	}
}
