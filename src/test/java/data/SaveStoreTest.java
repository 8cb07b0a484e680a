package data;

import android.content.Context;

import com.obvarel.game.RankList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class SaveStoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    static RankList list(String name) {
        RankList r = new RankList();
        r.addEntry(true, 4200, 1, name, "KOR");
        return r;
    }

    static String top(RankList r) {
        return r.getRankText(true, 0);
    }

    // Nothing saved, or an unreadable file, loads as null.
    @Test
    public void loadIsNullWithoutReadableSave() throws Exception {
        assertNull(new SaveStore(context, "none").load());
        Files.write(new File(context.getFilesDir(), "junk").toPath(), new byte[]{1, 2, 3});
        assertNull(new SaveStore(context, "junk").load());
    }

    // Each call order the game uses (open/save/close, begin/save/commit, save then a bare commit) is read back by a new store.
    @Test
    public void everyCallOrderSavesAndLoads() {
        SaveStore a = new SaveStore(context, "a");
        a.open();
        a.save(list("OPEN"));
        a.close();
        SaveStore b = new SaveStore(context, "b");
        b.begin();
        b.save(list("BEGIN"));
        b.commit();
        SaveStore c = new SaveStore(context, "c");
        c.save(list("ALONE"));
        c.commit();
        assertEquals(top(list("OPEN")), top(new SaveStore(context, "a").load()));
        assertEquals(top(list("BEGIN")), top(new SaveStore(context, "b").load()));
        assertEquals(top(list("ALONE")), top(new SaveStore(context, "c").load()));
    }

    // load(target) copies the saved values into target, and leaves it as it was when nothing is saved.
    @Test
    public void loadIntoTargetCopiesOrLeavesAlone() {
        SaveStore store = new SaveStore(context, "t");
        RankList target = list("MINE");
        store.load(target);
        assertEquals(top(list("MINE")), top(target));
        store.save(list("SAVED"));
        store.load(target);
        assertEquals(top(list("SAVED")), top(target));
    }

    // A save inside a bracket reaches the disk only when the bracket ends; until then the old save loads.
    @Test
    public void bracketedSaveWaitsForCloseOrCommit() {
        SaveStore store = new SaveStore(context, "s");
        store.open();
        store.save(list("FIRST"));
        assertNull(store.load());
        store.close();
        store.begin();
        store.save(list("SECOND"));
        assertEquals(top(list("FIRST")), top(store.load()));
        store.commit();
        assertEquals(top(list("SECOND")), top(store.load()));
    }
}
