package com.obvarel.game;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import data.SaveStore;

import engine.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The title screen's jobs, from the started game to its menu items and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi", shadows = ShadowScreenSurface.class)
public class TitleJobsTest {
    GameRig rig;

    @Before
    public void setUp() {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:1"); // keep the title's client off the net
    }

    @After
    public void close() {
        System.clearProperty(Network.SERVER_PROPERTY);
        if (rig != null) {
            rig.close();
        }
    }

    /** Brings a fresh title scene to its menu, as the player does with a tap on the title. */
    TitleScene menu() {
        rig = new GameRig();
        TitleScene title = rig.start(RenderThread.SceneEvent.EVT_LOGO);
        rig.play(3600);
        assertEquals(TitleScene.LogoState.LOGO_TITLE, title.state);
        rig.tap(240, 400);
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);
        rig.play(2100);
        return title;
    }

    /** The started game (the game's own render thread) reaches the title and draws it. */
    @Test
    public void startShowsTheTitle() {
        GameHost host = new GameHost();
        try {
            assertTrue(host.runUntil(15000, () -> host.view.currentScene instanceof TitleScene
                    && ((TitleScene) host.view.currentScene).state == TitleScene.LogoState.LOGO_TITLE));
            host.run(1500);
            Bitmap frame = host.frame();
            // the title background (sky blue) fills the top of the screen, the banner sits below
            assertEquals(0xFF87CEEB, frame.getPixel(240, 300) | 0xFF000000);
            assertNotNull(host.activity.adBanner);
            assertNotNull(host.activity.interstitialAd);
        } finally {
            host.close();
        }
    }

    /** A configuration change keeps the same activity, its view in the window, its thread and scene. */
    @Test
    public void configurationChangeKeepsTheGame() {
        GameHost host = new GameHost();
        try {
            assertTrue(host.runUntil(15000, () -> host.view.currentScene instanceof TitleScene));
            GameScene scene = host.view.currentScene;
            Configuration night = new Configuration(host.activity.getResources().getConfiguration());
            night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
            host.controller.configurationChange(night);
            assertSame(host.activity, host.controller.get());
            assertSame(host.view, host.activity.gameView);
            assertTrue(host.view.isAttachedToWindow());
            long elapsed = RenderThread.elapsed;
            host.run(300);
            assertTrue(GameView.renderThread.isAlive() && RenderThread.elapsed > elapsed);
            assertSame(scene, host.view.currentScene);
        } finally {
            host.close();
        }
    }

    /**
     * Android recreates the activity (for a change it does not handle itself): the new activity
     * takes back the game view into its window, and the game goes on with the same scene.
     */
    @Test
    public void recreatedActivityTakesBackTheGame() {
        GameHost host = new GameHost();
        try {
            assertTrue(host.runUntil(15000, () -> host.view.currentScene instanceof TitleScene
                    && ((TitleScene) host.view.currentScene).state == TitleScene.LogoState.LOGO_TITLE));
            GameScene scene = host.view.currentScene;
            host.holder.destroy();
            host.controller.recreate();
            MainGame next = host.controller.get();
            assertNotSame(host.activity, next);
            assertSame(host.view, next.gameView);
            host.controller.windowFocusChanged(true);
            GameHost.idle();
            assertTrue(host.view.isAttachedToWindow());
            host.holder.create(host.view.getWidth(), host.view.getHeight());
            host.holder.screen.eraseColor(0);
            host.run(1500);
            assertTrue(GameView.renderThread.isAlive());
            assertSame(scene, host.view.currentScene);
            assertEquals(0xFF87CEEB, host.holder.screen.getPixel(240, 300) | 0xFF000000);
            assertSame(next, host.view.game);
        } finally {
            host.close();
        }
    }

    /** A tap on the title opens the menu, whose items slide in. */
    @Test
    public void titleToMenu() {
        TitleScene title = menu();
        assertFalse(title.active);
        assertEquals(480 - 283, rig.view.spriteManager.sprites[0].left);
    }

    /** HELP shows the help until BACK; OPTION toggles the quality and saves it; EXIT ends. */
    @Test
    public void helpOptionAndExit() {
        TitleScene title = menu();
        rig.tap(340, 530);
        assertEquals(TitleScene.LogoState.LOGO_HELP, title.state);
        rig.tap(100, 750);
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);

        rig.tap(340, 590);
        assertEquals(TitleScene.LogoState.LOGO_OPTION, title.state);
        int quality = rig.view.rankList.losses;
        rig.tap(240, 400);
        assertEquals(1 - quality, rig.view.rankList.losses);
        assertEquals(quality == 1, rig.view.mainBuffer.paint.isFilterBitmap());
        assertEquals(1 - quality, new SaveStore(rig.activity, "mawangrt2").load().losses);
        rig.tap(100, 750);
        assertEquals(TitleScene.LogoState.LOGO_MENU, title.state);

        rig.tap(340, 650);
        assertTrue(rig.activity.isFinishing());
    }

    /** Back once warns with a toast; back again ends the game. */
    @Test
    public void backTwiceQuits() {
        menu();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        rig.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(rig.activity.getString(R.string.obvarel_exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(rig.activity.isFinishing());
        rig.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(rig.activity.isFinishing());
    }

    /** The sound toggle stops the music, is saved, and the next start comes up silent. */
    @Test
    public void soundToggleSurvivesARestart() {
        menu();
        assertTrue(rig.view.soundPlayer.enabled);
        rig.tap(420, 770);
        assertFalse(rig.view.soundPlayer.enabled);
        assertEquals(0.0F, rig.view.rankList.bestScore, 0.0F);
        rig.close();

        rig = new GameRig();
        assertFalse(rig.view.soundPlayer.enabled);
        rig.start(RenderThread.SceneEvent.EVT_LOGO);
        assertEquals(rig.view.spriteManager.sprites[20].image,
                rig.view.mainBuffer.loadBitmap(R.drawable.sound_off, rig.view.bitmapCache));
    }
}
