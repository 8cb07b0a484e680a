/*
 * Plays a short intro on the shared sprite sheet as a state machine with three handled phases:
 * S_INIT fades in from black and raises the portrait, S_START slides the two side images in and
 * types out a line of text, and S_END fades to black and raises EVT_GAME1. Each phase splits on
 * the inherited active flag. stateTime grows by RenderThread.frameTime on each update and times
 * both halves against a 1000 span, after which the flag flips and stateTime returns to 0. onTouch
 * records a press in buttons[5], and S_START reads and clears it. initialize must run before
 * update, since it sets the starting state and loads every image the phases draw.
 */
package com.obvarel.game;

import image.decoder.BaseView;
import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import image.decoder.InputState;
import image.decoder.TouchEvent;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

public class LogoScene extends GameScene
{
    /**
     * Face image; it rises into view in S_INIT and is drawn at y = screenHeight with anchor 9 in
     * every later phase.
     */
    BitmapFrame portrait;
    BitmapFrame background;

    /**
     * Two side images: index 0 slides in from the left edge and index 1 from the right, so their
     * order must match the two loads in initialize.
     */
    BitmapFrame[] sprites;
    /**
     * Only S_INIT, S_START and S_END have cases in update; any other state draws nothing, and
     * update returns true.
     */
    public enum LogoState
    {
        APP_INIT,
        S_INIT,
        S_START,
        S_NEXT,
        S_END,
        S_MAX
    }
    public LogoState state;

