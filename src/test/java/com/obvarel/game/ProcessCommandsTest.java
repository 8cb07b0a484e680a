package com.obvarel.game;

import android.view.MotionEvent;

import engine.Network;
import image.decoder.GameCommand;
import image.decoder.InputState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class ProcessCommandsTest {
    GameRig rig;
    GameScene scene;
    InputState input;

    @Before
    public void setUp() {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:1"); // keep the title's client off the net
        rig = new GameRig();
        scene = rig.start(RenderThread.SceneEvent.EVT_LOGO);
        rig.view.network = new Network(); // a client with no reader thread of its own
        input = rig.view.input;
    }

    @After
    public void tearDown() {
        System.clearProperty(Network.SERVER_PROPERTY);
        rig.close();
    }

    GameCommand touch(int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        GameCommand cmd = new GameCommand(e);
        e.recycle();
        scene.enqueue(cmd);
        return cmd;
    }

    /** A pointer-down of a second finger: both pointers take part, so both slots hold 5. */
    GameCommand secondFinger() {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = coords[0].y = 100;
        coords[1].x = coords[1].y = 200;
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        GameCommand cmd = new GameCommand(e);
        e.recycle();
        scene.enqueue(cmd);
        return cmd;
    }

    static void assertAt(GameCommand cmd, InputState.ButtonState b) {
        assertEquals(cmd.x + "," + cmd.y, b.x + "," + b.y);
    }

    // A press sets buttons 0 and 1 to its point and input.active, and ends the pass: the rest stays queued.
    @Test
    public void pressSetsButtonsAndEndsPass() {
        GameCommand down = touch(MotionEvent.ACTION_DOWN, 120, 340);
        touch(MotionEvent.ACTION_MOVE, 130, 350);
        assertTrue(scene.processCommands());
        assertTrue(input.active);
        assertTrue(input.buttons[0].pressed && input.buttons[1].pressed);
        assertAt(down, input.buttons[0]);
        assertAt(down, input.buttons[1]);
        assertEquals(1, scene.commandQueue.size());
    }

    // A move before any press is consumed without effect; after a press it moves button 1, not button 0.
    @Test
    public void moveUpdatesButton1OnlyWhileActive() {
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        assertTrue(scene.processCommands());
        assertEquals(0, scene.commandQueue.size());
        assertFalse(input.buttons[1].pressed);
        assertEquals(0, input.buttons[1].x);
        GameCommand down = touch(MotionEvent.ACTION_DOWN, 120, 340);
        scene.processCommands();
        GameCommand move = touch(MotionEvent.ACTION_MOVE, 130, 350);
        scene.processCommands();
        assertAt(move, input.buttons[1]);
        assertAt(down, input.buttons[0]);
    }

    // A release sets button 2 at its point, lifts button 1 and clears active; moves before it go in the same pass.
    @Test
    public void releaseSetsButton2AndClearsActive() {
        touch(MotionEvent.ACTION_DOWN, 120, 340);
        scene.processCommands();
        GameCommand move = touch(MotionEvent.ACTION_MOVE, 130, 350);
        GameCommand up = touch(MotionEvent.ACTION_UP, 140, 360);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(scene.processCommands());
        assertFalse(input.active);
        assertTrue(input.buttons[2].pressed);
        assertAt(up, input.buttons[2]);
        assertFalse(input.buttons[1].pressed);
        assertAt(move, input.buttons[1]);
        assertEquals("the next press waits", 1, scene.commandQueue.size());
    }

    // While the network client is busy the queued commands are dropped, not handled or kept.
    @Test
    public void busyNetworkDropsQueue() throws Exception {
        Field busy = Network.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.setBoolean(rig.view.network, true);
        touch(MotionEvent.ACTION_DOWN, 120, 340);
        touch(MotionEvent.ACTION_UP, 120, 340);
        assertFalse(scene.processCommands());
        assertEquals(0, scene.commandQueue.size());
        assertFalse(input.active || input.buttons[0].pressed || input.buttons[2].pressed);
    }

    // A second finger's pointer-down (both slots 5) enables button 6, alone or right after the press in one pass;
    // a pointer-down with one pointer does not.
    @Test
    public void twoFingerPointerDownEnablesButton6() {
        secondFinger();
        assertTrue(scene.processCommands());
        assertTrue(input.buttons[6].pressed);

        input.buttons[6].pressed = false;
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10);
        scene.processCommands();
        assertFalse(input.buttons[6].pressed);

        GameCommand down = touch(MotionEvent.ACTION_DOWN, 120, 340);
        secondFinger();
        assertTrue(scene.processCommands());
        assertTrue(input.buttons[6].pressed);
        assertAt(down, input.buttons[0]);
        assertEquals(0, scene.commandQueue.size());
    }
}
