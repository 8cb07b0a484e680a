package com.obvarel.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws on a screen Bitmap, and the
 * surface callbacks that Android would make.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowSurfaceView {
    final ScreenHolder holder = new ScreenHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class ScreenHolder extends FakeSurfaceHolder {
        public Bitmap screen;

        /** Makes the surface width x height, as Android does once the view is laid out. */
        public void create(int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
            }
        }

        public void destroy() {
            for (Callback callback : getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
        }

        @Override
        public Canvas lockCanvas() {
            return screen == null ? null : new Canvas(screen);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }
    }
}
