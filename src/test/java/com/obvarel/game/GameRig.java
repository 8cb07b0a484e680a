package com.obvarel.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * MainGame built by Robolectric, with its GameView's surface set up as surfaceChanged does, and
 * frames driven one at a time the way the render thread's loop drives them: RenderThread.drawFrame
 * with a fixed frame time of FRAME ms, then the main looper idled for what the frame posted.
 */
public class GameRig {
    public static final int FRAME = 20;
    public final ActivityController<MainGame> controller;
    public final MainGame activity;
    public final GameView view;
    public final RenderThread thread;
    final Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    final Method drawFrame;

    public GameRig() {
        controller = GameHost.launch();
        activity = controller.get();
        view = activity.gameView;
        view.initSurface(480, 800);
        thread = GameView.renderThread;
        thread.backBuffer = view.mainBuffer;
        thread.frontBuffer = view.subBuffer;
        try {
            drawFrame = RenderThread.class.getDeclaredMethod("drawFrame", Canvas.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        drawFrame.setAccessible(true);
    }

    /** Builds the scene of event, as the render thread does. */
    @SuppressWarnings("unchecked")
    public <T extends GameScene> T start(RenderThread.SceneEvent event) {
        thread.addEvent(event);
        idle();
        return (T) view.currentScene;
    }

    public static void idle() {
        GameHost.idle();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            RenderThread.frameTime = FRAME;
            try {
                drawFrame.invoke(thread, screen);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause());
            }
            RenderThread.elapsed += FRAME;
            idle();
        }
    }

    /** Runs frames for ms of game time. */
    public void play(int ms) {
        frames(ms / FRAME);
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A touch and its release, a frame apart, then frames for the press to take effect. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(12);
    }

    public void close() {
        controller.pause().stop().destroy();
        idle();
        GameView.renderThread = null;
    }
}
