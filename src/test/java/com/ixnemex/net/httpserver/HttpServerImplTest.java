/*
 * Checks HttpServerImpl over real loopback connections. The tests cover plain HTTP with two
 * contexts, a body size limit, keep-alive and dropped malformed requests on raw sockets, and HTTPS
 * with a freshly generated certificate. Each test goes through start, which binds port 0,
 * registers an echo handler and a failing handler, and keeps the server in srv so the @AfterEach
 * method can stop it.
 */
package com.ixnemex.net.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpServerImplTest {

    HttpServerImpl srv;

    @AfterEach
    void stop() {
        srv.stop(0);
    }

    /** Answers with the method, the path and the request body. */
    static void echo(HttpExchange x) throws IOException {
        // The whole body is read before the headers go out, so the echo can send an exact length.
        byte[] in = x.getRequestBody().readAllBytes();
        byte[] out = (x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + new String(in, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The bind asks for port 0, so the real port is read from the package-visible
     * server.serverSocket.
     */
    int start(HttpServerImpl s) throws IOException {
        srv = s;
        srv.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        srv.createContext("/echo", HttpServerImplTest::echo);
        srv.createContext("/fail", x -> {
            throw new IOException("handler fails");
        });
        srv.start();
        return srv.server.serverSocket.getLocalPort();
    }

    static String call(HttpURLConnection c, String body) throws IOException {
        if (body != null) {
            // Writing output turns the request into a POST.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so only a success reaches the
        // return.
        try (InputStream in = c.getInputStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
    }

    @Test
    void servesHttp() throws Exception {
        String base = "http://127.0.0.1:" + start(new HttpServerImpl("test")) + "/";
        assertEquals("200 GET /echo/a ", call(open(base + "echo/a"), null));
        assertEquals("200 POST /echo hello", call(open(base + "echo"), "hello"));
        HttpURLConnection c = open(base + "none");
        // An unmatched path still gets an answer, a 404 with Content-Length 0, and getResponseCode
        // does not throw.
        assertEquals(404, c.getResponseCode());
        assertEquals("0", c.getHeaderField("Content-Length"));
        // A throwing handler ends the connection without an answer.
        assertThrows(IOException.class, () -> open(base + "fail").getResponseCode());
    }

    @Test
    void rejectsOversizedBodyUnanswered() throws Exception {
        HttpServerImpl s = new HttpServerImpl();
        // The limit counts body bytes: "abcd" (4 bytes) is served, while "abcde" (5 bytes) ends
        // the connection without a response.
        s.myRequestBodyMaxSize = 4;
        String base = "http://127.0.0.1:" + start(s) + "/";
        assertEquals("200 POST /echo abcd", call(open(base + "echo"), "abcd"));
        assertThrows(IOException.class, () -> call(open(base + "echo"), "abcde"));
    }

    /**
     * Sends the bytes as written and reads until the server closes; the 5 s timeout fails a
     * connection that is left open.
     */
    static String raw(int port, String request) throws IOException {
        try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void keepsConnectionUntilCloseAndDropsBadRequests() throws Exception {
        // The echo text "POST /echo ab" is 13 bytes and "GET /echo " is 10, the Content-length
        // values expected below; Connection: close in the last request lets the server end the
        // connection, so raw returns.
        int port = start(new HttpServerImpl());
        // The first body is read only up to its Content-Length, so the second request follows on the same connection.
        assertEquals("HTTP/1.1 200 Zzz\r\nContent-length: 13\r\n\r\nPOST /echo ab"
                + "HTTP/1.1 200 Zzz\r\nContent-length: 10\r\n\r\nGET /echo ",
                raw(port, "POST /echo HTTP/1.1\r\nContent-Length: 2\r\n\r\nab"
                        + "GET /echo HTTP/1.1\r\nConnection: close\r\n\r\n"));
        // A handler that leaves the body unread: the rest is skipped, the next request still follows.
        srv.createContext("/skip", x -> {
            // The test expects Content-length: 0 here, and the unread "ab" is skipped before the
            // next request.
            x.sendResponseHeaders(200, 0);
            x.close();
        });
        assertEquals("HTTP/1.1 200 Zzz\r\nContent-length: 0\r\n\r\n"
                + "HTTP/1.1 200 Zzz\r\nContent-length: 10\r\n\r\nGET /echo ",
                raw(port, "POST /skip HTTP/1.1\r\nContent-Length: 2\r\n\r\nab"
                        + "GET /echo HTTP/1.1\r\nConnection: close\r\n\r\n"));
        // A request line with two spaces, or a 1000-character header line, gets no answer, and the
        // connection closes empty.
        assertEquals("", raw(port, "GET  /echo HTTP/1.1\r\n\r\n"));
        assertEquals("", raw(port, "GET /echo HTTP/1.1\r\nX-Big: " + "x".repeat(1000) + "\r\n\r\n"));
    }

    @Test
    void servesHttps(@TempDir Path dir) throws Exception {
        File ks = dir.resolve("server.p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(store, "changeit".toCharArray());
        // The same store also serves as trust store, so both sides trust the generated
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpServerImpl.SSL s = new HttpServerImpl.SSL("tls");
        s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            public void configure(HttpsParameters params) {
                // Applies the context's default SSL parameters.
                params.setSSLParameters(getSSLContext().getDefaultSSLParameters());
            }
        });
        String base = "https://127.0.0.1:" + start(s) + "/";
        HttpsURLConnection c = (HttpsURLConnection) open(base + "echo");
        // The client uses the same context, so it trusts the server's certificate.
        c.setSSLSocketFactory(ctx.getSocketFactory());
        assertEquals("200 POST /echo over tls", call(c, "over tls"));
    }
}
