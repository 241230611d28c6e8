/*
 * Tests JKAction against one loopback HttpServer shared by the whole class. The server's handler
 * records the path, raw query and Authorization header of the latest request, then replies with
 * the shared body and status. Before each test, the shared JKAction is pointed at that server and
 * the reply is reset to an empty 200. A test sets the reply first, then makes one call and checks
 * either the recorded request or the parsed state.
 */
package org.ow2.jasmine.rules.cluster.jk;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.jasmine.rules.cluster.api.ServerState;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs JKAction against an HttpServer on a free loopback port that plays the status worker.
 */
public class JKActionTest {

    /**
     * Started once before all tests and stopped after them.
     */
    private static HttpServer server;

    /**
     * Static so the handler lambda and the test methods share them: the handler writes path, query
     * and auth, and the tests set body.
     */
    private static String path, query, auth, body;

    private static int status;

    private JKAction jk = JKAction.getJKAction();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            // An empty body gives length 0, which HttpServer treats as a chunked reply with no
            // data written.
            byte[] bytes = body.getBytes("utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pointAtServer() {
        jk.setWebServerHost(server.getAddress().getHostString());
        jk.setWebServerPort(server.getAddress().getPort());
        jk.setStatusPath("/jkmanager");
        // The reply is reset here, so a test must set body or status after this runs and before
        // its call.
        body = "";
        status = 200;
    }

    @Test
    public void getServerStateReadsActivationAndLoadFactor() throws Exception {
        // node1 is DIS with factor 3, so it is blacklisted with 3; node2 is ACT, so it is not
        // blacklisted.
        body = "worker.node1.activation=DIS\nworker.node1.lbfactor=3\n"
            + "worker.node2.activation=ACT\nworker.node2.lbfactor=1\n";
        ServerState state = jk.getServerState("node1");
        assertEquals("mime=prop", query);
        assertEquals("node1", state.getServerName());
        assertTrue(state.isBlacklisted());
        assertEquals(3, state.getLoadfactor());
        assertFalse(jk.getServerState("node2").isBlacklisted());
    }

    @Test
    public void setLoadFactorSendsEncodedWorkerAndFactor() throws Exception {
        // The space in the worker name arrives form-encoded as a plus sign.
        jk.setLoadFactor("node 1", 7);
        assertEquals("cmd=update&w=loadbalancer&sw=node+1&vwf=7", query);
    }

    @Test
    public void blacklistMeDisablesWorker() throws Exception {
        jk.blacklistMe("node2");
        // A value of d disables the worker, and a value of a activates it.
        assertEquals("cmd=update&w=loadbalancer&sw=node2&vwa=d", query);
    }

    @Test
    public void unblacklistMeActivatesWorker() throws Exception {
        jk.unblacklistMe("node2");
        assertEquals("cmd=update&w=loadbalancer&sw=node2&vwa=a", query);
    }

    @Test
    public void settingsGiveStatusPathAndBasicAuthentication() throws Exception {
        // Set after the @Before method, so it replaces /jkmanager.
        jk.setStatusPath("/status");
        jk.setUser("admin");
        jk.setPass("secret");
        jk.blacklistMe("node1");
        assertEquals("/status", path);
        // Basic authentication header built from the user and password set above.
        assertEquals("Basic YWRtaW46c2VjcmV0", auth);
    }

    @Test
    public void linesEndAtCrOrLfAndLinesWithSecondEqualsAreDropped() throws Exception {
        // Lines break at \r\n, \r or \n. The second line has two '=' signs and is dropped, so DIS
        // stands. The later lbfactor, 4, replaces 9 even without a final newline.
        body = "worker.n.activation=DIS\r\nworker.n.activation=ACT=x\rworker.n.lbfactor=9\nworker.n.lbfactor=4";
        ServerState state = jk.getServerState("n");
        assertTrue(state.isBlacklisted());
        assertEquals(4, state.getLoadfactor());
    }

    @Test
    public void refusedRequestEndsInException() {
        status = 401;
        try {
            jk.blacklistMe("node1");
            fail();
        } catch (Exception e) {
            // The status code shows up in the message of the wrapped cause, not in the outer
            // exception.
            assertTrue(e.getCause().getMessage().contains("401"));
        }
    }

    @Test(expected = NumberFormatException.class)
    public void loadFactorThatIsNoIntegerEndsInNumberFormatException() throws Exception {
        // 1.5 is not an integer, and the parse error reaches the caller unwrapped.
        body = "worker.n.activation=ACT\nworker.n.lbfactor=1.5\n";
        jk.getServerState("n");
    }
}
