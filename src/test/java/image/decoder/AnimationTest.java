package image.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obvarel.game.RenderThread;

import engine.AnimationSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class AnimationTest {
    // Set 0: one 4x2 frame (red half, blue half) anchored at 2,-1. Set 1: a red 2x2 frame (100 ms) then a blue one (300 ms), both anchored at 1,1.
    static final short[][] FRAMES = {
            {0, 0, 4, 2, 2, -1, 50},
            {0, 0, 2, 2, 1, 1, 100},
            {2, 0, 2, 2, 1, 1, 300}};
    DrawBuffer buffer;
    AnimationSet.Animation anim = new AnimationSet.Animation();

    static byte[] data() {
        ByteBuffer b = ByteBuffer.allocate(12 + 14 * FRAMES.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(2).putInt(1).putInt(2);
        for (short[] f : FRAMES) {
            for (short v : f) {
                b.putShort(v);
            }
        }
        return b.array();
    }

    @Before
    public void setUp() {
        buffer = new DrawBuffer(new Canvas(), 0, 0, 20, 20);
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 2; y++) {
                image.setPixel(x, y, x < 2 ? Color.RED : Color.BLUE);
            }
        }
        anim.data = BinReader.read(data());
        anim.image = new BitmapFrame(image);
    }

    @After
    public void tearDown() {
        RenderThread.frameTime = 1;
    }

    /** Plays state for calls frames; each call's result, then 'R' or 'B' for the colour drawn at 10,10. */
    String play(FrameState state, int calls) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            int result = buffer.drawAnimation(anim, state, 10, 10);
            int pixel = buffer.bitmap.getPixel(10, 10);
            out.append(result).append(pixel == Color.RED ? 'R' : pixel == Color.BLUE ? 'B' : '?').append(' ');
        }
        return out.toString().trim();
    }

    // The layout of BinReader's doc: set count, frame count per set, then 7 little-endian signed shorts a frame.
    @Test
    public void binReaderReadsDocumentedLayout() {
        BinReader.BinFile file = BinReader.read(data());
        assertEquals(2, file.header.frames.length);
        assertEquals(0, file.header.frames[0].offset);
        assertEquals(1, file.header.frames[0].count);
        assertEquals(1, file.header.frames[1].offset);
        assertEquals(2, file.header.frames[1].count);
        assertEquals(3, file.frames.length);
        BinReader.Frame f = file.frames[0];
        assertEquals("0 0 4 2 2 -1 50", f.x + " " + f.y + " " + f.width + " " + f.height + " " + f.anchorX + " " + f.anchorY + " " + f.duration);
        f = file.frames[2];
        assertEquals("2 0 2 2 1 1 300", f.x + " " + f.y + " " + f.width + " " + f.height + " " + f.anchorX + " " + f.anchorY + " " + f.duration);
    }

    // 1 while playing; 0 on the frame the last of 2 loops ends and afterwards, the last frame held.
    @Test
    public void drawAnimationPlaysItsLoopsThenHolds() {
        RenderThread.frameTime = 100;
        FrameState state = new FrameState();
        state.set(anim, 1, 2);
        assertEquals("1R 1B 1B 1B 1R 1B 1B 0B 0B 0B", play(state, 10));
    }

    // With -1 loops the set repeats and never reports an end.
    @Test
    public void drawAnimationLoopsForeverWithMinusOne() {
        RenderThread.frameTime = 100;
        FrameState state = new FrameState();
        state.set(anim, 1, -1);
        String cycle = "1R 1B 1B 1B ";
        assertEquals(cycle.repeat(25).trim(), play(state, 100));
    }

    // Time advances by RenderThread.frameTime: at 250 ms a frame, one loop of 400 ms ends on the 2nd call.
    @Test
    public void drawAnimationAdvancesByFrameTime() {
        RenderThread.frameTime = 250;
        FrameState state = new FrameState();
        state.set(anim, 1, 1);
        assertEquals("1R 0B 0B", play(state, 3));
    }

    // drawFrame puts the frame's anchor on x, y: set 0's 4x2 frame, anchor 2,-1, at 10,10 covers 8..11 x 11..12.
    @Test
    public void drawFramePlacesFrameByAnchor() {
        buffer.drawFrame(anim, 0, 0, 10, 10);
        Bitmap b = buffer.bitmap;
        assertEquals(Color.RED, b.getPixel(8, 11));
        assertEquals(Color.BLUE, b.getPixel(11, 12));
        assertEquals(0, b.getPixel(7, 11));
        assertEquals(0, b.getPixel(12, 12));
        assertEquals(0, b.getPixel(8, 10));
        assertEquals(0, b.getPixel(11, 13));
    }
}
