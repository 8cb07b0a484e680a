package engine;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One message of the ranking protocol: a type and a list of key/value pairs. On the wire a packet
 * is one line, the type followed by key=value pairs separated by spaces, values URL-encoded.
 * A key may be put several times; reads of a key return its values in order.
 */
public class Packet {
    String type = "";
    ArrayList<String[]> entries = new ArrayList<>();
    HashMap<String, Integer> readCount = new HashMap<>();

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void putString(String key, String value) {
        entries.add(new String[]{key, value});
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    /**
     * The next value of key, or null when the key is absent. A key put several times gives its
     * values in order and then starts over, so a key put once gives its value at every read.
     */
    public String getText(String key) {
        ArrayList<String> values = new ArrayList<>();
        for (String[] entry : entries) {
            if (entry[0].equals(key)) {
                values.add(entry[1]);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        int read = readCount.getOrDefault(key, 0);
        readCount.put(key, read + 1);
        return values.get(read % values.size());
    }

    public String getName(String key) {
        return getText(key);
    }

    /**
     * The next value of key as a number; 0 when absent or not a number.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(getText(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInteger(String key) {
        return getInt(key);
    }

    public void clear() {
        entries.clear();
        readCount.clear();
    }

    public void release() {
        clear();
        type = "";
    }

    public String toLine() {
        StringBuilder line = new StringBuilder(type);
        for (String[] entry : entries) {
            line.append(' ').append(entry[0]).append('=')
                    .append(URLEncoder.encode(entry[1] == null ? "" : entry[1], StandardCharsets.UTF_8));
        }
        return line.toString();
    }

    public static Packet parse(String line) {
        Packet packet = new Packet();
        String[] parts = line.trim().split(" +");
        packet.setType(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                packet.putString(parts[i].substring(0, eq),
                        URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return packet;
    }
}
