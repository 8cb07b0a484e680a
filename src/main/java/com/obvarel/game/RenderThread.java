/*
 * Runs the game loop on its own thread and switches scenes. addEvent builds the scene for a
 * SceneEvent into view.currentScene; when a scene is already active, it stores the event as
 * pending and calls endScene, which ends the old scene and then builds the pending one. Each pass
 * of run locks the surface canvas and, when not paused, with window focus and drawEnabled set,
 * calls drawFrame. drawFrame processes queued commands, updates the scene, draws the overlay and
 * copies backBuffer onto the canvas. GameView sets backBuffer and frontBuffer before start and
 * flips running and paused from other threads, which is why those flags are volatile.
 */
package com.obvarel.game;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import data.InfoScene;
import image.decoder.DrawBuffer;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Rendering thread that also switches between the game scenes.
 */
public class RenderThread extends Thread {

    public volatile boolean paused;
    public SceneEvent currentEvent;
    private SurfaceHolder holder;
    public GameView view;
    public volatile boolean running;
    /**
     * Milliseconds spent on the last frame plus 1, so a frame under a millisecond still counts as
     * 1; drawFrame passes it to overlay.draw.
     */
    public static int frameTime = 1;
    public long drawStart;
    public long drawEnd;
    public DrawBuffer backBuffer;
    public DrawBuffer frontBuffer;
    /**
     * Sum of frameTime since the latest scene was built; addEvent resets it to 0.
     */
    public static long elapsed;
    public int mode = 0;
    /**
     * At 1, run calls drawFrame, and at 0 it does not. addEvent sets 1 after installing a scene,
     * while pause and the start of a scene change set 0.
     */
    int drawEnabled = 0;
    public Handler handler;
    /**
     * Event to start once the current scene ends. EVT_NONE or null means there is none, and
     * endScene then stops the loop.
     */
    public SceneEvent pendingEvent;

    public RenderThread(SurfaceHolder surfaceHolder, GameView view) {
        this.view = view;
        this.holder = surfaceHolder;
        currentEvent = view.showLogo ? SceneEvent.EVT_INFO : SceneEvent.EVT_LOGO;
        pendingEvent = SceneEvent.EVT_NONE;
        paused = false;
        // When the view already holds a scene, the thread starts paused with no event, so
        // surfaceChanged resumes that scene instead of building a new one.
        if(view.currentScene != null) {
            currentEvent = SceneEvent.EVT_NONE;
            pendingEvent = SceneEvent.EVT_NONE;
            paused = true;
        }
        super.setName(getClass().getName());
    }

    /**
     * Runs the outgoing scene's onEnd, clears the scene, then either starts the queued event or
     * stops the loop. It is reentered from addEvent; both are synchronized on this object and Java
     * monitors are reentrant.
     */
    public synchronized void endScene(int x,int y ,int z ,int a){
        Log.d(view.currentScene+ "End Scene", "emd");
        if(view.currentScene != null){
         try{
        view.currentScene.onEnd();
        System.gc();
        view.game.logMemoryInfo();
        } catch (Exception e) {
           Log.d(view.currentScene + "End Scene error", "e =" +e);
        }
        }
        view.currentScene = null;
        // Example: with a menu active, addEvent(EVT_GAME1) stores GAME1 here and calls this
        // method. The menu ends, currentScene becomes null, and the reentered addEvent builds
        // BubbleGameScene before pendingEvent is cleared.
        if( pendingEvent !=null && pendingEvent != SceneEvent.EVT_NONE){
            addEvent(pendingEvent);
            pendingEvent = null;
            System.gc();
        }else{
            setRunning(false);
        }
    }

    public void endEvent(int x,int y ,int z ,int a){
        setRunning(false);
    }

    /**
     * Repeated calls do nothing. The scene's onPause runs before drawing is switched off.
     */
    public void pause(int x,int y ,int z ,int a) {
        if (paused) return;
        if(view.currentScene != null) view.currentScene.onPause();
        drawEnabled = 0;
        paused = true;
    }

    /**
     * Only acts when paused; the scene's onResume runs before drawing is switched back on.
     */
    public void resume(int x,int y ,int z ,int a) {
        if (!paused) return;
        if(view.currentScene != null) view.currentScene.onResume();
        drawEnabled = 1;
        paused = false;
    }

