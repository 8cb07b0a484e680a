package com.obvarel.game;

import com.obvarel.game.BubbleGameScene.BubbleField;
import com.obvarel.game.BubbleGameScene.BubbleField.Bubble;
import com.obvarel.game.BubbleGameScene.FieldState;
import com.obvarel.game.BubbleGameScene.GameState;
import com.obvarel.game.BubbleGameScene.TouchResult;

import image.decoder.BaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Random;

import static com.obvarel.game.BubbleGameScene.BubbleState.BUBBLE_ADD;
import static com.obvarel.game.BubbleGameScene.BubbleState.BUBBLE_ALIGN;
import static com.obvarel.game.BubbleGameScene.BubbleState.BUBBLE_MOVE;
import static com.obvarel.game.BubbleGameScene.BubbleState.BUBBLE_SHOT_WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The bubble field's rules, on a GAME_START scene whose field has reached FIELD_PLAYING. Positions
 * are built by hand; with rowParity 0 the odd rows are the shifted ones. Cell centres: row 0 col c
 * at (42 + 44c, 57), row 1 col c at (20 + 44c, 96), row 2 col c at (42 + 44c, 135).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class BubbleFieldTest {
    GameRig rig;
    BubbleGameScene scene;
    BubbleField field;

    @Before
    public void setUp() {
        BaseView.random = new Random(7);
        rig = new GameRig();
        scene = rig.start(RenderThread.SceneEvent.EVT_GAME1);
        field = scene.field;
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Plays through the logo and the opening scroll, then empties the grid. */
    void playing() {
        rig.play(3100);
        assertEquals(GameState.GAME_START, scene.state);
        for (int i = 0; i < 100 && field.state != FieldState.FIELD_PLAYING; i++) {
            rig.frames(1);
        }
        assertEquals(FieldState.FIELD_PLAYING, field.state);
        assertEquals(0, field.rowParity);
        Arrays.fill(field.cells, null);
        bounds();
    }

    Bubble put(int index, int type) {
        Bubble b = field.new Bubble(field, type, BUBBLE_ALIGN, 0);
        field.placeAt(b, index);
        field.cells[index] = b;
        bounds();
        return b;
    }

    void bounds() {
        field.minCol = field.cols;
        field.maxCol = 0;
        field.usedRows = 0;
        for (int i = 0; i < field.cellCount; i++) {
            if (field.cells[i] != null) {
                field.minCol = Math.min(field.minCol, i % field.cols);
                field.maxCol = Math.max(field.maxCol, i % field.cols + 1);
                field.usedRows = Math.max(field.usedRows, i / field.cols + 1);
            }
        }
    }

    /** What Bubble.draw does when a shot hits: attach it at index and check for matches. */
    Bubble attachAt(int index, int type) {
        Bubble b = field.new Bubble(field, type, BUBBLE_MOVE, 0);
        field.placeAt(b, index);
        field.attachShot(b);
        field.state = FieldState.FIELD_CHK_DELETE;
        return b;
    }

    /** A new shot of type fired straight up from the launch point, flown by its own draw. */
    Bubble fly(int type) {
        field.createShotBubble(type);
        Bubble shot = field.shotBubble;
        shot.setAngle(0);
        shot.shoot();
        field.state = FieldState.FIELD_WAIT;
        for (int i = 0; i < 100 && shot.state == BUBBLE_MOVE; i++) {
            shot.draw(scene.canvas);
        }
        return shot;
    }

    /** Row 0: 0 and 1 red, 5 green; row 1: 12 blue, 15 green; row 2: 22 yellow. */
    void hangingPosition() {
        put(0, 0);
        put(1, 0);
        put(5, 1);
        put(12, 2);
        put(15, 1);
        put(22, 3);
    }

    // A shot flying straight up sticks to the ceiling in the cell under its centre, or stops
    // beside the first bubble it comes within a cell of.
    @Test
    public void shotFlyingUpAttachesToCeilingOrBesideNeighbour() {
        playing();
        for (int neighbour = 0; neighbour < 2; neighbour++) {
            Arrays.fill(field.cells, null);
            Bubble top = neighbour == 1 ? put(5, 2) : null;
            bounds();
            field.createShotBubble(1);
            Bubble shot = field.shotBubble;
            assertEquals(240, shot.x, 0);
            assertEquals(620, shot.y, 0);
            shot.setAngle(0);
            shot.shoot();
            field.state = FieldState.FIELD_WAIT;
            for (int i = 0; i < 80 && shot.state == BUBBLE_MOVE; i++) {
                rig.frames(1);
            }
            int cell = neighbour == 1 ? 15 : 5; // x 240 lies in row 0 col 5, row 1 col 5
            assertEquals(BUBBLE_ALIGN, shot.state);
            assertSame(shot, field.cells[cell]);
            assertEquals(cell, field.attachedIndex);
            assertEquals(neighbour == 1 ? 240 : 262, shot.x, 0);
            assertEquals(neighbour == 1 ? 96 : 57, shot.y, 0);
            assertNull(field.shotBubble);
            assertEquals(FieldState.FIELD_CHK_DELETE, field.state);
            if (top != null) {
                assertSame(top, field.cells[5]);
            }
        }
    }

    // Three linked bubbles of one colour burst after an attach, paying 100 + 200 + 300 and
    // lowering remaining by 3; a pair stays.
    @Test
    public void threeOfAColourBurstTwoDoNot() {
        playing();
        put(0, 0);
        put(1, 0);
        put(5, 1);
        scene.remaining = 50;
        int score = scene.scoreCounter.target;
        attachAt(11, 0); // row 1 col 1 hangs under cells 0 and 1
        field.update();
        assertNull(field.cells[0]);
        assertNull(field.cells[1]);
        assertNull(field.cells[11]);
        assertNotNull(field.cells[5]);
        assertEquals(score + 600, scene.scoreCounter.target);
        assertEquals(47, scene.remaining);
        assertEquals(FieldState.FIELD_CHK_DROP, field.state);

        Arrays.fill(field.cells, null);
        put(0, 0);
        put(5, 1);
        attachAt(1, 0);
        field.update();
        assertEquals(0, field.cells[0].type);
        assertEquals(0, field.cells[1].type);
        assertEquals(score + 600, scene.scoreCounter.target);
        assertEquals(47, scene.remaining);
    }

    // After a burst, bubbles no longer linked to row 0 drop for 300 points each and leave the
    // grid; bubbles still hanging from row 0 stay.
    @Test
    public void bubblesLeftFloatingDropFor300Each() {
        playing();
        hangingPosition();
        scene.remaining = 50;
        attachAt(11, 0);
        field.update();
        assertEquals(47, scene.remaining);
        int score = scene.scoreCounter.target;
        field.update();
        assertNull(field.cells[12]);
        assertNull(field.cells[22]);
        assertNotNull(field.cells[5]);
        assertNotNull(field.cells[15]);
        assertEquals(score + 600, scene.scoreCounter.target);
        assertEquals(45, scene.remaining);
        assertEquals(FieldState.FIELD_PLAYING, field.state);
    }

    // A field whose outline holds only item bubbles (a "?" and a "B") is not cleared: play goes
    // on, and the bubble dealt next still takes a plain colour.
    @Test
    public void itemsOnlyFieldStillDealsAColour() {
        playing();
        put(4, 5);
        put(5, 8);
        scene.remaining = 50;
        field.state = FieldState.FIELD_CHK_DROP;
        field.update();
        assertEquals(FieldState.FIELD_PLAYING, field.state);
        int plain = 0;
        for (int c = 0; c < 5; c++) {
            plain += field.colorCounts[c];
        }
        assertTrue(plain > 0); // with none, dealing a colour below would never end
        field.shotBubble = null;
        field.update();
        assertTrue(field.nextBubble.type < 5 || field.nextBubble.type == 6);
    }

    // A moving bubble that crosses a wall is put back inside it and turns round.
    @Test
    public void wallClampsBubbleAndReversesIt() {
        playing();
        Bubble b = field.new Bubble(field, 0, BUBBLE_MOVE, 0);
        b.y = 400;
        b.x = 30;
        assertEquals(TouchResult.FIELD_TOUCH_LEFT, field.checkTouch(b));
        assertEquals(43, b.x, 0); // left + half a cell + 1
        b.x = 450;
        assertEquals(TouchResult.FIELD_TOUCH_RIGHT, field.checkTouch(b));
        assertEquals(438, b.x, 0); // right - half a cell
        b.x = 240;
        assertEquals(TouchResult.FIELD_NO_TOUCH, field.checkTouch(b));
        assertEquals(240, b.x, 0);

        for (int side = -1; side <= 1; side += 2) {
            b.x = side < 0 ? 50 : 430;
            b.y = 400;
            b.setAngle(45 * side);
            b.draw(scene.canvas);
            assertEquals(side < 0 ? 43 : 438, b.x, 0);
            assertEquals(-45 * side, b.angle);
            assertEquals(-0.7071, b.dx * side, 1e-3);
            assertTrue(b.y < 400);
            float x = b.x;
            b.draw(scene.canvas);
            assertEquals(BUBBLE_MOVE, b.state);
            assertTrue((b.x - x) * side < 0);
        }
    }

    // With no shots left a new line comes once the shot is waiting: every row moves down one
    // (x kept, y + rowHeight), rowParity flips, a new top row fills and the shots refill.
    @Test
    public void noShotsLeftPushesNewLine() {
        playing();
        Bubble a = put(3, 2);
        put(13, 4);
        scene.shotsLeft = 0;
        field.shotBubble.state = BUBBLE_MOVE;
        field.update();
        assertEquals(FieldState.FIELD_PLAYING, field.state);
        field.shotBubble.state = BUBBLE_SHOT_WAIT;
        field.update();
        assertEquals(FieldState.FIELD_ADDLINE, field.state);
        assertEquals(5, scene.shotsLeft);

        field.update();
        assertEquals(FieldState.FIELD_ADDLINE_INIT, field.state);
        assertEquals(1, field.rowParity);
        assertEquals(3, field.usedRows);
        assertEquals(2, field.cells[13].type);
        assertEquals(4, field.cells[23].type);
        assertEquals(a.x, field.cells[13].x, 0);
        assertEquals(a.y + 39, field.cells[13].y, 0);
        Bubble probe = field.new Bubble(field, 0, BUBBLE_MOVE, 0);
        field.placeAt(probe, 13); // the moved bubble sits where the new parity puts cell 13
        assertEquals(probe.x, field.cells[13].x, 0);
        assertEquals(probe.y, field.cells[13].y, 0);
        assertNull(field.cells[0]); // the new top row is shifted: no column 0
        for (int i = 1; i < 10; i++) {
            assertEquals(BUBBLE_ADD, field.cells[i].state);
        }
        for (int i = 0; i < 30 && field.state != FieldState.FIELD_PLAYING; i++) {
            rig.frames(1);
        }
        assertEquals(FieldState.FIELD_PLAYING, field.state);
        assertEquals(BUBBLE_ALIGN, field.cells[23].state);
    }

    // Meeting the level target in CHK_DROP starts the next level (115 to go, the gauge 500 ms
    // shorter for 500 points) and goes to CHK_CLEAR, which recolours item bubbles.
    @Test
    public void meetingLevelTargetStartsNextLevel() {
        playing();
        hangingPosition();
        put(4, 5);
        scene.remaining = 5;
        attachAt(11, 0);
        field.update();
        int score = scene.scoreCounter.target;
        scene.shotsLeft = 1;
        field.update();
        assertEquals(2, scene.level);
        assertEquals(115, scene.remaining);
        assertEquals(5, scene.shotsLeft);
        assertEquals(4500, scene.timerGauge.duration);
        assertEquals(score + 600 + 500, scene.scoreCounter.target);
        assertEquals(FieldState.FIELD_CHK_CLEAR, field.state);
        field.update();
        assertEquals(FieldState.FIELD_PLAYING, field.state);
        assertTrue(field.cells[4].type < 5);
    }

    // The game ends, to GAME_CLEAR, once the stack reaches row rows - 1 (14 of 15) while playing.
    @Test
    public void stackReachingSecondLastRowEndsGame() {
        playing();
        put(5, 0);
        put(120, 1); // 13 rows used: play goes on
        field.update();
        assertEquals(GameState.GAME_START, scene.state);
        assertNotNull(field.shotBubble);
        put(130, 1);
        field.update();
        assertEquals(GameState.GAME_CLEAR, scene.state);
        assertTrue(scene.active);
        assertNull(field.shotBubble);
        assertNull(field.nextBubble);
    }

    // A bomb that attaches bursts its non-bomb neighbours and itself, paying 100 and then
    // chainCount * 100 per neighbour: 100 + 200 + 300 + 400 for three.
    @Test
    public void attachedBombBurstsNonBombNeighbours() {
        playing();
        put(4, 1);
        put(5, 2);
        put(14, 3);
        Bubble other = put(16, 6);
        int score = scene.scoreCounter.target;
        Bubble bomb = fly(6); // stops under 4 and 5, in cell 15
        assertEquals(15, bomb.index);
        assertNull(field.cells[4]);
        assertNull(field.cells[5]);
        assertNull(field.cells[14]);
        assertNull(field.cells[15]);
        assertSame(other, field.cells[16]);
        assertEquals(score + 1000, scene.scoreCounter.target);
        assertEquals(0, field.chainCount);
        assertEquals(FieldState.FIELD_CHK_DELETE, field.state);
    }

    // ScoreCounter.add moves only the target; draw counts the shown value up 20 a frame while
    // more than 500 short, then 2 a frame, and its digits follow.
    @Test
    public void scoreCounterCountsUpToTarget() {
        BubbleGameScene.ScoreCounter counter = scene.new ScoreCounter(400, 10);
        counter.add(2000);
        assertEquals(2000, counter.target);
        assertEquals(0, counter.displayed);
        RenderThread.frameTime = 20;
        counter.draw(scene.canvas);
        assertEquals(20, counter.displayed);
        for (int i = 1; i < 75; i++) {
            counter.draw(scene.canvas);
        }
        assertEquals(1500, counter.displayed);
        for (int i = 0; i < 249; i++) {
            counter.draw(scene.canvas);
        }
        assertEquals(1998, counter.displayed);
        counter.draw(scene.canvas);
        assertEquals(2000, counter.displayed);
        assertEquals(4, counter.digitCount);
        assertEquals(2, counter.digits[3]);
        assertEquals(0, counter.digits[0] + counter.digits[1] + counter.digits[2]);
    }

    // When the step rounds to 0 (frameTime under 10 ms) the countdown of gap * 10 ms still ends
    // the count: the value snaps to the target when it runs out.
    @Test
    public void scoreCounterSnapsWhenCountdownRunsOut() {
        BubbleGameScene.ScoreCounter counter = scene.new ScoreCounter(400, 10);
        counter.add(100);
        RenderThread.frameTime = 5;
        for (int i = 0; i < 199; i++) {
            counter.draw(scene.canvas);
        }
        assertEquals(0, counter.displayed);
        counter.draw(scene.canvas);
        assertEquals(100, counter.displayed);
        assertEquals(0, counter.countdown);
        RenderThread.frameTime = 20;
    }

    // The gauge duration stays within 1000..5000; draw is true exactly once, on the frame where
    // delay and then duration have both run out, and the next wait is the duration.
    @Test
    public void timerGaugeClampsAndRunsOutOnce() {
        BubbleGameScene.TimerGauge gauge = scene.new TimerGauge();
        gauge.adjustDuration(500);
        assertEquals(5000, gauge.duration);
        gauge.duration = 1200;
        gauge.adjustDuration(-500);
        assertEquals(1000, gauge.duration);
        gauge.adjustDuration(1500);
        assertEquals(2500, gauge.duration);

        gauge.delay = 100;
        gauge.duration = 1000;
        RenderThread.frameTime = 20;
        int fired = 0;
        int at = 0;
        for (int frame = 1; frame <= 104; frame++) {
            if (gauge.draw(scene.canvas)) {
                fired++;
                at = frame;
            }
            if (frame == 5) {
                assertEquals(2, scene.stage); // delay over: the countdown stage shows
            }
        }
        assertEquals(1, fired);
        assertEquals(55, at); // 5 frames of delay + 50 of duration
        assertEquals(1000 - 49 * 20, gauge.delay);
    }

    // In GAME_START the frame on which the gauge runs out fires the waiting shot at the aim angle,
    // as a release would: one shot fewer, field waiting, gauge reset.
    @Test
    public void runOutGaugeFiresShot() {
        playing();
        Bubble shot = field.shotBubble;
        field.aimAngle = 30;
        scene.timerGauge.delay = 0;
        scene.timerGauge.elapsed = scene.timerGauge.duration - 40;
        rig.frames(1);
        assertEquals(BUBBLE_SHOT_WAIT, shot.state);
        assertEquals(5, scene.shotsLeft);
        rig.frames(1);
        assertEquals(BUBBLE_MOVE, shot.state);
        assertEquals(30, shot.angle);
        assertEquals(4, scene.shotsLeft);
        assertEquals(FieldState.FIELD_WAIT, field.state);
        assertEquals(5000, scene.timerGauge.delay);
        assertEquals(0, scene.timerGauge.elapsed);
        rig.frames(1);
        assertTrue(shot.x > 240 && shot.y < 620);
    }
}
