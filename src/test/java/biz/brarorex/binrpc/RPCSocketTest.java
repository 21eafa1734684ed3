/*
 * Runs a server on a free loopback port with Echo under two aliases and a lambda handler, then
 * checks round trips, fault codes, connection reuse, reconnecting after an idle drop, stopping,
 * and connect timeouts. Setup only registers handlers, so a test can configure the server before
 * client() starts it and connects. Teardown stops the server and closes any client a test opened.
 */
package biz.brarorex.binrpc;

import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCHandler;
import biz.brarorex.binrpc.server.RPCSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client and server over loopback, with a plain object as handler.
 */
class RPCSocketTest {

    /**
     * echo is overloaded so that each value type the round-trip test sends has a method to land
     * on. connection returns the serving thread's name, which the connection tests use to tell
     * connections apart. fail, boom and nothing give the fault cases a handler fault, an unchecked
     * exception and a void result.
     */
    public static class Echo {
        public String echo(String v) { return v; }
        public int echo(int v) { return v; }
        public double echo(double v) { return v; }
        public boolean echo(boolean v) { return v; }
        public Date echo(Date v) { return v; }
        public Vector echo(Vector v) { return v; }
        public Hashtable echo(Hashtable v) { return v; }
        public String connection() { return Thread.currentThread().getName(); }
        public String fail() throws RPCFault { throw new RPCFault("CUSTOM", "custom fault"); }
        public String boom() { throw new IllegalStateException("boom"); }
        public void nothing() { }
    }

    private int _port;
    private RPCSocketServer _server;
    private RPCSocketClient _client;

    @BeforeEach
    void start() throws IOException {
        // A port-0 socket takes a free port from the system, and closing it at once leaves the
        // port for the server.
        try (ServerSocket probe = new ServerSocket(0)) {
            _port = probe.getLocalPort();
        }
        _server = new RPCSocketServer(_port);
        _server.addHandler("echo", new Echo());
        _server.addHandler("a.b", new Echo());
        // The cast makes the lambda an RPCHandler, so it gets the method name and arguments: "run"
        // with two arguments returns "run2".
        _server.addHandler("direct", (RPCHandler) (methodName, args) -> methodName + args.size());
    }

    @AfterEach
    void stop() {
        // _client stays null in a test that never connected, such as the timeout test.
        _server.stop();
        if (_client != null) {
            _client.close();
        }
    }

    /**
     * Starting here rather than in setup lets a test set options such as the socket timeout first.
     */
    private RPCSocketClient client() throws IOException {
        _server.start(true);
        _client = new RPCSocketClient("127.0.0.1", _port);
        return _client;
    }

    @Test
    void everyTypeGoesThereAndBackUnchanged() throws Exception {
        RPCSocketClient client = client();
        StringBuilder longString = new StringBuilder();
        // Chars 0 to 32766 cycle through a to z, so the high surrogate lands at index 32767 and
        // the low one at 32768.
        for (int i = 0; i < 32767; i++) {
            longString.append((char) ('a' + i % 26));
        }
        // A character outside the BMP straddles the first 32768-char chunk boundary.
        longString.append("\uD83D\uDE00").append("\u00e9\u3042 tail");
        Hashtable map = new Hashtable();
        map.put("k", 1);
        map.put(2, new Vector(Arrays.asList("x", 3.5)));
        // The values cover the empty string, an int above one byte (258), negative and minimum
        // ints, -0.0, which Double.equals tells apart from 0.0, both booleans, a Date with
        // milliseconds, and nested collections.
        Object[] values = {"plain \uD83D\uDE00 text", longString.toString(), "", 258, -1, Integer.MIN_VALUE, 2.5, -0.0,
                true, false, new Date(1234567890123L), new Vector(Arrays.asList("v", 1, true)), map};
        for (Object value : values) {
            // Each value is the single argument; assertEquals compares Vector and Hashtable by
            // content.
            assertEquals(value, client.execute("echo.echo", new Object[] {value}));
        }
        // An Object[] nested inside a Vector argument comes back as a Vector with the same
        // elements.
        assertEquals(new Vector(Arrays.asList("a", 7)),
                client.execute("echo.echo", new Vector(Arrays.asList((Object) new Object[] {"a", 7}))));
    }

