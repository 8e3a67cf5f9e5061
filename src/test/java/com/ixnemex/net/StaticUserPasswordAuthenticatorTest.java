/*
 * Runs a loopback HttpServerImpl that demands Basic authentication. It checks that an
 * HttpURLConnection given the authenticator gets through, and that the authenticator declines a
 * request of the wrong requestor type.
 */
package com.ixnemex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnemex.net.httpserver.HttpServerImpl;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class StaticUserPasswordAuthenticatorTest {

    @Test
    void answersServerChallenge() throws Exception {
        StaticUserPasswordAuthenticator auth = new StaticUserPasswordAuthenticator();
        auth.setUser("ops");
        auth.setPassword("s3cret");
        auth.setType(Authenticator.RequestorType.SERVER);
        // The header a correct answer produces: "Basic " followed by the Base64 of user:password.
        String expected = "Basic " + Base64.getEncoder().encodeToString("ops:s3cret".getBytes(StandardCharsets.UTF_8));

        int port;
        // Binds a free port and closes it at once, so the server can then bind that port number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        HttpServerImpl srv = new HttpServerImpl("auth");
        srv.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        srv.createContext("/", x -> {
            // Without the expected header the handler answers 401 with a Basic challenge; the
            // connection then asks the authenticator and retries.
            if (expected.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.sendResponseHeaders(200, 2);
                x.getResponseBody().write("ok".getBytes(StandardCharsets.US_ASCII));
            } else {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                // A length of -1 sends the 401 with no body.
                x.sendResponseHeaders(401, -1);
            }
            x.close();
        });
        srv.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection(Proxy.NO_PROXY);
            // The authenticator is set on this connection only, so the JVM-wide default
            // authenticator is left as it was.
            c.setAuthenticator(auth);
            try (InputStream in = c.getInputStream()) {
                assertEquals("ok", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        } finally {
            srv.stop(0);
        }
        // A proxy request does not match the SERVER type.
        assertNull(auth.requestPasswordAuthenticationInstance("localhost", null, 3128, "http", "p", "basic", null,
                Authenticator.RequestorType.PROXY));
    }
}
