package engine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PacketTest {

    // A repeated key gives its values in order, each key counted on its own (the RRG reply's SC, NM, NT).
    @Test
    public void repeatedKeysReadBackInOrder() {
        Packet p = new Packet();
        for (int i = 1; i <= 3; i++) {
            p.putInt("SC", i * 100);
            p.putString("NM", "N" + i);
            p.putString("NT", "T" + i);
        }
        for (int i = 1; i <= 3; i++) {
            assertEquals(i * 100, p.getInt("SC"));
            assertEquals("N" + i, p.getText("NM"));
            assertEquals("T" + i, p.getText("NT"));
        }
        // then they start over, so a key put once (ADG's AID, read twice) gives its value each time
        assertEquals("N1", p.getText("NM"));
        p.putString("AID", "7");
        assertEquals("7", p.getText("AID"));
        assertEquals("7", p.getText("AID"));
    }

    // An absent key reads as null text and as 0; so does a value that is not a number.
    @Test
    public void absentKeysGiveNullAndZero() {
        Packet p = new Packet();
        p.putString("TXT", "hello");
        assertNull(p.getText("URL"));
        assertEquals(0, p.getInt("MAX"));
        assertEquals(0, p.getInt("TXT"));
    }

    // toLine/parse keep the type, the order and values holding spaces, '=', '+', '%' and empty text.
    @Test
    public void lineRoundTripKeepsValues() {
        Packet p = new Packet();
        p.setType("NOT");
        p.putString("TXT", "a b=c+d%e");
        p.putString("TXT", "");
        p.putInt("MAX", -7);
        Packet q = Packet.parse(p.toLine());
        assertEquals("NOT", q.getType());
        assertEquals("a b=c+d%e", q.getText("TXT"));
        assertEquals("", q.getText("TXT"));
        assertEquals(-7, q.getInt("MAX"));
    }
}