    public LogoScene(GameView game,Handler handler)
    {
        init(game,handler);
        initialize();
    }
    @Override
    public void onEnd()
    {
        // The save store is loaded, rankList is written to it, and it is committed, all before the
        // sound, bitmap, sprite and sheet resources are released.
        game.saveStore.load();
        game.saveStore.save(game.rankList);
        game.saveStore.commit();
        game.soundPlayer.release();
        game.bitmapCache.clear();
        game.spriteManager.releaseAll();
        game.soundPlayer.stop();
        spriteSheet.release();
        tileSheet.release();
        Log.d("logo","end");
    }
    @Override
    public void onResume()
    {
        game.soundPlayer.resume();
    }
    @Override
    public boolean update()
    {
        switch (state)
        {
            case S_INIT:
                spriteSheet.setColor(Color.BLACK);
                spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                spriteSheet.setAlpha(100);
                spriteSheet.drawBitmap(background, BaseView.centerX, 0, 1);
                spriteSheet.setAlpha(255);
                if(active)
                {
                    // Overlay alpha is 255 minus the eased value over a 1000 span: an eased value
                    // of 0 gives alpha 255 (solid black), and 255 gives alpha 0.
                    float a= 255-game.easing.value(stateTime,1000,255);

                    spriteSheet.setARGB((int)a,0,0,0);
                    spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                    spriteSheet.setAlpha(255);
                    stateTime += RenderThread.frameTime;
                    // Past 1000 the fade half ends; stateTime restarts at 0 and the easing is
                    // reset before the portrait half uses it.
                    if (stateTime> 1000)
                    {
                        active =false;
                        stateTime =0;
                        game.easing.reset(0,255-30,1000);
                    }
                }
                else
                {

                    // Portrait y is screenHeight+220 minus an eased value up to 220: at 0 it sits
                    // 220 below screenHeight, and at 220 it reaches screenHeight, the resting spot
                    // used by the later phases.
                    spriteSheet.drawBitmap(portrait, BaseView.centerX, BaseView.screenHeight+220-game.easing.value(stateTime,1000,220), 9);
                    stateTime += RenderThread.frameTime;
                    if (stateTime> 1000)
                    {
                        // active goes back to true so that S_START opens with its slide-in half.
                        active =true;
                        stateTime =0;
                        state = LogoState.S_START;
                    }
                }
                break;
            case S_START:
                spriteSheet.setColor(Color.BLACK);
                spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                spriteSheet.setAlpha(100);
                spriteSheet.drawBitmap(background, BaseView.centerX, 0, 1);
                spriteSheet.setAlpha(255);
                if(active)
                {
                    // Left image x runs from -width (eased value 0) to 0 (eased value width); the
                    // right image below runs from screenWidth down to screenWidth minus its width.
                    spriteSheet.drawBitmap(sprites[0], -sprites[0].width+game.easing.valueIn(stateTime,1000,sprites[0].width), BaseView.screenHeight-185, 8);
                    spriteSheet.drawBitmap(sprites[1], BaseView.screenWidth -game.easing.valueIn(stateTime,1000,sprites[1].width), BaseView.screenHeight-185, 8);

                    spriteSheet.drawBitmap(portrait, BaseView.centerX, BaseView.screenHeight, 9);


                    stateTime += RenderThread.frameTime;
                    if (stateTime> 1000)
                    {
                        active=false;
                        stateTime =0;
                    }
                }
                else
                {
                    // Settled layout after the slide; S_END draws the same positions and anchors.
                    spriteSheet.drawBitmap(sprites[0], 0, BaseView.screenHeight-185, 8);
                    spriteSheet.drawBitmap(sprites[1], BaseView.screenWidth, BaseView.screenHeight-185, 10);

                    spriteSheet.drawBitmap(portrait, BaseView.centerX, BaseView.screenHeight, 9);


                    spriteSheet.setColor(0xFFFFFFFF);
                    spriteSheet.setTextSize(22, 1);
                    spriteSheet.drawString("마왕?", BaseView.centerX-190, BaseView.screenHeight-190, 9);
                    // Text reveal is driven by stateTime against 5000. S_END redraws the same
                    // text with drawParagraph, without the typing.
                    spriteSheet.drawTypedParagraph("본 마왕이 돌아왔는데 예의를 갖추지는 못할 망정 길을 막아? 후회하게 해주마 후하하하하!",BaseView.centerX-220,BaseView.screenHeight-180,440,170,0xFFFFFFFF,20,stateTime,5000);

                    stateTime += RenderThread.frameTime;

                    // A frame time above 20000 sets the advance flag directly, and the check below
                    // turns it into the move to S_END in this same update.
                    if(RenderThread.frameTime>20000)
                        game.input.buttons[2].pressed=true;
                    game.spriteManager.drawSprite(spriteSheet,0);
                    // A skip press sets stateTime to 10000, past the 5000 reveal span, and clears
                    // both flags so the scene stays in S_START.
                    if(game.input.buttons[5].pressed)
                    {
                        // Clearing buttons[2] here as well means that a frame with both flags set
                        // only finishes the reveal and does not also move to S_END.
                        stateTime =10000;
                        game.spriteManager.locked =false;
                        game.input.buttons[5].pressed=false;
                        game.input.buttons[2].pressed=false;
                    }
                    // An advance press starts the S_END fade from a fresh stateTime.
                    if(game.input.buttons[2].pressed)
                    {
                        active =true;
                        stateTime =0;
                        state = LogoState.S_END;
                        game.spriteManager.locked =false;
                        game.input.buttons[5].pressed=false;
                        game.input.buttons[2].pressed=false;
                    }
                }
                break;
            case S_END:
                spriteSheet.setColor(Color.BLACK);
                spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                spriteSheet.setAlpha(100);
                spriteSheet.drawBitmap(background, BaseView.centerX, 0, 1);
                spriteSheet.setAlpha(255);
                    // The finished S_START frame is redrawn in full under the fade, with the
                    // paragraph shown whole, so the overlay darkens a still image.
                    spriteSheet.drawBitmap(sprites[0], 0, BaseView.screenHeight-185, 8);
                    spriteSheet.drawBitmap(sprites[1], BaseView.screenWidth, BaseView.screenHeight-185, 10);

                    spriteSheet.drawBitmap(portrait, BaseView.centerX, BaseView.screenHeight, 9);


                    spriteSheet.setColor(0xFFFFFFFF);
                    spriteSheet.setTextSize(22, 1);
                    spriteSheet.drawString("마왕?", BaseView.centerX-190, BaseView.screenHeight-190, 9);
                    spriteSheet.drawParagraph("본 마왕이 돌아왔는데 예의를 갖추지는 못할 망정 길을 막아? 후회하게 해주마 후하하하하!",BaseView.centerX-220,BaseView.screenHeight-180,440,170,0xFFFFFFFF,20);

                if(active)
                {
                    // Here alpha is the eased value itself, the mirror of the S_INIT fade: 0
                    // leaves the scene visible, and 255 covers it in black.
                    spriteSheet.setARGB((int)game.easing.value(stateTime,1000,255),0,0,0);
                    spriteSheet.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                    spriteSheet.setAlpha(255);
                    stateTime += RenderThread.frameTime;
                    if (stateTime> 1000)
                    {
                        // After 1000 the next scene is queued with EVT_GAME1, and update returns
                        // false instead of the usual true.
                        GameView.renderThread.addEvent(RenderThread.SceneEvent.EVT_GAME1);
                        return false;
                    }
                }
                break;
        }
        return true;
    }
    @Override
    public void onPause()
    {
        game.soundPlayer.update();
        game.soundPlayer.play();
    }