    public synchronized void addEvent(SceneEvent ev_type) {
        // An active scene is ended first, and endScene reenters this method with the stored event
        // once currentScene is null.
        if (view.currentScene != null) {
            drawEnabled = 0;
            pendingEvent = ev_type;
            endScene(0,0,0,0);
        }
        else {
            // A null event, such as one endScene cleared before, is logged and builds nothing.
            if (ev_type == null) {
                System.out.println(view.currentScene + " evt null-=--------------" + ev_type);
                return;
            }
            currentEvent = ev_type;
            switch (ev_type) {
                case EVT_LOGO:
                    view.currentScene = new TitleScene(view, handler);
                    break;
                case EVT_INFO:
                    view.currentScene = new InfoScene(view, handler);
                    break;
                case EVT_NETWORK:
                    break;
                case EVT_EVENT:
                    view.currentScene = new LogoScene(view, handler);
                    break;
                case EVT_RESULT:
                    break;
                case EVT_OPTION:
                    break;
                case EVT_MAINMENU:
                    view.currentScene = new MenuScene(view, handler);
                    break;
                case EVT_MAX:
                default:
                    break;
                case EVT_GAME1:
                    view.currentScene = new BubbleGameScene(view,handler);
                case EVT_GAME2:
                    break;
                case EVT_GAME3:
                    break;
                case EVT_GAME4:
                    break;
                case EVT_END:
                    break;
                case EVT_SELECTGAME:
                    break;
            }
            // An event that builds no scene (network, result, option, game 2-4, end) changes
            // nothing more.
            if (view.currentScene == null) return;

            // Once a scene exists, it gets the surface holder, elapsed restarts from 0, and
            // drawing is enabled.
            view.currentScene.surfaceHolder = holder;
            elapsed = 0;
            drawEnabled = 1;
        }
    }

    @Override
    public void finalize(){
        System.out.println("------------end finally mem");
    }
    public void setRunning(boolean running) {
        this.running = running;
    }

    public void onSizeChanged(int width, int height) {
    }

    /**
     * EVT_NONE marks the absence of a pending event; EVT_MAX reaches the default branch and builds
     * no scene.
     */
    public static enum SceneEvent {
        EVT_NONE,
        EVT_LOGO,
        EVT_MAINMENU,
        EVT_EVENT,
        EVT_NETWORK,
        EVT_SELECTGAME,
        EVT_RESULT,
        EVT_OPTION,
        EVT_GAME1,
        EVT_GAME2,
        EVT_GAME3,
        EVT_GAME4,
        EVT_INFO,
        EVT_END,
        EVT_MAX
    }

    /**
     * Commands are processed before update. Keys are cleared only when update returns true, but
     * input.update runs every frame.
     */
    private void drawFrame(Canvas canvas) {
        // run calls this only when drawEnabled is above 0, the state addEvent sets after
        // installing a scene.
        view.currentScene.processCommands();
        if (view.currentScene.update()) {
            // keys 0 and 2 are consumed once per frame
            if (view.input.buttons[0].pressed) {
                view.input.buttons[0].pressed = false;
            }
            view.input.buttons[2].pressed = false;
            // finished requests a snapshot: the drawn back buffer is copied into frontBuffer once
            // and the flag is cleared.
            if (view.currentScene.finished) {
                Log.d(this.toString(), "save lcd");
                view.currentScene.finished = false;
                frontBuffer.copyFrom( backBuffer, 0, 0, view.screenWidth, view.screenHeight );
            }

            /** DRAW */
            view.overlay.draw(frameTime);

            // draws the game buffer to the canvas, scaled to the view size
            canvas.drawBitmap(backBuffer.bitmap, new Rect(0, 0, view.screenWidth, view.screenHeight),
                    new Rect(0, 0, view.viewWidth, view.viewHeight), backBuffer.paint);
        }
        view.input.update(null);
    }

    @Override
    public void run() {
        Canvas canvas;
        canvas = this.holder.lockCanvas();
        // If the surface is unavailable, lockCanvas returns null and this one-time step is
        // skipped.
        if (canvas != null) {
            canvas.setBitmap(backBuffer.bitmap);
            holder.unlockCanvasAndPost(canvas);
        }
        while (running) {
            try {
                canvas = holder.lockCanvas(null);
                synchronized (holder) {
                    // drawStart is taken after lockCanvas returns, so frameTime excludes the time
                    // spent waiting for the surface.
                    drawStart = System.currentTimeMillis();

                    if (paused) {
                        /* wait for resume */
                        Thread.yield();
                        // continue still runs the finally block, so the locked canvas is posted
                        // back even while paused.
                        continue;
                    } else {
                        /* draw only while the window has focus and a scene is set up */
                        if (MainGame.hasWindowFocus && drawEnabled > 0) this.drawFrame(canvas);
                    }
                    drawEnd = System.currentTimeMillis();
                    frameTime = (int) (drawEnd - drawStart + 1);
                    elapsed += frameTime;
                }
            }

            catch (Exception e) {
                // Any exception in a frame ends the loop by clearing running, and finally still
                // posts the canvas.
                running = false;
                Logger.getLogger(this.toString()).log(Level.SEVERE, null, e);
            }
            finally {
                // Do not leave the Surface in an inconsistent state
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
