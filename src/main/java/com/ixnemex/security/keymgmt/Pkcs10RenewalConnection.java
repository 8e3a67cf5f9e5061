package com.ixnemex.security.keymgmt;

import com.ixnemex.security.pkcs.Pkcs10;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.pkcs7.SignedMessage;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.Base64;
import com.ixnemex.security.util.DerDecode;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * This class encapsulates an HTTP connection to a CA.
 *
 * This class will POST a PKCS10 request, previously signed, to the CA and
 * return the X509 certificate matching the request's subject and public key,
 * if obtained. The client is then supposed to save the certificate away.
 *
 * The certificate is extracted from the SignedData response.
 */
public class Pkcs10RenewalConnection {

    // Where to POST the PKCS10 request
    protected URL myURL;
    
    /**
     * Create a new Pkcs10Renewal connection 
     * @param httpUrl The url to connect to. Must be a valid HTTP URL.
     * @throws Pkcs10RenewalException if the url is null or not HTTP
     */
    public Pkcs10RenewalConnection(URL httpUrl) throws Pkcs10RenewalException {
        // Prefix match on the lower-cased protocol, so both http and https pass.
        if(httpUrl == null || !httpUrl.getProtocol().toLowerCase().startsWith("http")) {
            throw new Pkcs10RenewalException("Renewal URL is not an HTTP URL : "+httpUrl);
        }
        myURL = httpUrl;
    }

    /**
     * Send a pkcs10 request and return a X509 certificate
     * @param signedPkcs10 The signed pkcs10 to send to the server
     * @return An X509 certificate or null if the response holds no matching certificate
     * @throws Pkcs10RenewalException A problem happened when communicating with the server or the return data has an invalid format
     */
    public X509Certificate renewCertificate(Pkcs10 signedPkcs10) throws Pkcs10RenewalException {
        HttpURLConnection aConnection = null;
        String dataType = "request";
        try {
            byte[] data = signedPkcs10.toByteArray();
            aConnection = (HttpURLConnection) myURL.openConnection();
            aConnection.setRequestMethod("POST");
            aConnection.setRequestProperty("Content-Type", "application/pkcs10;name=foo.p10");
            aConnection.setRequestProperty("Content-Encoding", "Binary");
            aConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            aConnection.setDoOutput(true);
            aConnection.setDoInput(true);
            aConnection.setUseCaches(false);

            aConnection.connect();
            aConnection.getOutputStream().write(data);
            aConnection.getOutputStream().flush();
            aConnection.getOutputStream().close();
            // From here on, data holds only the response.
            data = null;

            int code = aConnection.getResponseCode();
            int len;
            len = 0;
            // The body is read unless a zero length is declared. An absent length (-1) reads to
            // the end of the stream; a zero length leaves data null.
            if ((len = aConnection.getContentLength()) != 0) {
                // An error answer's body comes only through the error stream.
                InputStream in = null != aConnection.getErrorStream() ? aConnection.getErrorStream() : aConnection.getInputStream();
                try {
                    data = (len < 0) ? in.readAllBytes() : readFully(in, len);
                } finally {
                    in.close();
                }

                // A base64 Content-Encoding is decoded; any other body is taken as raw DER.
                if("base64".equalsIgnoreCase(aConnection.getContentEncoding())) {
                    data = Base64.decode(data);
                }
            }

            // Status is checked after reading the body so that the server's error text ends up in
            // the message.
            if(code != HttpURLConnection.HTTP_OK) {
                String errMsg = "HTTP response: "+code+" "+
                        (data == null ? "(No explanation)" : new String(data));
                throw new Pkcs10RenewalException(errMsg);
            }

            // Now extract the X509 certificate from the signedData
            dataType = "response";
            SignedMessage signedMessage = new SignedMessage(new DerDecode(data));
            SignedData signedData = signedMessage.getSignedData();

            // Now get the certificates
            Enumeration         e = signedData.getCertificates().elements();
            X509Certificate     cert;
            while (e.hasMoreElements()) {
                cert =  (X509Certificate) e.nextElement();
                // Both the subject and the public key must match the request, and the first such
                // certificate wins. Every certificate in the response is cast to X509Certificate.
                if (cert.getSubjectDN().equals(signedPkcs10.getSubject()) &&
                        cert.getPublicKey().equals(signedPkcs10.getPublicKey()))
                {
                    return cert;
                }
            }
            /*
             * Could not find such certificate in the response.
             */
            return null;

        } catch(AsnException e) {
            throw new Pkcs10RenewalException("Unable to parse "+dataType+" : "+e.getMessage());
        } catch(IOException e) {
            throw new Pkcs10RenewalException("Error when communicating with "+myURL.toString()+" : "+e.getMessage());
        } finally {
            if (aConnection != null) {
                aConnection.disconnect();
            }
            aConnection = null;
        }
    }

    /**
     * Reads exactly len bytes and throws EOFException if the stream ends early. The initial
     * capacity is capped at 8192 bytes, so a declared length of 20000 is read in at least three
     * reads: 8192, 8192 and 3616.
     */
    private static byte[] readFully(InputStream in, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException("Unexpected end of response after " + (len - remaining) + " of " + len + " bytes");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
