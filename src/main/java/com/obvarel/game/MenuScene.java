/*
 * Runs the title and menu screens as a state machine. initialize loads the backdrop and title art
 * and creates the text sprites, and onTouch records a touch in buttons[5]. Each update draws the
 * current state's bitmaps and sprite slots, then turns a pending press into a state change or a
 * scene event: EVT_LOGO from the title, EVT_SELECTGAME from the game menu. The inherited active
 * flag marks the first update after entering a state, so that state's entry step runs once. States
 * without a case draw nothing, and update returns true.
 */
package com.obvarel.game;

import image.decoder.BaseView;
import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import image.decoder.InputState;
import image.decoder.TouchEvent;

import android.os.Handler;

/**
 * Title and menu state machine. Each press arrives as buttons[5].id, which holds the touched
 * index, and every handled press clears the flag so it acts once.
 */
public class MenuScene extends GameScene
{
    /**
     * Title art drawn near the top of the main menu; the game and rank menus set it to null on
     * entry.
     */
    BitmapFrame menuImage;

    BitmapFrame portrait;
    BitmapFrame background;

    BitmapFrame[] sprites;

    /**
     * Order matters: setStateFromOrdinal maps a stored mode number onto these constants by
     * position, so inserting or moving a constant changes which state a given mode reaches.
     */
    public enum MenuState
    {
        APP_INIT,
        S_INIT,
        S_START,
        S_TITLE,
        S_MAINMENU,

        S_GROUPMENU,
        S_GAMEMENU,
        S_RANKMENU,
        S_OPTIONMENU,

        S_SELECTCHAR,
        S_MAIN,
        S_END,
        S_MAX
    }
    public MenuState state;

    public MenuScene(GameView game,Handler handler)
    {
        init(game,handler);
        initialize();
    }
    @Override
    public void onEnd()
    {
        // The image references are dropped before bitmapCache is cleared and the sprite slots are
        // released.
        portrait = null;
        background = null;
        sprites = null;
        game.soundPlayer.release();
        game.bitmapCache.clear();
        game.spriteManager.releaseAll();
        game.soundPlayer.stop();
    }
    @Override
    public void onResume()
    {
    }

    @Override
    public boolean update()
    {
        switch (state)
        {
            case S_INIT:
                // The first update only moves to S_TITLE and returns false without drawing; the
                // title is drawn from the following call.
                state = MenuState.S_TITLE;
                return false;
            case S_TITLE:
            {
                // Draws the backdrop with sprite slots 0 (EXIT) and 1 (READY), both created in
                // initialize.
                spriteSheet.drawBitmap(background,BaseView.centerX,BaseView.centerY,5);
                game.spriteManager.drawSprite(spriteSheet, 0);
                game.spriteManager.drawSprite(spriteSheet, 1);
                if (game.input.buttons[5].pressed)
                {
                    // Value 0 raises EVT_LOGO and value 1 restarts stateTime. Any other value
                    // only clears the flags below.
                    switch (game.input.buttons[5].id)
                    {
                        case 0:
                            GameView.renderThread.addEvent(RenderThread.SceneEvent.EVT_LOGO);
                            break;
                        case 1:
                            stateTime=0;
                            break;
                    }
                    // The lock and both button flags are cleared whatever id arrived, so an
                    // unmatched press is still consumed.
                    game.spriteManager.locked = false;
                    game.input.buttons[5].pressed = false;
                    game.input.buttons[2].pressed = false;
                }
            }
                break;
            case S_MAINMENU:
                if (active)
                {
                    active = false;
                }
                spriteSheet.drawBitmap(background,BaseView.centerX,BaseView.centerY,5);
                spriteSheet.drawBitmap(menuImage,BaseView.centerX,50,1);
                game.spriteManager.drawSprite(spriteSheet, 0);
                game.spriteManager.drawSprite(spriteSheet, 2);
                game.spriteManager.drawSprite(spriteSheet, 11);

                if (game.input.buttons[5].pressed)
                {
                    // Ids 0, 1 and 2 open the game, rank and option menus, and 11 goes back to the
                    // title; any other id keeps S_MAINMENU but is still consumed below.
                    switch (game.input.buttons[5].id)
                    {
                        case 0:
                            state=MenuState.S_GAMEMENU;
                            break;
                        case 1:
                            state=MenuState.S_RANKMENU;
                            break;
                        case 2:
                            state=MenuState.S_OPTIONMENU;
                            break;
                        case 11:
                            state=MenuState.S_TITLE;
                            break;
                    }
                    // Setting active before the next frame lets the target state run its entry
                    // step; on an unmatched id this state simply clears it again.
                    active=true;
                    game.input.buttons[5].pressed = false;
                    game.spriteManager.locked = false;
                }
                break;
            case S_GAMEMENU:
                if(active)
                {
                    // Entry step for this menu drops the title image reference.
                    menuImage=null;
                    active=false;
                }
                spriteSheet.drawBitmap(background,BaseView.centerX,BaseView.centerY,5);
                game.spriteManager.drawSprite(spriteSheet, 0);
                game.spriteManager.drawSprite(spriteSheet, 1);
                game.spriteManager.drawSprite(spriteSheet, 10);
                game.spriteManager.drawSprite(spriteSheet, 11);
                if(game.input.buttons[5].pressed)
                {
                    switch(game.input.buttons[5].id)
                    {
                        // Ids 0 and 1 fall through to the same EVT_SELECTGAME event and leave the
                        // state as it is.
                        case 0:
                        case 1:
                        GameView.renderThread.addEvent(RenderThread.SceneEvent.EVT_SELECTGAME);
                            break;
                        case 10:
                            state=MenuState.S_MAINMENU;
                            break;
                        case 11:
                            state=MenuState.S_TITLE;
                            break;

                    }

                    active=true;
                    game.input.buttons[5].pressed = false;
                    game.spriteManager.locked = false;
                }
                break;
            case S_RANKMENU:
                if(active)
                {
                    menuImage=null;
                    active=false;
                }
                spriteSheet.drawBitmap(background,BaseView.centerX,BaseView.centerY,5);
                game.spriteManager.drawSprite(spriteSheet, 0);
                game.spriteManager.drawSprite(spriteSheet, 1);
                if(game.input.buttons[5].pressed)
                {
                    // Each branch, default included, sets active and clears the press, so every id
                    // is consumed; only 10 and 11 change state.
                    switch(game.input.buttons[5].id)
                    {
                        case 10:
                            state=MenuState.S_MAINMENU;
                            active=true;
                            game.input.buttons[5].pressed = false;
                            break;
                        case 11:
                            state=MenuState.S_TITLE;
                            active=true;
                            game.input.buttons[5].pressed = false;
                            break;
                        default:
                            active=true;
                            game.input.buttons[5].pressed = false;
                    }
                    game.spriteManager.locked = false;
                }
                break;
            case S_OPTIONMENU:
                if(active)
                {
                    active=false;
                }
                spriteSheet.drawBitmap(background,BaseView.centerX,BaseView.centerY,5);
                game.spriteManager.drawSprite(spriteSheet, 0);
                game.spriteManager.drawSprite(spriteSheet, 1);
                game.spriteManager.drawSprite(spriteSheet, 10);
                game.spriteManager.drawSprite(spriteSheet, 11);
                if(game.input.buttons[5].pressed)
                {
                    // Same handling as the rank menu: 10 returns to the main menu, 11 to the
                    // title, and anything else just consumes the press.
                    switch(game.input.buttons[5].id)
                    {
                        case 10:
                            state=MenuState.S_MAINMENU;
                            active=true;
                            game.input.buttons[5].pressed = false;
                            break;
                        case 11:
                            state=MenuState.S_TITLE;
                            active=true;
                            game.input.buttons[5].pressed = false;
                            break;
                        default:
                            active=true;
                            game.input.buttons[5].pressed = false;
                    }
                    game.spriteManager.locked = false;
                }
                break;
        }

        return true;
    }
    @Override
    public void onPause()
    {
    }

