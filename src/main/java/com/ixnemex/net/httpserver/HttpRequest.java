package com.ixnemex.net.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Structures pour passer d'une connexion socket à la gestion des requêtes HTTP et partage de l'entrée et de la sortie.
 * <ul>
 * <li>La taille des en-têtes des requêtes est contrôlée</li>
 * <li>La taille du corps de la requête peut être contrôlée</li>
 * </ul>
 */
public class HttpRequest {

    /**
     * Longueur maximale de la ligne de requectet et des en-têtes HTTP. Au-delà l'execution de la transaction est
     * interrompue.
     */
    protected static final long theMaxRequestHeadersLength = 1000;
    protected static final long theMaxRequestBodyLength = 100000;
    /**
     * Fin d'en-tête HTTP.
     */
    protected static final byte[] theHeaderStop = {'\r', '\n', '\r', '\n'};
    /**
     * Message HTTP correspondant à la méthode HEAD.
     */
    protected static final String theHeadMsg = "HEAD";
    /**
     * En-tête HTTP Content-Length.
     */
    protected static final String theContentLength = "Content-Length";

    /**
     * Longueur maximale du corps de la requête HTTP. Au-delà l'execution de la transaction est interrompue.
     */
    protected long maxRequestBodyLength = theMaxRequestBodyLength;

    /**
     * Plateforme associée au gérant HTTP.
     */
    protected HttpServerImpl server;
    /**
     * Socket associé à la connexion client.
     */
    protected Socket socket;
    /**
     * Lecteur du socket.
     */
    protected InputStream input;
    /**
     * Ecrivain du socket.
     */
    protected OutputStream output;
    /**
     * Collecteur de traces.
     */
    protected Logger logger;
    /**
     * Nom du bloc pour les traces.
     */
    protected String name;
    /**
     * Dernière méthode HTTP.
     */
    protected String method;
    /**
     * Lecteur du corps de la requête.
     */
    protected BodyInput bodyInput;
    /**
     * Ecrivain du corps de la réponse.
     */
    protected BodyOutput bodyOutput;
    /**
     * Timeout entre une requête et la suivante.
     */
    protected int transactionTimeout = 60 * 60 * 1000;
    /**
     * TImeout maximum pour la réception des en-têtes et du corps d'une requête.
     */
    protected int transBodyTimeout = 5 * 60 * 1000;

    /**
     * Association à un gérant de sockets par le constructeur.
     *
     * @param srv gérant de sockets
     * @param s   connexion client
     * @throws IOException
     */
    public HttpRequest(HttpServerImpl srv, Socket s) throws IOException {
        server = srv;
        socket = s;
        input = s.getInputStream();
        output = s.getOutputStream();
        name = HttpRequest.class.getSimpleName() + "-" + s.getRemoteSocketAddress();
        logger = Logger.getLogger(getClass().getName());
    }

    /**
     * Fermeture du lien.
     */
    public void close() {
        // Input is drained before the output length is checked. An exception is logged, not
        // thrown, and leaves that field set.
        try {
            if (bodyInput != null) {
                bodyInput.close();
                bodyInput = null;
            }
            if (bodyOutput != null) {
                bodyOutput.close();
                bodyOutput = null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, name + " close error", e);
        }
    }

    /**
     * Création de l'échange entre le client et le gérant.
     *
     * @param requestLine ligne de requête
     * @return une échange
     * @throws IOException
     */
    protected HttpExchangeImpl createExchange(String requestLine) throws IOException {
        // Splits on single spaces. "GET /a HTTP/1.1" gives 3 parts; a doubled space or a missing
        // version gives another count and throws.
        String[] parts = requestLine.split(" ");
        if (parts.length != 3) {
            throw new IOException("Invalid request line");
        }
        method = parts[0];
        // ctx is null when no context path is a prefix of the target.
        HttpContext ctx = server.findContext(parts[1]);
        HttpExchangeImpl xch = new HttpExchangeImpl(ctx, this, socket);
        try {
            xch.setRequestLine(parts);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid path", e);
        }
        return xch;
    }

