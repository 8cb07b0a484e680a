// Stand-in for the game's ranking server: answers RRG (ranking) requests from a scores file and
// greets each client with the packets of an optional messages file. One packet per text line.
package rankserver;

import engine.Packet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads scores sorted by falling score and renders each message line through Packet, then accepts
 * clients on a daemon thread, one daemon thread per client. Each client first gets all messages;
 * each RRG request then gets the top MAX entries as SC, NM and NT fields plus NRANK, the 1-based
 * place of UID or 0 when not found. MAX is clamped to 0..size, so MAX 5 over 3 entries gives 3;
 * other packet types get no reply.
 */
public class RankServer {
    record Entry(int uid, int score, String name, String nation) {
    }

    private final int port;
    private final Path scoresFile;
    private final Path messagesFile;
    private final List<Entry> ranking = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private ServerSocket serverSocket;

    public RankServer(int port, Path scores, Path messages) {
        this.port = port;
        this.scoresFile = scores;
        this.messagesFile = messages;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RankServer server = new RankServer(Integer.parseInt(args[0]), Path.of(args[1]),
                args.length > 2 ? Path.of(args[2]) : null);
        server.start();
        System.out.println("rank server on port " + server.getPort());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        for (String line : Files.readAllLines(scoresFile, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.trim().split(",", 4);
            ranking.add(new Entry(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    f[2].trim(), f.length > 3 ? f[3].trim() : ""));
        }
        ranking.sort(Comparator.comparingInt(Entry::score).reversed()); // stable: ties keep file order
        if (messagesFile != null) {
            for (String line : Files.readAllLines(messagesFile, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    messages.add(Packet.parse(line).toLine());
                }
            }
        }
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop, "rank-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> serve(client), "rank-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client;
             BufferedReader in = new BufferedReader(
                     new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String message : messages) {
                out.write(message + "\n");
            }
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                Packet request = Packet.parse(line);
                if (request.getType().equals("RRG")) {
                    out.write(answerRanking(request).toLine() + "\n");
                    out.flush();
                }
            }
        } catch (IOException e) {
            // client went away
        }
    }

    Packet answerRanking(Packet request) {
        int max = Math.max(0, Math.min(request.getInt("MAX"), ranking.size()));
        String uidText = request.getText("UID");
        int place = 0;
        if (uidText != null) {
            for (int i = 0; i < ranking.size(); i++) {
                if (Integer.toString(ranking.get(i).uid()).equals(uidText.trim())) {
                    place = i + 1;
                    break;
                }
            }
        }
        Packet reply = new Packet();
        reply.setType("RRG");
        reply.putInt("MAX", max);
        for (Entry entry : ranking.subList(0, max)) {
            reply.putInt("SC", entry.score());
            reply.putString("NM", entry.name());
            reply.putString("NT", entry.nation());
        }
        reply.putInt("NRANK", place);
        return reply;
    }
}