    @Override
    public void onTouch(TouchEvent event)
    {
        int index = event.id;

        InputState.ButtonState b[] = game.input.buttons;
        // While an earlier press is still pending, the touch is ignored and left unconsumed, so
        // only the first press is held until update clears the flag; a new press also clears
        // buttons[0] and stores the touched id.
        if (b[5].pressed)
        {
            return;
        }
        event.result = DrawBuffer.TOUCH_CONSUMED;
        b[0].pressed = false;
        b[5].pressed = true;
        b[5].id = index;
    }
    public void initialize()
    {
        // Resets to the start of the intro with the fade half active; both sheets are released
        // before the new images load through bitmapCache.
        state = LogoState.S_INIT;
        active = true;
        spriteSheet.release();
        tileSheet.release();

        background = spriteSheet.loadImage(R.drawable.obvarel_logo_bg, game.bitmapCache);
        portrait = spriteSheet.loadImage(R.drawable.obvarel_logo_face, game.bitmapCache);
        sprites = new BitmapFrame[]{spriteSheet.loadImage(R.drawable.obvarel_logo_left, game.bitmapCache),
                spriteSheet.loadImage(R.drawable.obvarel_logo_right, game.bitmapCache)};
        // Slot 0 holds the SKIP label near the bottom-right corner, the sprite that S_START draws
        // while waiting for input.
        game.spriteManager.createOutlinedTextSprite(game, 0, "SKIP", 20, 0xFFFFFFFF, 0xFF000000, BaseView.screenWidth-50, BaseView.screenHeight-20, 5);
        // resume at a stored state instead of the intro when one was requested
        if(GameView.renderThread.mode!=0)
        {
            // The state first falls back to APP_INIT, which update leaves blank, so a mode
            // matching no ordinal still leaves a defined state; mode 2, for instance, starts
            // S_START with its slide-in half. Clearing mode afterwards makes the request apply
            // once.
            active = true;
            stateTime=0;
            state = LogoState.APP_INIT;
            setStateFromOrdinal(GameView.renderThread.mode);
            GameView.renderThread.mode=0;
        }
    }
    public void setStateFromOrdinal(int r)
    {
        // Linear search for the constant whose ordinal equals r: among the six constants, r from 0
        // to 5 selects one (2 gives S_START), and any other r leaves state as it was.
        for(int i=0;i<LogoScene.LogoState.values().length;i++)
        {
            if(LogoScene.LogoState.values()[i].ordinal()==r)
            {
                state= LogoScene.LogoState.values()[i];

                break;
            }
        }
    }
}
