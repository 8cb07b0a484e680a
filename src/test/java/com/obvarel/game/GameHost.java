package com.obvarel.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainGame as the Android host would: builds the activity, gives the game view its surface
 * and the window focus, lets the game's own RenderThread run while the main looper is idled, and
 * feeds touches through the windows: to a dialog or the popup when one is shown, else to
 * GameView.onTouchEvent.
 */
public class GameHost {
    public final ActivityController<MainGame> controller;
    public final MainGame activity;
    public final GameView view;
    public final ShadowScreenSurface.ScreenHolder holder;

    public GameHost() {
        controller = launch();
        activity = controller.get();
        view = activity.gameView;
        holder = ((ShadowScreenSurface) Shadow.extract(view)).holder;
        idle();
        holder.create(view.getWidth(), view.getHeight());
    }

    /** Builds, starts and focuses MainGame, as the launcher does. */
    static ActivityController<MainGame> launch() {
        // Every track plays for two seconds; the host has no media decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<MainGame> controller = Robolectric.buildActivity(MainGame.class).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game run for ms of real time, handling what it posts to the main thread. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Runs until the test holds or ms have passed; returns whether it held. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier test) {
        long end = System.currentTimeMillis() + ms;
        while (!test.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(10);
        }
        return true;
    }

    /** A touch goes to a dialog on top, else to the activity's window. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            x -= (activity.getWindow().getDecorView().getWidth() - window.getWidth()) / 2f;
            y -= (activity.getWindow().getDecorView().getHeight() - window.getHeight()) / 2f;
            if (x < 0 || y < 0 || x > window.getWidth() || y > window.getHeight()) {
                // a touch outside closes a dialog that is cancelable and cancelled on touch outside,
                // as Android does
                ShadowDialog shown = shadowOf(dialog);
                if (action == MotionEvent.ACTION_DOWN && shown.isCancelable() && shown.isCancelableOnTouchOutside()) {
                    dialog.cancel();
                }
                return;
            }
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            return;
        }
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(60);
        touch(MotionEvent.ACTION_UP, x, y);
        run(60);
    }

    public void drag(float x1, float y1, float x2, float y2, long ms) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        int steps = (int) Math.max(1, ms / 30);
        for (int i = 1; i <= steps; i++) {
            run(30);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        run(30);
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(60);
    }

    /** The window as the player sees it: the game's surface under the views laid over it. */
    public Bitmap frame() {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xFF000000);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        synchronized (holder) {
            canvas.drawBitmap(holder.screen, at[0], at[1], null);
        }
        drawViews(activity.rootLayout, canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((frame.getWidth() - window.getWidth()) / 2f, (frame.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        return frame;
    }

    /** Draws the views of group, all but the game view, whose picture is the surface. */
    void drawViews(ViewGroup group, Canvas canvas) {
        int[] at = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == view) {
                continue;
            }
            if (child instanceof ViewGroup && child.findViewById(view.getId()) == view) {
                drawViews((ViewGroup) child, canvas);
                continue;
            }
            child.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            child.draw(canvas);
            canvas.restore();
        }
    }

    public void save(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the game as Android would: the surface goes, then the activity. */
    public void close() {
        holder.destroy();
        controller.pause().stop().destroy();
        idle();
    }
}
