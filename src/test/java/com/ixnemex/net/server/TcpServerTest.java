/*
 * Starts a TcpServer on a free loopback port with a given responder and checks the answers that
 * LineEngine writes back. exchange starts the server and polls until its server socket exists. For
 * each request it opens a new socket, writes the request as one line and reads one answer line,
 * and it stops the server in finally. The tests pair LineEngine with a ThreadPoolResponder, with
 * two workers and with one worker that has just seen a failing request, and with a
 * SimpleResponder, whose context gives a null sender.
 */
package com.ixnemex.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TcpServerTest {

    /** Reads one line and answers it with the sender and whether a submit time was set. */
    public static class LineEngine implements ProtocolEngine {
        public void handleException(Throwable t) {
        }

        public void handleRequest(InputStream in, OutputStream out, TransactionContext tc) throws IOException {
            String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
            // "boom" throws before anything is written, so the client reads end of stream; its
            // readLine gives null, which exchange joins as the text "null".
            if ("boom".equals(line)) {
                throw new IllegalStateException(line);
            }
            PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
            ps.print(line.toUpperCase() + " from " + tc.get(TransactionContext.theSender)
                    + " " + (tc.get(TransactionContext.theSubmitTime) instanceof Date) + "\n");
            ps.flush();
        }
    }

    /** Sends each request on its own connection; the answers are joined with "|". */
    static String exchange(Responder r, String... requests) throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back from
        // getServerSocket when connecting.
        TcpServer srv = new TcpServer(r, 0, InetAddress.getLoopbackAddress());
        srv.startServer();
        try {
            // Connecting needs the server socket's local port, so this polls every 10 ms until
            // getServerSocket returns one.
            while (srv.getServerSocket() == null) {
                Thread.sleep(10);
            }
            java.util.StringJoiner answers = new java.util.StringJoiner("|");
            for (String request : requests) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), srv.getServerSocket().getLocalPort())) {
                    // A 5-second read timeout makes a missing answer fail the test instead of
                    // blocking it forever.
                    s.setSoTimeout(5000);
                    s.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
                    answers.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
                }
            }
            return answers.toString();
        } finally {
            // Stopping in finally shuts the server down even when a request or read throws.
            srv.stop();
        }
    }

    @Test
    void threadPoolResponderAnswersWithSender() throws Exception {
        ThreadPoolResponder r = new ThreadPoolResponder();
        r.setProtocolEngine(LineEngine.class);
        r.setNumberOfWorkers(2);
        r.init();
        assertEquals("PING from 127.0.0.1 true", exchange(r, "ping"));
    }

    @Test
    void threadPoolWorkerSurvivesAFailingRequest() throws Exception {
        ThreadPoolResponder r = new ThreadPoolResponder();
        r.setProtocolEngine(LineEngine.class);
        r.setNumberOfWorkers(1);
        r.init();
        // The single worker must still answer "ping" after "boom" failed on it; the failed
        // exchange shows up as "null" before the separator.
        assertEquals("null|PING from 127.0.0.1 true", exchange(r, "boom", "ping"));
    }

    @Test
    void simpleResponderAnswers() throws Exception {
        SimpleResponder r = new SimpleResponder();
        r.setProtocolEngine(LineEngine.class);
        assertEquals("PING from null true", exchange(r, "ping"));
    }
}
