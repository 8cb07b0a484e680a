package com.obvarel.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.gh.jranking.RankActivity;

import data.SaveStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import rankserver.RankServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ranking jobs: the online list from the server, the server's messages, the rank activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class RankingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RankServer server;
    GameRig rig;
    TitleScene title;

    @After
    public void close() throws IOException {
        if (rig != null) {
            rig.close();
        }
        if (server != null) {
            server.close();
        }
        System.clearProperty(engine.Network.SERVER_PROPERTY);
    }

    /** Starts the server stand-in with these messages and the game's title pointed at it. */
    void connect(String... messages) throws IOException {
        Path scores = folder.newFile("scores.txt").toPath();
        Files.writeString(scores, "1,300,ANNA,KOR\n2,900,BORIS,RUS\n3,500,CHLOE,FRA\n");
        Path lines = folder.newFile("messages.txt").toPath();
        Files.writeString(lines, String.join("\n", messages));
        server = new RankServer(0, scores, lines);
        server.start();
        System.setProperty(engine.Network.SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
        title();
        waitFor(() -> rig.view.network.isConnected());
    }

    void title() {
        rig = new GameRig();
        title = rig.start(RenderThread.SceneEvent.EVT_LOGO);
        rig.play(3600);
        rig.tap(240, 400);
        rig.play(2100);
    }

    void waitFor(java.util.function.BooleanSupplier test) {
        long end = System.currentTimeMillis() + 5000;
        while (!test.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            rig.frames(1);
        }
    }

    /** RANK, then NEXT: the request goes out and the reply's rows are shown in score order. */
    void openOnlineList() {
        rig.tap(340, 478);
        assertEquals(TitleScene.LogoState.LOGO_RANK, title.state);
        rig.tap(380, 750);
        waitFor(() -> !title.active);
    }

    String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void onlineListFromTheServer() throws IOException {
        connect();
        openOnlineList();
        assertEquals(TitleScene.LogoState.LOGO_RANKNET, title.state);
        RankList.RankEntry first = rig.view.rankList.getEntry(true, 0);
        assertEquals("BORIS", first.name);
        assertEquals(900, first.rankNo);
        assertEquals("RUS", first.date);
        assertEquals("ANNA", rig.view.rankList.getEntry(true, 2).name);
        assertNull(rig.view.rankList.getEntry(true, 3).name);
        assertFalse(rig.view.network.isBusy());
    }

    /** Without a server, NEXT shows the "server unavailable" dialog and goes back to the menu. */
    @Test
    public void noServerShowsTheDialog() {
        System.setProperty(engine.Network.SERVER_PROPERTY, "127.0.0.1:1");
        title();
        rig.tap(340, 478);
        rig.tap(380, 750);
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);
        assertEquals(rig.activity.getString(R.string.obvarel_info_sever), latestDialogMessage());
    }

    /** NOT: the server's notice is shown in a dialog. */
    @Test
    public void noticeMessage() throws IOException {
        connect("NOT TXT=Server+down+at+noon");
        openOnlineList();
        assertEquals("Server down at noon", latestDialogMessage());
    }

    /** XUX: an update notice; the link is kept for the update dialog and opened. */
    @Test
    public void updateMessage() throws IOException {
        connect("XUX URL=http%3A%2F%2Fexample.org%2Fnew TXT=New+version");
        openOnlineList();
        assertEquals("http://example.org/new", rig.view.url);
        assertEquals("New version", latestDialogMessage());
        Intent view = shadowOf(rig.activity).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(rig.activity).getNextStartedActivity();
        }
        assertEquals("http://example.org/new", view.getDataString());
    }

    /** ADG: a web strip in place of the banner, its text in a dialog, and the title restarts. */
    @Test
    public void adMessage() throws IOException {
        connect("ADG URL=http%3A%2F%2Fexample.org%2Fad AID=7 TXT=Look");
        openOnlineList();
        assertEquals("Look", latestDialogMessage());
        assertEquals("http://example.org/ad", shadowOf(rig.activity.webView).getLastLoadedUrl());
        assertTrue(rig.activity.rootLayout.indexOfChild(rig.activity.webView) >= 0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) rig.activity.webView.getLayoutParams()).gravity);
        assertEquals(TitleScene.LogoState.LOGO_INIT, title.state);
    }

    /** ERR: the error is shown and the title goes on. */
    @Test
    public void errorMessage() throws IOException {
        connect("ERR TXT=Bad+request");
        openOnlineList();
        assertEquals("Bad request", latestDialogMessage());
    }

    /**
     * The rank activity answers a submitted score with the player's name and id; MainGame saves
     * them and opens the online list on the answered table.
     */
    @Test
    public void rankActivityAnswer() {
        rig = new GameRig();
        rig.view.rankList.playerName = "KIM";
        rig.view.rankList.myRank = 77;
        rig.activity.launchRanking(rig.view.gameId, rig.view.versionName, 3, 77, "KIM", 5000, 2, "Lv2", null, null);
        ShadowActivity.IntentForResult submit = shadowOf(rig.activity).getNextStartedActivityForResult();
        ActivityController<RankActivity> rank = Robolectric.buildActivity(RankActivity.class, submit.intent).setup();
        shadowOf(rig.activity).receiveResult(submit.intent, shadowOf(rank.get()).getResultCode(),
                shadowOf(rank.get()).getResultIntent());

        RankList saved = new SaveStore(rig.activity, "mawangrt2").load();
        assertEquals("KIM", saved.playerName);
        assertEquals(77, saved.myRank);
        ShadowActivity.IntentForResult list = shadowOf(rig.activity).getNextStartedActivityForResult();
        assertEquals(10, list.requestCode);
        assertEquals(0, list.intent.getIntExtra("TYPE", -1));
        assertEquals(3, list.intent.getIntExtra("TID", -1));
    }
}
