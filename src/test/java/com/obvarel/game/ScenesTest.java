package com.obvarel.game;

import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;

import data.InfoScene;

import engine.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scenes reached by their events (intro, menu, info), and the activity's message handler. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class ScenesTest {
    GameRig rig;

    @Before
    public void open() {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:1"); // keep the title's client off the net
        rig = new GameRig();
    }

    @After
    public void close() {
        System.clearProperty(Network.SERVER_PROPERTY);
        rig.close();
    }

    /** The intro fades in, types its story; SKIP shows it whole, and a tap goes into the game. */
    @Test
    public void introThroughSkipIntoTheGame() {
        LogoScene intro = rig.start(RenderThread.SceneEvent.EVT_EVENT);
        rig.play(3100);
        assertEquals(LogoScene.LogoState.S_START, intro.state);
        rig.touch(MotionEvent.ACTION_DOWN, 430, 780);
        rig.frames(11);
        assertEquals(10000 + 20, intro.stateTime);
        rig.touch(MotionEvent.ACTION_UP, 430, 780);
        rig.frames(1);
        assertEquals(LogoScene.LogoState.S_END, intro.state);
        rig.play(1100);
        assertTrue(rig.view.currentScene instanceof BubbleGameScene);
    }

    /** An event that has no scene ends the current one and builds none. */
    @Test
    public void eventWithoutSceneBuildsNone() {
        rig.start(RenderThread.SceneEvent.EVT_MAINMENU);
        rig.thread.addEvent(RenderThread.SceneEvent.EVT_SELECTGAME);
        assertNull(rig.view.currentScene);
        assertEquals(0, rig.thread.drawEnabled);
    }

    /** The menu scene shows its background with READY and EXIT; EXIT goes back to the title. */
    @Test
    public void menuSceneExitsToTheTitle() {
        MenuScene menu = rig.start(RenderThread.SceneEvent.EVT_MAINMENU);
        rig.play(600);
        assertEquals(MenuScene.MenuState.S_TITLE, menu.state);
        assertEquals(menu.background.bitmap.getPixel(240, 10), rig.view.mainBuffer.bitmap.getPixel(240, 10));
        assertNotNull(rig.view.spriteManager.sprites[1].image);
        // EXIT (below the centre) differs from the plain background there
        assertNotEquals(menu.background.bitmap.getPixel(240, 440), rig.view.mainBuffer.bitmap.getPixel(240, 440));
        rig.tap(240, 440);
        assertTrue(rig.view.currentScene instanceof TitleScene);
    }

    /** The info scene names the game and its version; a tap goes on to the title. */
    @Test
    public void infoSceneGoesOnToTheTitle() {
        InfoScene info = rig.start(RenderThread.SceneEvent.EVT_INFO);
        rig.play(600);
        assertNotNull(info);
        assertEquals(0xFF101820, rig.view.mainBuffer.bitmap.getPixel(5, 5));
        rig.tap(240, 400);
        assertTrue(rig.view.currentScene instanceof TitleScene);
    }

    /** Messages to the activity: 0 shows its text, 1 opens the camera, 2 the gallery. */
    @Test
    public void messageHandler() {
        rig.activity.messageHandler.sendMessage(Message.obtain(rig.activity.messageHandler, 0, "Saved"));
        GameRig.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // the device's storage, where the camera is to write
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        rig.activity.messageHandler.sendEmptyMessage(1);
        GameRig.idle();
        ShadowActivity.IntentForResult camera = shadowOf(rig.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        assertEquals(rig.activity.cameraImageUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        rig.activity.messageHandler.sendEmptyMessage(2);
        GameRig.idle();
        ShadowActivity.IntentForResult gallery = shadowOf(rig.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(2, gallery.requestCode);
    }
}
