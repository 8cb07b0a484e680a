package image.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obvarel.game.RenderThread;

import engine.AnimationSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An off-screen Bitmap of the logical screen size with its Canvas (surface) and Paint. Every
 * drawing call of the scenes goes through here.
 * <p>
 * Anchors: anchor = 4 x vertical + horizontal, each 0 (left, top), 1 (centre) or 2 (right,
 * bottom). 0 is top left, 1 top centre, 5 centre, 8 bottom left, 9 bottom centre, 10 bottom right.
 */
public class DrawBuffer {
    /** Counts shown frames; Overlay.draw advances it once per frame. */
    public static int frameTick = 0;
    /** Set in a TouchEvent's result when a scene has taken the touch. */
    public static final int TOUCH_CONSUMED = 1;
    static int bufferCount = 0;

    public Bitmap bitmap;
    public Canvas surface;
    public Paint paint;
    Context context;
    int bufferId;
    final Rect src = new Rect();
    final RectF dst = new RectF();

    /**
     * A buffer of width x height drawn through canvas. x, y name its place on the logical screen;
     * the game's buffers cover the whole screen from 0, 0.
     */
    public DrawBuffer(Canvas canvas, int x, int y, int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        surface = canvas;
        surface.setBitmap(bitmap);
        paint = new Paint();
        bufferId = bufferCount++;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Canvas getCanvas() {
        return surface;
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    /** Low quality draws bitmaps unfiltered and text without antialiasing. */
    public void setQuality(boolean dither, boolean filter) {
        paint.setDither(dither);
        paint.setFilterBitmap(filter);
        paint.setAntiAlias(filter);
    }

    /** Clears the buffer; it stays usable. */
    public void release() {
        surface.setBitmap(bitmap);
        bitmap.eraseColor(0);
        paint.setAlpha(255);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setARGB(int a, int r, int g, int b) {
        paint.setARGB(a, r, g, b);
    }

    public void fillRect(float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.FILL);
        surface.drawRect(x, y, x + width, y + height, paint);
    }

    public void fillArc(float x, float y, float width, float height, float startAngle, float sweep) {
        paint.setStyle(Paint.Style.FILL);
        dst.set(x, y, x + width, y + height);
        surface.drawArc(dst, startAngle, sweep, true, paint);
    }

    public void drawRoundRect(float x, float y, float width, float height, float rx, float ry, Paint.Style style) {
        paint.setStyle(style);
        dst.set(x, y, x + width, y + height);
        surface.drawRoundRect(dst, rx, ry, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawBitmap(BitmapFrame frame, float x, float y, int anchor) {
        drawScaled(frame, x, y, anchor, 1.0F);
    }

    public void drawImage(BitmapFrame frame, float x, float y, int anchor) {
        drawBitmap(frame, x, y, anchor);
    }

    public void drawScaled(BitmapFrame frame, float x, float y, int anchor, float scale) {
        float width = frame.width * scale;
        float height = frame.height * scale;
        float left = x - (anchor & 3) * width / 2;
        float top = y - (anchor >> 2) * height / 2;
        src.set(frame.left, frame.top, frame.left + frame.width, frame.top + frame.height);
        dst.set(left, top, left + width, top + height);
        surface.drawBitmap(frame.bitmap, src, dst, paint);
    }

    /**
     * Draws the frame placed by x, y and anchor, turned by degrees (clockwise) about pivotX, pivotY.
     */
    public void drawRotated(BitmapFrame frame, float x, float y, int anchor, float pivotX, float pivotY, int degrees) {
        surface.save();
        surface.rotate(degrees, pivotX, pivotY);
        drawBitmap(frame, x, y, anchor);
        surface.restore();
    }

    public void copyFrom(DrawBuffer from, int x, int y, int width, int height) {
        src.set(x, y, x + width, y + height);
        dst.set(src);
        surface.drawBitmap(from.bitmap, src, dst, null);
    }

    /** An empty transparent image, at least 1 x 1, for text sprites. */
    public BitmapFrame createImage(int width, int height) {
        return new BitmapFrame(Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888));
    }

    /**
     * Loads a drawable at its pixel size. Through a cache, every load of one drawable gets the same
     * BitmapFrame; a null cache loads an uncached frame of its own.
     */
    public BitmapFrame loadBitmap(int resId, FrameCache cache) {
        String name = "res" + resId;
        if (cache != null) {
            for (FrameCache.CachedFrame frame : cache.frames) {
                if (name.equals(frame.name)) {
                    return frame.bitmap;
                }
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap loaded = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (cache == null) {
            return new BitmapFrame(loaded);
        }
        cache.addFrame(loaded, name);
        return cache.frames.get(cache.frames.size() - 1).bitmap;
    }

    public BitmapFrame loadImage(int resId, FrameCache cache) {
        return loadBitmap(resId, cache);
    }

    public AnimationSet.Animation createAnimation() {
        return new AnimationSet.Animation();
    }

    /** Reads a raw animation data file once; later loads of the same id share the BinFile. */
    public BinReader.BinFile loadAnimData(int resId, Map<Integer, BinReader.BinFile> cache) {
        BinReader.BinFile file = cache.get(resId);
        if (file != null) {
            return file;
        }
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            file = BinReader.read(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("animation data " + resId, e);
        }
        cache.put(resId, file);
        return file;
    }

    public void drawFrame(AnimationSet.Animation animation, int set, int frame, float x, float y) {
        drawFrameScaled(animation, set, frame, x, y, 1.0F, 1.0F);
    }

    /**
     * Draws one frame scaled about its anchor, with opacity (0..1) applied over the paint's alpha.
     */
    public void drawFrameScaled(AnimationSet.Animation animation, int set, int frame, float x, float y, float scale, float opacity) {
        BinReader.Frame f = animation.data.frames[animation.data.header.frames[set].offset + frame];
        float s = animation.scale;
        src.set(Math.round(f.x * s), Math.round(f.y * s), Math.round((f.x + f.width) * s), Math.round((f.y + f.height) * s));
        float k = s * scale;
        dst.set(x - f.anchorX * k, y - f.anchorY * k, x + (f.width - f.anchorX) * k, y + (f.height - f.anchorY) * k);
        int alpha = paint.getAlpha();
        paint.setAlpha(Math.round(alpha * opacity));
        surface.drawBitmap(animation.image.bitmap, src, dst, paint);
        paint.setAlpha(alpha);
    }

    /**
     * Draws the state's current frame and advances it by RenderThread.frameTime. Returns 0 once the
     * set has played its loops (length; -1 loops for ever), and keeps showing its last frame.
     */
    public int drawAnimation(AnimationSet.Animation animation, FrameState state, float x, float y) {
        BinReader.Frame[] frames = animation.data.frames;
        int count = animation.frameCount(state.index);
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += frames[state.offset + i].duration;
        }
        int frame = 0;
        for (int t = state.position; frame < count - 1 && t >= frames[state.offset + frame].duration; frame++) {
            t -= frames[state.offset + frame].duration;
        }
        drawFrame(animation, state.index, frame, x, y);
        if (state.length == 0) {
            return 0;
        }
        state.position += RenderThread.frameTime;
        if (state.position >= total) {
            if (state.length > 0 && --state.length == 0) {
                state.position = Math.max(total - 1, 0);
                return 0;
            }
            state.position = total > 0 ? state.position % total : 0;
        }
        return 1;
    }

    public void setTextSize(float size, float scaleX) {
        paint.setTextSize(size);
        paint.setTextScaleX(scaleX);
    }

    public void drawString(String text, float x, float y, int anchor) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int horizontal = anchor & 3;
        paint.setTextAlign(horizontal == 0 ? Paint.Align.LEFT : horizontal == 1 ? Paint.Align.CENTER : Paint.Align.RIGHT);
        float baseline = y - metrics.ascent - (anchor >> 2) * (metrics.descent - metrics.ascent) / 2;
        surface.drawText(text, x, baseline, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Text wrapped at width, from x, y down; a height of 0 leaves the lines unbounded. */
    public void drawParagraph(String text, int x, int y, int width, int height, int color, int size) {
        drawTypedParagraph(text, x, y, width, height, color, size, 1, 1);
    }

    /**
     * Like drawParagraph, but shows the text as if typed: elapsed of duration ms reveals that share
     * of its characters. Lines are laid out for the whole text, so words do not jump.
     */
    public void drawTypedParagraph(String text, int x, int y, int width, int height, int color, int size, int elapsed, int duration) {
        setColor(color);
        paint.setTextSize(size);
        int shown = (int) ((long) text.length() * Math.min(Math.max(elapsed, 0), duration) / duration);
        float lineHeight = size * 1.25F;
        float top = y;
        int start = 0;
        while (start < shown && (height == 0 || top + lineHeight <= y + height)) {
            int end = start + Math.max(1, paint.breakText(text, start, text.length(), true, width, null));
            int space = text.lastIndexOf(' ', end);
            if (end < text.length() && space > start) {
                end = space + 1;
            }
            drawString(text.substring(start, Math.min(end, shown)), x, top, 0);
            top += lineHeight;
            start = end;
        }
    }
}