    @Test
    void faultsReachTheClientWithTheServersCodeAndMessage() throws Exception {
        RPCSocketClient client = client();
        // No dot or an empty alias gives PROTOCOL, an unknown alias or method gives
        // UNKNOWN_METHOD, even for hashCode inherited from Object, and a handler's own RPCFault
        // keeps its code. An unchecked exception and a void method both give ERROR.
        Object[][] cases = {
                {"nodot", "PROTOCOL"},
                {".echo", "PROTOCOL"},
                {"nobody.echo", "UNKNOWN_METHOD"},
                {"echo.missing", "UNKNOWN_METHOD"},
                {"echo.hashCode", "UNKNOWN_METHOD"},
                {"echo.fail", "CUSTOM"},
                {"echo.boom", "ERROR"},
                {"echo.nothing", "ERROR"},
        };
        for (Object[] c : cases) {
            // The method name is the assertion message, so a failure names its case.
            RPCFault fault = assertThrows(RPCFault.class, () -> client.execute((String) c[0], new Object[0]),
                    (String) c[0]);
            assertEquals(c[1], fault.getCode(), (String) c[0]);
        }
        RPCFault custom = assertThrows(RPCFault.class, () -> client.execute("echo.fail", new Vector()));
        assertEquals("custom fault", custom.getMessage());
        RPCFault boom = assertThrows(RPCFault.class, () -> client.execute("echo.boom", new Vector()));
        assertEquals("boom", boom.getMessage());
        // The last dot splits alias from method; an RPCHandler is called directly.
        assertEquals(5, client.execute("a.b.echo", new Object[] {5}));
        // The lambda handler builds its result from the method name and the argument count.
        assertEquals("run2", client.execute("direct.run", new Object[] {1, 2}));
    }

    @Test
    void keepAliveSharesOneConnectionAndOtherwiseEachCallHasItsOwn() throws Exception {
        RPCSocketClient client = client();
        Object first = client.execute("echo.connection", new Object[0]);
        // With the default settings, two calls in a row are answered by the same thread, so the
        // connection is kept.
        assertEquals(first, client.execute("echo.connection", new Object[0]));
        client.setKeepAlive(false);
        Object second = client.execute("echo.connection", new Object[0]);
        // With keep-alive off, each call is expected on its own connection and thus on another
        // thread.
        assertNotEquals(second, client.execute("echo.connection", new Object[0]));
    }

    @Test
    void callAfterTheServerDroppedAnIdleConnectionReconnects() throws Exception {
        _server.setSocketTimeoutMillis(200);
        RPCSocketClient client = client();
        Object first = client.execute("echo.connection", new Object[0]);
        // Sleeping four times the 200 ms socket timeout leaves the server time to drop the idle
        // connection; the next call must still succeed, on a new one.
        Thread.sleep(800);
        assertNotEquals(first, client.execute("echo.connection", new Object[0]));
    }

    @Test
    void stopRefusesNewConnectionsAndFreesThePort() throws Exception {
        assertEquals("x", client().execute("echo.echo", new Object[] {"x"}));
        _server.stop();
        // The JDK releases a listening socket shortly after close() when accept() was blocked on it.
        boolean refused = false;
        // Up to 100 tries 20 ms apart, about two seconds, until a connect is refused; a connect
        // that succeeds is closed at once.
        for (int i = 0; i < 100 && !refused; i++) {
            try {
                new Socket("127.0.0.1", _port).close();
                Thread.sleep(20);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
        // A fresh server binding the same port shows that stop released it.
        _server = new RPCSocketServer(_port);
        _server.addHandler("echo", new Echo());
        assertEquals("y", client().execute("echo.echo", new Object[] {"y"}));
        // Stopping and at once starting the same server binds the port anew.
        _server.stop();
        _server.start(true);
        // The old client is replaced because its connection went to the server before the restart.
        _client.close();
        _client = new RPCSocketClient("127.0.0.1", _port);
        assertEquals("z", _client.execute("echo.echo", new Object[] {"z"}));
    }

    @Test
    void connectingGivesUpAfterTheTimeOut() throws Exception {
        // Once the backlog of a listener that never accepts is full, new connections wait.
        try (ServerSocket full = new ServerSocket(0, 1)) {
            Vector<Socket> fillers = new Vector<>();
            try {
                // Each filler waits at most 300 ms; the loop stops at the first timeout, and 10
                // tries allow for a system that queues more than the backlog of 1.
                for (int i = 0; i < 10; i++) {
                    fillers.add(new Socket());
                    fillers.lastElement().connect(full.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException e) {
                // the backlog is full
            }
            RPCSocketClient client = new RPCSocketClient("127.0.0.1", full.getLocalPort());
            // Each call must fail within 500 ms, and the 5-second limit fails the test instead of
            // letting it hang. The second call checks that a failed connect fails the same way
            // again.
            client.setTimeoutMillis(500);
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                assertThrows(SocketTimeoutException.class, () -> client.execute("echo.echo", new Object[0]));
                assertThrows(SocketTimeoutException.class, () -> client.execute("echo.echo", new Object[0]));
            });
            // The fillers are closed before the listener that holds them.
            for (Socket filler : fillers) {
                filler.close();
            }
        }
    }
}
