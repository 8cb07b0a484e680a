/*
 * Serializable player record saved through SaveStore: name, version, scores and counters, plus a
 * local and an online ranking list of RankEntry. The constructor and resetList fill each list with
 * 20 placeholders, and addEntry inserts an entry and re-sorts the list by rankNo from highest
 * down. clearAll and clearList leave lists null, and ensureLists must rebuild them before
 * getEntry, getRankText or addEntry.
 */
package com.obvarel.game;

import image.decoder.AbstractSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RankList extends AbstractSerializable {

    String playerName;
    String versionName;
    float bestScore;
    int rank;
    int wins;
    int losses;
    int draws;
    int total;
    int stage;

    ArrayList<RankEntry> onlineList;
    ArrayList<RankEntry> localList;
    int myRank;

    int mode, level;

    /**
     * Placeholders have rankNo 0 with null name and date, so they print as NO RANK.
     */
    public RankList() {
        super();
        onlineList = new ArrayList<RankEntry>(20);
        localList = new ArrayList<RankEntry>(11);
        playerName = "";
        versionName ="";
        myRank = -1; //not in list/no rank
        for (int i = 0; i < 20; ++i) {
            onlineList.add(new RankEntry(0, 0, null, null));
            localList.add(new RankEntry(0, 0, null, null));
        }

    }

    /**
     * Leaves both lists null until ensureLists or resetList recreates them.
     */
    public void clearAll() {
        localList.clear();
        localList = null;
        onlineList.clear();
        onlineList = null;
    }

    public void clearList(boolean local) {
        if(local) {
            localList.clear();
            localList = null;
        }
        else {
            onlineList.clear();
            onlineList = null;
        }
    }

    /**
     * i is zero-based and printed one-based: i = 0 gives "NO.1  " followed by the entry text.
     * Local lists use the short form, without level.
     */
    public String getRankText(boolean local, int i) {
        if(local)return "NO." + (i+1) + "  " + localList.get(i).toShortString();
        return "NO." + (i+1) + "  " + onlineList.get(i).toLongString();
    }

    public RankEntry getEntry(boolean local, int i) {
        ArrayList<RankEntry> lst = (local ? localList : onlineList);
        return lst.get(i);
    }

    public void ensureLists() {
        if (onlineList == null)resetList(false);
        if (localList == null)resetList(true);
    }

    /**
     * The lists are shared by reference, not copied, and versionName is not taken from old.
     */
    public void copyFrom(RankList old) {
        bestScore = old.bestScore;
        rank = old.rank;
        wins = old.wins;
        losses = old.losses;
        draws = old.draws;
        total = old.total;
        onlineList = old.onlineList;
        localList = old.localList;
        playerName = old.playerName;
        myRank = old.myRank;
        stage = old.stage;
	    level = old.level;
	    mode = old.mode;
    }

    public class RankComparator implements Comparator<Object> {

        @Override
        public int compare(Object arg0, Object arg1) {
            // Orders by descending rankNo: with 500 and 300, 300 - 500 is negative, so 500 sorts
            // first.
            return ((RankEntry)arg1).rankNo - ((RankEntry)arg0).rankNo;
        }

    }

    public void addEntry(boolean local, int rank, int level, String name, String date) {

        ArrayList<RankEntry> list = (local ? localList : onlineList);

        // Capped at seven digits so the number fits the 8-column field in RankEntry's formats.
        if(rank > 9999999)rank = 9999999;
        list.add(new RankEntry(rank, level, name, date));
        Collections.sort(list, new RankComparator());
        // In a full 20-entry list the new entry makes 21, and the loop removes the one at index
        // 20, which is the lowest after the descending sort.
        if (list.size() > 20) {
            for(int i=20; i<list.size(); i++)list.remove(i);
        }
    }

    /**
     * Replaces the chosen list with 20 entries of rankNo -1, all of which print as NO RANK.
     */
    public void resetList(boolean local) {

        ArrayList<RankEntry> list;

        if (local) {
            localList = new ArrayList<RankEntry>(20);
            list = localList;
        }
        else {
            onlineList = new ArrayList<RankEntry>(20);
            list = onlineList;
        }
        for (int i = 0; i < 20; ++i) {
            list.add(new RankEntry( -1, 0, null, null));
        }
    }

    public class RankEntry implements Serializable {
        int rankNo;
        String name;
        String date;
	int level;

        public RankEntry(int r, int level, String n, String d) {
            rankNo = r;
            name = n;
            date = d;
	    this.level = level;
        }

        public String toLongString() {
            if (rankNo == -1 || name == null || date == null)return "NO RANK";
            // %-8d left-aligns the number in 8 columns: rankNo 1234 at level 3 becomes "1234     "
            // + name + " LV 3 " + date.
            return String.format("%-8d",rankNo) + " " + name + " LV " + level + " " + date;
        }

        public String toShortString() {
            if (rankNo == -1 || name == null || date == null)return "NO RANK";
            return String.format("%-8d",rankNo) + "  " + name + "  " + date;
        }
    }
}
