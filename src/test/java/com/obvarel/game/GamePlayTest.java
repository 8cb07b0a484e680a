package com.obvarel.game;

import android.content.Intent;

import com.gh.jranking.RankActivity;

import data.SaveStore;

import engine.Network;

import image.decoder.DialogHelper;

import interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bubble game's jobs: from the menu into play, the in-game buttons, and the game's end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class GamePlayTest {
    GameRig rig;
    BubbleGameScene game;

    /** The menu's START opens the game, which plays its intro and ready count into play. */
    @Before
    public void startGame() {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:1"); // keep the title's client off the net
        rig = new GameRig();
        rig.start(RenderThread.SceneEvent.EVT_LOGO);
        rig.play(3600);
        rig.tap(240, 400);
        rig.play(2100);
        rig.tap(340, 418);
        game = (BubbleGameScene) rig.view.currentScene;
        rig.play(3000 + 3100 + 1100);
        assertEquals(BubbleGameScene.GameState.GAME_START, game.state);
        assertEquals(BubbleGameScene.FieldState.FIELD_PLAYING, game.field.state);
    }

    @After
    public void close() {
        System.clearProperty(Network.SERVER_PROPERTY);
        rig.close();
    }

    /** A release above the launcher shoots the waiting bubble, which flies up and attaches. */
    @Test
    public void shotBubbleAttaches() {
        BubbleGameScene.BubbleField.Bubble shot = game.field.shotBubble;
        rig.touch(android.view.MotionEvent.ACTION_DOWN, 240, 400);
        rig.frames(1);
        rig.touch(android.view.MotionEvent.ACTION_UP, 240, 400);
        rig.frames(2);
        assertEquals(BubbleGameScene.BubbleState.BUBBLE_MOVE, shot.state);
        assertEquals(4, game.shotsLeft);
        rig.play(1500);
        assertTrue(shot.placed);
        assertFalse(shot.state == BubbleGameScene.BubbleState.BUBBLE_MOVE);
        assertEquals(BubbleGameScene.FieldState.FIELD_PLAYING, game.field.state);
        assertNotNull(game.field.shotBubble);
    }

    /** PAUSE opens the popup: NO plays on, YES leaves for the title's menu. */
    @Test
    public void pausePopupNoAndYes() {
        rig.tap(40, 20);
        assertEquals(BubbleGameScene.GameState.GAME_PAUSE, game.state);
        assertNotNull(DialogHelper.current);
        rig.activity.findViewById(R.id.cpop_no).performClick();
        GameRig.idle();
        assertNull(DialogHelper.current);
        rig.frames(1);
        assertEquals(BubbleGameScene.GameState.GAME_START, game.state);

        rig.tap(40, 20);
        rig.activity.findViewById(R.id.cpop_yes).performClick();
        GameRig.idle();
        rig.frames(1);
        TitleScene title = (TitleScene) rig.view.currentScene;
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);
    }

    /** The in-game sound and quality buttons toggle once per tap and save the setting at once. */
    @Test
    public void soundAndQualityButtons() {
        int quality = rig.view.rankList.losses;
        rig.tap(60, 775);
        assertEquals(1 - quality, rig.view.rankList.losses);
        rig.tap(420, 775);
        assertFalse(rig.view.soundPlayer.enabled);
        RankList saved = new SaveStore(rig.activity, "mawangrt2").load();
        assertEquals(1 - quality, saved.losses);
        assertEquals(0.0F, saved.bestScore, 0.0F);
        rig.tap(420, 775);
        assertTrue(rig.view.soundPlayer.enabled);
        assertEquals(BubbleGameScene.GameState.GAME_START, game.state);
    }

    /** Fills the stack to the bottom: the game ends in the result panel, and a tap passes it. */
    void endGame() {
        while (game.field.usedRows < game.field.rows - 1) {
            game.field.pushLine();
        }
        rig.frames(2);
        assertEquals(BubbleGameScene.GameState.GAME_CLEAR, game.state);
        rig.play(2100);
        rig.tap(240, 300);
    }

    /**
     * A stack that reaches the bottom ends the game in the result panel; a tap submits the score
     * to the ranking activity and shows the interstitial; "Re Start!" plays again and "Go Menu!"
     * returns to the menu.
     */
    @Test
    public void gameEndsInResultAndReturnsToMenu() {
        InterstitialAd ad = rig.activity.interstitialAd;
        endGame();
        assertEquals(BubbleGameScene.GameState.GAME_NETRESULT, game.state);
        ShadowActivity.IntentForResult submit = shadowOf(rig.activity).getNextStartedActivityForResult();
        assertEquals(RankActivity.class.getName(), submit.intent.getComponent().getClassName());
        assertEquals(11, submit.requestCode);
        assertEquals(1, submit.intent.getIntExtra("TYPE", -1));
        assertEquals(game.score, submit.intent.getIntExtra("SCORE", -1));
        assertEquals(1, ad.shownCount);
        assertNull(rig.activity.interstitialAd); // used up: the next load brings a new one
        rig.activity.loadInterstitial();
        GameRig.idle();
        assertNotSame(ad, rig.activity.interstitialAd);
        assertNotNull(rig.activity.interstitialAd);

        rig.tap(240, 340);
        assertEquals(BubbleGameScene.GameState.GAME_LOGO, game.state);
        rig.play(3000 + 3100 + 1100);
        assertEquals(BubbleGameScene.FieldState.FIELD_PLAYING, game.field.state);
        assertEquals(5, game.field.usedRows);
        endGame();
        rig.tap(240, 460);
        TitleScene title = (TitleScene) rig.view.currentScene;
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);
    }

    /** The activity's pause holds the render thread and its resume lets it go on. */
    @Test
    public void pauseAndResume() {
        rig.controller.pause();
        assertTrue(rig.thread.paused);
        assertEquals(0, rig.thread.drawEnabled);
        rig.controller.resume();
        assertFalse(rig.thread.paused);
        assertEquals(1, rig.thread.drawEnabled);
        assertSame(game, rig.view.currentScene);
    }
}
