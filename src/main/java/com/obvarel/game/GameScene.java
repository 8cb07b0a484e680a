/*
 * Base for a game screen: holds the parent GameView, the two draw buffers taken from it, a queue
 * of touch commands and the flags of its lifecycle. init must run first, since checkButtonHit and
 * processCommands read the view's input, sprite manager and network. Commands added by enqueue are
 * drained by processCommands, which passes each to the shared InputState and maps it to button
 * states: 0 and 1 on press, 1 on move, 2 on release and 6 for a second pointer. checkButtonHit
 * then tests button 0 against a touch region and reports a hit through button 4.
 */
package com.obvarel.game;

import image.decoder.DrawBuffer;
import image.decoder.GameCommand;
import image.decoder.InputState;
import image.decoder.TouchEvent;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public abstract class GameScene {
    public GameView game ;
    public boolean finished;
    public DrawBuffer spriteSheet;
    public DrawBuffer tileSheet;
    /**
     * Handled front first by processCommands, so enqueue order is handling order.
     */
    public ArrayList<GameCommand> commandQueue;
    public int stateTime;
    public boolean active;
    boolean paused;
    boolean ready = false;
    SurfaceHolder surfaceHolder;

    public GameScene() {
        commandQueue = new ArrayList<>();
    }

    public void enqueue(GameCommand cmd) {
        commandQueue.add(cmd);
    }

    public abstract void onPause();
    public abstract boolean update();
    public abstract void onEnd();
    public abstract void onResume();
    public abstract void onTouch(TouchEvent touchEvent);
    public boolean onKey( int keyCode, KeyEvent event ) {
        return true ;
    }

    /**
     * parent must already hold its buffers and sprite manager. Flags and the state counter are
     * reset, so a reused scene starts over, and the sprite manager is pointed back at this scene.
     */
    public void init(GameView parent, Handler handler) {
        finished = false;
        this.game = parent;
        spriteSheet = game.mainBuffer;
        tileSheet = game.subBuffer;
        active = true;
        stateTime = 0;
        paused = false;
        game.spriteManager.scene = this;
    }

    /**
     * The region is inclusive on all sides: with left 10 and right 50, x 50 hits and x 51 misses.
     */
    public boolean checkButtonHit(TouchEvent touchEvent) {
        InputState.ButtonState b = game.input.buttons[0];
        // Only the first pressed touch while the sprites are not locked can hit. Setting locked
        // makes later touches skip this test.
        if(b.pressed && !game.spriteManager.locked && touchEvent.enabled) {
            if(b.pressed && b.x >= touchEvent.left && b.x <= touchEvent.right && b.y >= touchEvent.top && b.y <= touchEvent.bottom) {
                game.spriteManager.locked = true;
                touchEvent.timer = 10;
                touchEvent.lastTouch = touchEvent.touchTime;
                InputState.ButtonState button = game.input.buttons[4];
                button.pressed = true;
                // The touch's id becomes button 4's id.
                button.id = touchEvent.id;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when nothing is handled, true otherwise. A null marker goes to the input state
     * before each batch; a null command in the queue ends the batch and drops everything after it.
     */
    public boolean processCommands() {
        if(commandQueue.size() < 1) return false;

        // While the network is busy, queued commands are dropped, not deferred.
        if(game.network.isBusy()) {
            if(commandQueue.size() > 0) {
                commandQueue.clear();
            }
            return false;
        }

        InputState is = game.input;
        is.enqueue(null);

        while(commandQueue.size() > 0) {
            GameCommand cmd = commandQueue.get(0);
            if(cmd == null) {
                commandQueue.clear();
                return true;
            }
            int x = cmd.x;
            int y = cmd.y;
            is.enqueue(cmd);
            commandQueue.remove(cmd);
            // a following type 5 command keeps the loop running instead of returning
            switch(cmd.type) {
                case MotionEvent.ACTION_DOWN: {
                    InputState.ButtonState down = is.buttons[0];
                    down.x = x;
                    down.y = y;
                    down.pressed = true;
                    InputState.ButtonState b1 = is.buttons[1];
                    b1.x = x;
                    b1.y = y;
                    is.active = true;
                    b1.pressed = true;

                    // Button 6 is cleared on each press and set only if the next queued command is
                    // a pointer-down.
                    game.input.buttons[6].pressed = false;
                    if(commandQueue.size() > 0) {
                        if(commandQueue.get(0).type == MotionEvent.ACTION_POINTER_DOWN) {
                            game.input.buttons[6].pressed = true;
                            break;
                        }
                    }
                    // Otherwise one press ends the call; later commands wait for the next one.
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    InputState.ButtonState b2 = is.buttons[2];
                    b2.x = x;
                    b2.y = y;
                    b2.pressed = true;
                    is.buttons[6].pressed = false;
                    is.buttons[1].pressed = false;
                    is.active = false;
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    // A move before any press is skipped, and the loop goes on to the next
                    // command.
                    if(!is.active) {
                        break;
                    }
                    InputState.ButtonState drag = is.buttons[1];
                    drag.x = x;
                    drag.y = y;
                    drag.pressed = true;
                    break;
                }

                // A pointer release ends the call and changes no button.
                case MotionEvent.ACTION_POINTER_UP:
                    return true;

                    case MotionEvent.ACTION_POINTER_DOWN: {
                        if(commandQueue.size() > 0) {
                            if(commandQueue.get(0).type == MotionEvent.ACTION_POINTER_DOWN) {
                                is.buttons[6].pressed = true;
                                break;
                            }
                        }

                        // With no pointer-down queued next, button 6 is set only when the
                        // command's first two slots both hold the pointer-down code.
                        GameCommand.Slot[] slots = cmd.slots;
                        int slot0 = slots[0].value;
                        int slot1 = slots[1].value;
                        if (slot0 == MotionEvent.ACTION_POINTER_DOWN && slot0 == slot1) {
                            game.input.buttons[6].pressed = true;
                        }
                        return true;
                    }
            }
        }

        // Reached when moves or chained pointer-downs empty the queue.
        return true;
    }
}
