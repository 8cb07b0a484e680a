/*
 * Tests SpriteManager on the sprites a started title scene leaves behind: the slot rules of
 * setSprite and setSpriteImage, the reset done by releaseAll, and the press timer inside
 * drawSprite. Each test builds a GameRig, starts the logo event so the title fills its slots, then
 * works directly on the manager's sprites array and on the view's input buttons, drawing single
 * sprites by hand instead of running whole frames.
 */
package com.obvarel.game;

import engine.Network;
import engine.Sprite;
import image.decoder.BitmapFrame;
import image.decoder.InputState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class SpriteManagerTest {
    GameRig rig;
    SpriteManager sm;

    @Before
    public void setUp() {
        System.setProperty(Network.SERVER_PROPERTY, "127.0.0.1:1"); // keep the title's client off the net
        rig = new GameRig();
        rig.start(RenderThread.SceneEvent.EVT_LOGO); // TitleScene fills slots 0-4, 10, 11, 20, 30, 40
        // sm is the view's own manager, so the slots the title filled are the ones examined here.
        sm = rig.view.spriteManager;
    }

    @After
    public void tearDown() {
        System.clearProperty(Network.SERVER_PROPERTY);
        rig.close();
    }

    // setSprite and setSpriteImage leave an occupied slot as it is and fill a free one; releaseAll frees every slot.
    @Test
    public void setOnlyFillsFreeSlotsAndReleaseAllFrees() {
        BitmapFrame menuImage = sm.sprites[0].image, backImage = sm.sprites[10].image;
        int menuLeft = sm.sprites[0].left;
        BitmapFrame other = rig.view.mainBuffer.createImage(8, 8);
        // Slots 0 and 10 are already taken by the title, so both calls must leave them untouched;
        // left and image are captured first to prove it.
        sm.setSprite(0, 1, 2, 3, 4);
        sm.setSpriteImage(10, 1, 2, 0, 0, 0, other);
        assertEquals(menuLeft, sm.sprites[0].left);
        assertSame(menuImage, sm.sprites[0].image);
        assertSame(backImage, sm.sprites[10].image);

        sm.setSprite(50, 5, 6, 10, 20);
        sm.setSpriteImage(51, 5, 6, 0, 0, 0, other);
        // The last two arguments are width and height: 5+10 gives right 15 and 6+20 gives bottom
        // 26.
        assertEquals("5,6,15,26", box(sm.sprites[50]));
        assertSame(other, sm.sprites[51].image);

        // Locked is set by hand so that releaseAll's clearing of it can be observed.
        sm.locked = true;
        sm.releaseAll();
        assertFalse(sm.locked);
        for (Sprite s : sm.sprites) {
            assertEquals(0, s.state);
            assertNull(s.image);
        }
        // With slot 0 free again the call now takes: 1+3 is 4 and 2+4 is 6.
        sm.setSprite(0, 1, 2, 3, 4);
        assertEquals("1,2,4,6", box(sm.sprites[0]));
    }

    static String box(Sprite s) {
        return s.left + "," + s.top + "," + s.right + "," + s.bottom;
    }

    // A press inside a drawn sprite's box starts its 10-draw timer; onTouch fires once, on the draw that ends it,
    // even though the finger stays down. A press outside the box does nothing.
    @Test
    public void pressOnSpriteFiresOnTouchOnceWhenTimerEnds() {
        Sprite back = sm.sprites[10];
        InputState input = rig.view.input;
        input.buttons[0].pressed = true;
        // Five pixels right of the box, so this press lies outside and must start no timer and
        // take no lock.
        input.buttons[0].x = back.right + 5;
        input.buttons[0].y = back.top + 1;
        sm.drawSprite(rig.view.mainBuffer, 10);
        assertEquals(0, back.timer);
        assertFalse(sm.locked);

        input.buttons[0].x = (back.left + back.right) / 2;
        input.buttons[0].y = (back.top + back.bottom) / 2;
        StringBuilder fired = new StringBuilder();
        // Thirty draws with the finger held down; button 4 records the press and its sprite id on
        // the first draw, button 5 the firing.
        for (int draw = 1; draw <= 30; draw++) {
            input.buttons[0].pressed = true;
            sm.drawSprite(rig.view.mainBuffer, 10);
            if (draw == 1) {
                assertTrue(sm.locked && input.buttons[4].pressed);
                assertEquals(10, input.buttons[4].id);
                assertEquals(9, back.timer);
            }
            if (input.buttons[5].pressed) {
                fired.append(draw).append(':').append(input.buttons[5].id).append(' ');
                // Clearing button 5 after each firing makes any second firing show up as another
                // entry.
                input.buttons[5].pressed = false;
            }
        }
        // Exactly one firing, on draw 10, for sprite 10.
        assertEquals("10:10 ", fired.toString());
    }
}
