package engine;

import image.decoder.FrameListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The ranking-server client: one TCP connection carrying Packets, a line each. A reader thread
 * puts each packet that arrives in messages and calls the listener of the last send with the
 * number of messages waiting.
 * <p>
 * The system property rank.server ("host" or "host:port") replaces the host and port the game
 * names, so a try or a test reaches a server on this machine.
 */
public class Network {
    public static final String SERVER_PROPERTY = "rank.server";
    public ArrayList<Packet> messages = new ArrayList<>();
    /** True while the reader thread holds an open connection. */
    public volatile boolean online;
    /** 1 connected, -1 failed (message says why), 0 once the failure has been shown. */
    public int status;
    public String message;
    /** Numbers the connections: a reader stops once its session is no longer the current one. */
    public volatile int session;
    String host;
    int port;
    volatile Socket socket;
    Writer out;
    volatile FrameListener listener;
    volatile boolean busy;

    /** Names the server and ends any connection before; start opens the new one. */
    public void connect(String host, int port) {
        String local = System.getProperty(SERVER_PROPERTY);
        if (local != null) {
            int colon = local.lastIndexOf(':');
            host = colon < 0 ? local : local.substring(0, colon);
            port = colon < 0 ? port : Integer.parseInt(local.substring(colon + 1));
        }
        this.host = host;
        this.port = port;
        session++;
        Socket old = socket;
        if (old != null) {
            try {
                old.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Opens the connection of session on a reader thread of its own. */
    public void start(int session) {
        Thread reader = new Thread(() -> read(session), "rank-reader-" + session);
        reader.setDaemon(true);
        reader.start();
    }

    void read(int id) {
        try (Socket connection = new Socket()) {
            connection.connect(new InetSocketAddress(host, port), 5000);
            if (id != session) {
                return;
            }
            out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            socket = connection;
            status = 1;
            online = true;
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            for (String line; id == session && (line = in.readLine()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                messages.add(Packet.parse(line));
                FrameListener current = listener;
                if (current != null) {
                    current.onFrame(messages.size());
                }
            }
        } catch (IOException e) {
            if (id == session) {
                status = -1;
                message = e.toString();
            }
        } finally {
            if (id == session) {
                online = false;
                busy = false;
                socket = null;
            }
        }
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    /**
     * Sends a request; listener then hears of each packet that arrives. The client is busy until
     * the listener calls flush.
     */
    public void send(Packet packet, FrameListener listener) {
        this.listener = listener;
        // Busy before the write: the reply may be handled before write returns.
        busy = true;
        try {
            out.write(packet.toLine() + "\n");
            out.flush();
        } catch (IOException e) {
            busy = false;
            status = -1;
            message = e.toString();
        }
    }

    /** The listener has handled what it waited for. */
    public void flush() {
        busy = false;
    }

    /** True while a request awaits its reply. */
    public boolean isBusy() {
        return busy;
    }
}
