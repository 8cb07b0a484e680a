package data;

import android.content.Context;

import com.obvarel.game.RankList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the RankList (settings, player name and id, rank lists) in a file of the app's private
 * storage. A save between open and close, or begin and commit, is written when the bracket ends;
 * a save outside them is written at once.
 */
public class SaveStore {
    final File file;
    boolean batch;
    RankList pending;

    public SaveStore(Context context, String name) {
        file = new File(context.getFilesDir(), name);
    }

    public void open() {
        batch = true;
    }

    public void begin() {
        open();
    }

    public void close() {
        batch = false;
        if (pending != null) {
            write(pending);
            pending = null;
        }
    }

    public void commit() {
        close();
    }

    public void save(RankList list) {
        if (batch) {
            pending = list;
        } else {
            write(list);
        }
    }

    /** The saved RankList, or null when nothing (readable) is saved. */
    public RankList load() {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (RankList) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Copies the saved values into target; leaves it as it is when nothing is saved. */
    public void load(RankList target) {
        RankList saved = load();
        if (saved != null) {
            target.copyFrom(saved);
        }
    }

    void write(RankList list) {
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(list);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("cannot save " + file);
        }
    }
}
