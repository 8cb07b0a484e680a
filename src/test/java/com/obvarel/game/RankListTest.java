package com.obvarel.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class RankListTest {

    // addEntry keeps the list sorted by score, highest first, and never longer than 20.
    @Test
    public void addEntryKeepsDescendingOrderAndCapsAt20() {
        RankList r = new RankList();
        for (int i = 0; i < 25; i++) {
            r.addEntry(true, (i * 37) % 25 + 1, 1, "P" + i, "D");
        }
        for (int i = 0; i < 20; i++) {
            assertEquals(25 - i, r.getEntry(true, i).rankNo);
        }
        assertThrows(IndexOutOfBoundsException.class, () -> r.getEntry(true, 20));
        assertEquals("other list untouched", 0, r.getEntry(false, 0).rankNo);
    }

    // Scores above 9999999 are stored as 9999999 so they fit the 8-character column.
    @Test
    public void scoreIsCappedAt9999999() {
        RankList r = new RankList();
        r.addEntry(false, 123456789, 2, "MAX", "KOR");
        assertEquals(9999999, r.getEntry(false, 0).rankNo);
    }

    // Empty slots show "NO RANK"; filled ones the local short or online long format, numbered from 1.
    @Test
    public void rankTextFormats() {
        RankList r = new RankList();
        r.addEntry(true, 58200, 1, "MINA", "KOR");
        r.addEntry(false, 73900, 3, "KENJI", "JPN");
        assertEquals("NO.1  58200     MINA  KOR", r.getRankText(true, 0));
        assertEquals("NO.1  73900    KENJI LV 3 JPN", r.getRankText(false, 0));
        assertEquals("NO.2  NO RANK", r.getRankText(true, 1));
        assertEquals("NO.20  NO RANK", r.getRankText(false, 19));
    }

    // resetList after clearList gives 20 empty (-1) slots, so even a score of 0 ranks first.
    @Test
    public void resetListAfterClearList() {
        RankList r = new RankList();
        r.addEntry(true, 500, 1, "OLD", "X");
        r.clearList(true);
        r.resetList(true);
        for (int i = 0; i < 20; i++) {
            assertEquals("NO." + (i + 1) + "  NO RANK", r.getRankText(true, i));
        }
        r.addEntry(true, 0, 1, "ZERO", "Y");
        assertEquals("NO.1  0         ZERO  Y", r.getRankText(true, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> r.getEntry(true, 20));
    }
}
