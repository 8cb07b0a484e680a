package engine;

import android.graphics.Color;

import image.decoder.DrawBuffer;

/**
 * A colour laid over the back buffer as the last step of each frame; after setColor it fades out
 * over FADE ms, so a new screen appears out of that colour.
 */
public class Overlay {
    static final int FADE = 500;
    DrawBuffer buffer;
    int color;
    int remaining;

    public Overlay(DrawBuffer buffer) {
        this.buffer = buffer;
    }

    public void setColor(int color) {
        this.color = color;
        remaining = FADE;
    }

    public void draw(int frameTime) {
        DrawBuffer.frameTick++;
        if (remaining <= 0) {
            return;
        }
        int alpha = Color.alpha(color) * remaining / FADE;
        buffer.getCanvas().drawColor((alpha << 24) | (color & 0xFFFFFF));
        remaining -= frameTime;
    }

    public void release() {
        buffer = null;
    }
}
