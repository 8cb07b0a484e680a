/*
 * Tests the Network client against a real RankServer on the loopback address. connectToServer
 * writes a score file and a greeting file, starts the server on a free port and connects; the
 * tests then check how greetings and a rank reply land in messages, how isBusy tracks a send until
 * its listener flushes, and what a refused connection leaves behind. waitFor polls the client's
 * fields, which the reader thread updates, so every check after a send waits rather than reading
 * at once.
 */
package engine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import rankserver.RankServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NetworkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets its own client.
     */
    final Network net = new Network();
    RankServer server;

    @After
    public void tearDown() throws Exception {
        System.clearProperty(Network.SERVER_PROPERTY);
        net.connect("127.0.0.1", 1); // ends the reader's session and closes its socket
        if (server != null) {
            server.close();
        }
    }

    /** Starts the server with two greetings and connects the client to it. */
    void connectToServer() throws Exception {
        // Scores are written out of order: 300, 900, 500, so the reply's descending order is the
        // server's doing.
        Path scores = Files.writeString(tmp.newFile().toPath(), "1,300,AMY,KOR\n2,900,BO,JPN\n3,500,CY,USA\n");
        // The '+' in the first greeting comes back as a space, "hi there".
        Path greet = Files.writeString(tmp.newFile().toPath(), "NOT TXT=hi+there\nXUX URL=http://x\n");
        // Port 0 lets the system pick a free port, read back through getPort.
        server = new RankServer(0, scores, greet);
        server.start();
        connect(server.getPort());
        waitFor(() -> net.online && net.isConnected());
        assertEquals(1, net.status);
    }

    void connect(int port) {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:" + port);
        // The property is set only around this call, so the client reaches the address it names,
        // not the invalid host passed in; clearing it at once keeps it out of other tests.
        net.connect("rank-server.invalid", 5070);
        System.clearProperty(Network.SERVER_PROPERTY);
        net.start(net.session);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static Packet rankRequest() {
        Packet p = new Packet();
        p.setType("RRG");
        // MAX 3 asks for three entries, which the reply echoes back.
        p.putInt("MAX", 3);
        return p;
    }

    // Greetings are kept in messages with no listener; the RRG reply then reports them too, in order.
    @Test
    public void greetingsWaitAndReplyReachesListener() throws Exception {
        connectToServer();
        // Both greetings arrive before any request is sent.
        waitFor(() -> net.messages.size() == 2);
        List<Integer> calls = new CopyOnWriteArrayList<>();
        net.send(rankRequest(), calls::add);
        waitFor(() -> !calls.isEmpty());
        // The listener is called exactly once, with 3.
        assertEquals(List.of(3), calls);
        assertEquals("NOT", net.messages.get(0).getType());
        assertEquals("hi there", net.messages.get(0).getText("TXT"));
        assertEquals("XUX", net.messages.get(1).getType());
        // The reply is appended after the two greetings, at index 2.
        Packet reply = net.messages.get(2);
        assertEquals("RRG", reply.getType());
        assertEquals(3, reply.getInt("MAX"));
        // Repeated SC and NM keys read back in order, highest score first.
        for (String entry : new String[]{"900 BO", "500 CY", "300 AMY"}) {
            assertEquals(entry, reply.getInt("SC") + " " + reply.getText("NM"));
        }
    }

    // The client is busy from send until its listener calls flush, not merely until the reply arrives.
    @Test
    public void busyFromSendUntilListenerFlushes() throws Exception {
        connectToServer();
        // Heard marks the listener's start, release holds it back, flushed marks that flush has
        // run.
        CountDownLatch heard = new CountDownLatch(1), release = new CountDownLatch(1), flushed = new CountDownLatch(1);
        assertFalse(net.isBusy());
        net.send(rankRequest(), n -> {
            heard.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            net.flush();
            flushed.countDown();
        });
        assertTrue(net.isBusy());
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // The reply has reached the listener, yet the client stays busy until flush.
        assertTrue("reply arrived, not yet flushed", net.isBusy());
        release.countDown();
        assertTrue(flushed.await(5, TimeUnit.SECONDS));
        assertFalse(net.isBusy());
    }

    // With nothing listening the reader gives up: not online, status -1 and a message saying why.
    @Test
    public void closedPortEndsOfflineWithStatusMinusOne() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that is most likely unused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        connect(port);
        waitFor(() -> net.status == -1);
        assertFalse(net.online);
        assertFalse(net.isConnected());
        assertNotNull(net.message);
    }
}