    public boolean execute() {

        try {
            // Wait for the first byte of a request; a timeout here makes readLine return null and
            // the connection ends.
            socket.setSoTimeout(transactionTimeout);

            // A single HeaderInput serves both the request line and the headers, so the 1000-byte
            // cap covers them together, not each line.
            HeaderInput hin = new HeaderInput(input, theMaxRequestHeadersLength);
            String requestLine = readLine(hin, (int) theMaxRequestHeadersLength);
            if (requestLine == null) {
                // Fin de liaison demandée par le client
                return false;
            }
            logger.log(Level.FINE, "{0} {1}", new Object[]{name, requestLine});

            // Once a request has started, the shorter timeout governs the rest of the headers and
            // the body.
            socket.setSoTimeout(transBodyTimeout);

            HttpExchangeImpl exchange = createExchange(requestLine);
            // Properties.load reads until end of stream, and HeaderInput reports end of stream
            // right after CRLF CRLF, so loading stops at the end of the headers and leaves the
            // body unread. A repeated header keeps only its last value.
            Headers headers = readHeaders(hin);
            exchange.setRequestHeaders(headers);
            // Read from the request headers before the exchange runs; a Connection: close in the
            // response also ends the connection.
            boolean closeConnection = "close".equalsIgnoreCase(headers.getFirst("Connection"));

            // A missing or empty Content-Length gives -1, which becomes a body of 0 bytes.
            long length = getIntValue(headers, theContentLength);
            // Checked before any body byte is read, so an oversized body is rejected without being
            // consumed.
            if (length > maxRequestBodyLength) {
                throw new IOException("Max length of request body exceeded: " + length + " (" + maxRequestBodyLength + ")");
            }
            bodyInput = new BodyInput(input, length > 0 ? length : 0);

            bodyOutput = new BodyOutput(output);
            exchange.setStreams(bodyInput, bodyOutput);

            // Traitement de la requête
            exchange.execute();

            headers = exchange.getResponseHeaders();
            if (closeConnection || "close".equalsIgnoreCase(headers.getFirst("Connection"))) {
                input.close();
                output.close();
                logger.log(Level.INFO, "{0} Connection stops, close by {1}",
                        new Object[]{name, closeConnection ? "client" : "application"});
                return false;
            }

            // fermer l'attribute bodyInput, vider l'entrée s'il reste des octets
            close();
            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, name + " execute failed", e);
            return false;
        }
    }

    /**
     * Paramétrage des delais entre les échanges.
     *
     * @param transTimeout entre les requêtes persistantes
     * @param bodyTimeout  au cours d'un échange (requête)
     */
    public void setTimeouts(int transTimeout, int bodyTimeout) {
        transactionTimeout = transTimeout;
        transBodyTimeout = bodyTimeout;
    }

    /**
     * Détection des en-têtes de la requête lue dans <code>is</code>.
     *
     * @param is flux en entrée du socket
     */
    protected Headers readHeaders(InputStream is) throws IOException {
        Properties props = new Properties();
        props.load(is);
        logger.log(Level.FINE, "{0} {1}", new Object[]{name, props});

        Iterator<String> it = props.stringPropertyNames().iterator();
        Headers headers = new Headers();
        while (it.hasNext()) {
            String key = it.next();
            headers.set(key, props.getProperty(key));
        }
        return headers;
    }

    /**
     * Lecture de la ligne de requête.
     *
     * @param is        flux d'entrée
     * @param maxLength longueur maximale
     * @return ligne de requête
     * @throws IOException
     */
    protected String readLine(InputStream is, int maxLength) throws IOException {

        // The first byte is read on its own, so an idle timeout, an error or a client close before
        // any byte returns null and ends the connection quietly. A failure later in the line
        // throws.
        int c;
        try {
            c = is.read();
        } catch (SocketTimeoutException e) {
            // Connexion inactive
            logger.log(Level.FINE, "{0} Connection inactive, is closed", name);
            return null;
        } catch (IOException e) {
            // Connexion KO
            logger.log(Level.INFO, "{0} Connection error: {1}", new Object[]{name, e});
            return null;
        }
        if (c == -1) {
            // Connexion fermée par le client
            logger.log(Level.FINE, "{0} Connection closed.", name);
            return null;
        }

        byte data[] = new byte[maxLength];
        data[0] = (byte) c;
        int length = 1;
        // Only CR ends the line and it must be followed by LF. A bare LF stays inside the line.
        while ('\r' != (c = is.read())) {
            // The limit is checked before storing, so the line holds at most maxLength bytes. With
            // 1000, the 1001st byte throws.
            if (length >= maxLength || c == -1) {
                throw new IOException("No line terminator found");
            }
            data[length] = (byte) c;
            length++;
        }

        if ('\n' != is.read()) {
            throw new IOException("Invalid line terminator");
        }

        return new String(data, 0, length, "ISO-8859-1");
    }

    /**
     * Renseignment des en-têtes du message de réponse.
     * L'entête <code>Content-Length</code> est renseignée. Les réponses
     * 1XX, 204 et 304 sont renseignées comme telles.
     */
    protected void writeResponseHeaders(int respCode, Headers headers, long respLength) throws IOException {

        // S'il y a un corps à la réponse, positionnement du bon set du header Content-Length
        boolean withBodyRc = respCode / 100 != 1 && respCode != HttpURLConnection.HTTP_NO_CONTENT && respCode != HttpURLConnection.HTTP_NOT_MODIFIED;

        if (withBodyRc) {
            // With a length of 0 or less, Content-Length is "0" and the body limit stays 0, so any
            // body write throws.
            if (respLength > 0) {
                headers.set(theContentLength, Long.toString(respLength));
                // For HEAD, Content-Length is advertised but the body limit stays 0, so writing a
                // body throws.
                if (!theHeadMsg.equalsIgnoreCase(method)) {
                    bodyOutput.setLength(respLength);
                }
            } else {
                headers.set(theContentLength, "0");
            }
        }

        StringBuilder buf = new StringBuilder(1000);
        buf.append("HTTP/1.1").append(" ").append(respCode).append(" Zzz");
        logger.log(Level.FINE, "{0} {1}", new Object[]{name, buf.toString()});

        String term = "\r\n";
        buf.append(term);
        int headOffs = buf.length();

        Iterator<String> it = headers.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Only the first value of each header is sent.
            String value = headers.getFirst(key);
            buf.append(key).append(": ").append(value).append(term);
        }
        buf.append(term);
        String rsp = buf.toString();
        // The minus 4 cuts off the last header's CRLF and the final blank line from the logged
        // text. headOffs < length holds only when at least one header exists.
        int length = rsp.length() - 4;
        if (headOffs < length && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0} {1}", new Object[]{name, rsp.substring(headOffs, length).replaceAll(term, ", ")});
        }
        // ISO-8859-1 gives one byte per char; characters outside it are replaced.
        byte[] data = rsp.getBytes("ISO-8859-1");
        output.write(data);
    }

    /**
     * Lecture du header HTTP passé en référence
     *
     * @param headers En-têtes de la requête
     * @param key     Clé
     * @return entier ou -1
     */
    protected static long getIntValue(Headers headers, String key) {
        String s = headers.getFirst(key);
        // Parsed as an int: a non-numeric value or one above Integer.MAX_VALUE throws
        // NumberFormatException.
        return s == null || s.length() == 0 ? -1 : Integer.parseInt(s);
    }

    public void setMaxRequestBodyLength(long maxRequestBodyLength) {
        this.maxRequestBodyLength = maxRequestBodyLength;
    }

    /**
     * Passes bytes through until CRLF CRLF has been read, then returns -1 without touching the
     * underlying stream. This leaves the request body in place for BodyInput.
     */
    static class HeaderInput extends InputStream {

        protected InputStream in;
        protected long count = 0;
        protected long maxLength = 0;
        protected int match = 0;

        public HeaderInput(InputStream is, long max) {
            in = is;
            maxLength = max;
        }

        public void close() throws IOException {
            while (match < theHeaderStop.length && -1 != in.read()) {
            }
        }

        public int read() throws IOException {
            int c = -1;
            // The count is checked before each read, so at most maxLength bytes pass. With 1000,
            // the 1001st read throws even if it would complete the terminator.
            if (count >= maxLength) {
                throw new IOException("Max length of request headers reached: " + maxLength);
            }
            if (match < theHeaderStop.length) {
                c = in.read();
                if (c == -1) {
                    // End of stream before any byte is a normal end. After at least one byte it
                    // throws, and match is set so that close() reads nothing more.
                    if (count == 0) {
                        return -1;
                    }
                    match = theHeaderStop.length;
                    throw new IOException("End of data before end of headers: " + count);
                }
                count++;
                // match counts consecutive bytes equal to theHeaderStop; any other byte resets it
                // to 0.
                if (c == theHeaderStop[match]) {
                    match++;
                } else {
                    match = 0;
                }
            }
            return c;
        }
    }

    /**
     * Returns exactly length bytes, then -1. An early end of stream throws and sets length to -1,
     * so later reads return -1 and close() reads nothing.
     */
    static class BodyInput extends InputStream {

        protected InputStream in;
        protected long length;
        protected long count;

        public BodyInput(InputStream is, long l) {
            in = is;
            length = l;
            count = 0;
        }

        /**
         * Reads and discards the rest of the declared body.
         */
        public void close() throws IOException {
            try {
                while (count < length && -1 != in.read()) {
                    count++;
                }
            } catch (IOException e) {
                length = -1;
                throw e;
            }
        }

        public int read() throws IOException {
            int c = -1;
            if (count < length) {
                c = in.read();
                if (c == -1) {
                    String msg = "End of data, read/expected: " + count + "/" + length;
                    length = -1;
                    throw new IOException(msg);
                }
                count++;
            }
            return c;
        }

        public int read(byte data[], int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // The int cast is valid while length stays within the int range that getIntValue
            // parses.
            int remains = (int) (length - count);
            if (remains <= 0) {
                return -1;
            }
            if (len > remains) {
                len = remains;
            }
            int total = 0;
            while (total < len) {
                int n = in.read(data, off + total, len - total);
                if (n == -1) {
                    String msg = "End of data, read/expected: " + count + "/" + length;
                    length = -1;
                    throw new IOException(msg);
                }
                count += n;
                total += n;
            }
            return total;
        }
    }

    /**
     * Counts bytes against the length given by setLength. The default 0 makes any write throw.
     */
    static class BodyOutput extends OutputStream {

        protected OutputStream out;
        protected long length = 0;
        protected long count = 0;

        public BodyOutput(OutputStream os) {
            out = os;
        }

        public void close() throws IOException {
            // Only a declared positive length is checked; a shorter body throws.
            if (length > 0 && count != length) {
                throw new IOException("Body not written, byte missing: " + (length - count));
            }
        }

        public void write(int b) throws IOException {
            count++;
            if (count > length) {
                throw new IOException("Length of response body exceeded: " + length);
            }
            out.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            count += len;
            if (count > length) {
                if (length > 0) {
                    // Example: length 10, 8 written, len 5 gives count 13; 2 bytes are written,
                    // then it throws.
                    out.write(b, off, (int) (length - (count - len)));
                }
                throw new IOException("Length of response body exceeded: " + length);
            }
            out.write(b, off, len);
        }

        public void setLength(long l) {
            length = l;
        }
    }
}