    @Override
    public void onTouch(TouchEvent event)
    {
        int index = event.id;

        InputState.ButtonState b[] = game.input.buttons;
        // A second touch is ignored and left unconsumed until update clears the pending press; the
        // accepted touch clears buttons[0] and stores its id for the switch in update.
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
        // Starts at S_INIT and releases both sheets. The stored-mode check below runs before the
        // images load, so the loads happen on every path.
        state = MenuState.S_INIT;
        spriteSheet.release();
        tileSheet.release();
        // resume at a stored state when one was requested
        if(GameView.renderThread.mode!=0)
        {
            // The stored mode picks the state by ordinal, so 4 gives S_MAINMENU; a value above 12
            // or below 0 leaves S_INIT. Clearing mode afterwards means the request is used only
            // once.
            stateTime=0;
            state = MenuState.S_INIT;
            setStateFromOrdinal(GameView.renderThread.mode);
            GameView.renderThread.mode=0;
        }

        background = spriteSheet.loadImage(R.drawable.obvarel_menu_bg, game.bitmapCache);
        menuImage = spriteSheet.loadImage(R.drawable.obvarel_menu_title, game.bitmapCache);
        // Slots 1 and 2 share the spot 40 above centre: the main menu draws slot 2 there and the
        // other menu states draw slot 1. Slot 0 sits 40 below centre and is drawn in every state
        // that draws.
        game.spriteManager.createOutlinedTextSprite(game, 1, "READY", 40, 0xFFFFFFFF, 0xFF000000, BaseView.centerX, BaseView.centerY - 40, 5);
        game.spriteManager.createOutlinedTextSprite(game, 2, "WAIT..", 40, 0xFFFFFFFF, 0xFF000000, BaseView.centerX, BaseView.centerY - 40, 5);

        game.spriteManager.createOutlinedTextSprite(game, 0, "EXIT", 40, 0xFFFFFFFF, 0xFF000000, BaseView.centerX, BaseView.centerY + 40, 5);
    }
    public void setStateFromOrdinal(int r)
    {
        // Linear search for the constant whose ordinal is r, which among the 13 constants is the
        // one at index r; an r with no match leaves state unchanged.
        for(int i=0;i<MenuState.values().length;i++)
        {
            if(MenuState.values()[i].ordinal()==r)
            {
                state= MenuState.values()[i];

                break;
            }
        }
    }
}
