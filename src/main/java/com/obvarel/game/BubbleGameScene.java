/*
 * Runs one screen of a bubble-shooter game. Each frame, update() switches on GameState, draws into
 * canvas over a backdrop cached in backBuffer, and during GAME_START advances BubbleField, whose
 * own FieldState machine handles line pushes, matches of three or more, drops of bubbles cut off
 * from the top row, and level-ups. Bubbles move and resolve their hits inside their own draw
 * calls, so the drawing order drives the game logic. Touches reach update through
 * game.input.buttons: onTouch latches a button id into buttons[5], while buttons[0..2] carry the
 * touch, drag and release used to aim and fire. The constructor calls init and then loadResources,
 * which starts in GAME_LOGO; the logo phase ends by calling resetGame and entering GAME_START. A
 * full field leads to GAME_CLEAR, the ranking call and then GAME_NETRESULT, and onEnd saves the
 * rank list and releases everything.
 */
package com.obvarel.game;

import engine.AnimationSet;
import image.decoder.BaseView;
import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import image.decoder.FrameListener;
import image.decoder.FrameState;
import image.decoder.InputState;
import engine.MathUtil;
import image.decoder.TouchEvent;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The inner classes read this scene's fields directly, for example ballAnims, launcher,
 * scoreCounter, heartImage, bonusWord and level. Each of those must be assigned before the inner
 * object that reads it is built or drawn, which is why loadResources and resetGame run their steps
 * in a fixed order.
 */
public class BubbleGameScene extends GameScene {
    EmptyMarker marker;
    Cannon cannon;
    /**
     * Drawn with stage as its frame index. Changing stage therefore changes which chat frame
     * drawScene bakes into backBuffer, and the logo intro draws the same frame while it slides in.
     */
    AnimationSet.Animation chatAnim;
    Launcher launcher;
    AnimationSet.Animation bonusAnim;
    BitmapFrame heartImage;
    /**
     * Indexed by bubble type. Types 0 to 5 share one animation file and each has its own image; 6
     * and 8 use the first bomb animation and 7 the second, all three on the same image. With nine
     * entries, any type used as an index must be 0..8, so a type 9 bubble takes its animation from
     * the launcher slot instead.
     */
    AnimationSet.Animation[] ballAnims;
    AnimationSet.Animation countAnim;
    /**
     * Set by resetGame to level * 20 + 30, and copied into remaining at the same time.
     */
    int targetCount;
    AnimationSet.Animation scoreDigits;
    AnimationSet.Animation blastDigits;
    public GameState state;
    AnimationSet.Animation cannonAnim;
    /**
     * State saved on entering GAME_PAUSE. Resume returns to it, except when it is GAME_END, which
     * resumes to GAME_INIT instead.
     */
    public GameState previousState;
    BitmapFrame background;
    BitmapFrame backUpper;
    BitmapFrame backLower;
    BitmapFrame bonusImage;
    BitmapFrame effectImage;
    BitmapFrame exitImage;
    BitmapFrame frameImage;
    BitmapFrame miniLifeImage;
    BitmapFrame lifeImage;
    BitmapFrame cursorImage;
    BitmapFrame guideImage;
    BitmapFrame nextSlotImage;
    BitmapFrame stageBackground;
    BitmapFrame pauseImage;
    /**
     * Selects which of slotImages GAME_MOVEBUBBLE draws. GAME_START sets it back to 0 once the
     * waiting shot has been snapped to the launch point.
     */
    int slotIndex;
    int bonusStep;
    float scrollX;
    float scrollY;
    int level;
    float speedScale;
    /**
     * Final score shown in the result box. It is copied from scoreCounter.target when the
     * GAME_CLEAR box finishes sliding in, and is passed to the ranking call.
     */
    int score;
    /**
     * While this equals "BONUS", pushLine and pushLineAnimated may tag new top-row bubbles with
     * the next bonus letter. resetGame sets it.
     */
    String bonusWord;
    int bonusWordLength;
    AnimationSet.Animation readyAnim;
    int logoStep;
    /**
     * Filled by loadResources from a stage layout. Each entry is keyed by its slot index.
     */
    SlotTable slotTable;
    /**
     * Milliseconds since the last shot was fired. While it is below shotAnimTime (500), GAME_START
     * slides the next bubble into the launcher and blocks manual firing. resetGame sets it to
     * 2000, so the first shot is allowed at once and no slide plays.
     */
    int shotTimer;
    BubbleField field;
    AimPanel aimPanel;
    /**
     * Stage that was shown before the last changeStage call.
     */
    int previousStage;
    TimerGauge timerGauge;
    ScoreCounter scoreCounter;
    String[] terms = {"NovaMS", "SUPEX", "\uc218\ud399\uc2a4\ucef4\ud37c\ub2c8", "\ubca0\ud130\ucef4\ud37c\ub2c8", "KPI",
            "CbA", "\ud328\uae30", "Nova\ubca8\ub958\uc2a4", "\uce94\ubbf8\ud305", "KPI", "CR", "KFS",
            "\ub3d9\uc801\uc694\uc18c"};
    String[] descriptions = {"Nova\uc758 \uacbd\uc601\ucca0\ud559\uacfc \uc774\ub97c \ud604\uc2e4 \uacbd\uc601\uc5d0\uc11c \uad6c\ud604\ud558\ub294 \ubc29\ubc95\ub860\uc73c\ub85c \uad6c\uc131\ub418\uc5b4 \uc788\uc73c\uba70, \uae30\uc5c5\uacbd\uc601\uc5d0 \ud604\uc2e4\uc801\uc73c\ub85c \uaf2d \ud544\uc694\ud558\ub2e4\uace0 \ud310\ub2e8\ub418\ub294 \ub0b4\uc6a9\uc744 \uc911\uc2ec\uc73c\ub85c \uc815\ub9ac\ud55c Nova \uad6c\uc131\uc6d0 \ubaa8\ub450\uac00 \ud569\uc758\ud558\uace0 \uacf5\uc720\ud558\ub294 \uacbd\uc601\uad00\ub9ac\uccb4\uacc4.(\uc11c\ubb38)",
            "Super Excellent \uc218\uc900\uc744 \ub9d0\ud558\uba70, \uc778\uac04\uc758 \ub2a5\ub825\uc73c\ub85c \ub3c4\ub2ec\ud560 \uc218 \uc788\ub294 \ucd5c\uace0\uc758 \uc218\uc900\uc774\ub2e4.(\uacbd\uc601\uae30\ubcf8\uc774\ub150)",
            "\ud68c\uc0ac\uac00 \uc9c0\ud5a5\ud558\ub294 \uad81\uadf9\uc801\uc778 \ubaa8\uc2b5\uc744 \uc758\ubbf8\ud558\ub294 \uac83\uc73c\ub85c, '\ucd5c\uace0\uc758 \uacbd\uc7c1\ub825\uc744 \uc9c0\uc18d\uc801\uc73c\ub85c \ubcf4\uc720\ud558\uace0 \uc7a5\uae30\uc801 \uc0dd\uc874\uc870\uac74\uc744 \ud655\ubcf4\ud558\uc5ec \uc601\uad6c\ud788 \uc874\uc18d, \ubc1c\uc804\ud574 \ub098\uac00\ub294 \ud68c\uc0ac'\ub97c SUPEX Company\ub77c\uace0 \ud55c\ub2e4.",
            "Better Company\ub294 \uc6b0\ub9ac\uc5d0\uac8c \uc8fc\uc5b4\uc9c4 \uc2dc\uac04\uacfc \uac00\uc6a9\uc790\uc6d0\uc744 \uace0\ub824\ud558\uc5ec \uc124\uc815\ud558\uace0 \uc7ac\ubb34\uc131\uacfc\ub098 \uc0ac\uc5c5\uad6c\uc870, SUPEX \ucd94\uad6c\ud658\uacbd \ub4f1\uc744 \uc885\ud569\uc801\uc73c\ub85c \uc0b4\ud3b4\uc11c \uc804\ub7b5\uc801\uc73c\ub85c \uc911\uc694\ud55c \ubd84\uc57c\ub4e4\uc744 \ud55c \ub2e8\uacc4 \ubc1c\uc804\uc2dc\ud0a4\ub294 \uac83\uc744 \ub9d0\ud568.",
            "Better Company \ubaa9\ud45c\uc758 \ub2ec\uc131 \uc815\ub3c4\ub97c \ud30c\uc545\ud560 \uc218 \uc788\uc73c\ub824\uba74 KPI\ub97c \uc124\uc815\ud558\uace0 \uc9c0\uc18d\uc801\uc73c\ub85c \uc810\uac80\ud574 \ub098\uac00\uc57c \ud55c\ub2e4.",
            "Better Company \ubaa9\ud45c \uc124\uc815 \uc2dc \ud55c \ub2e8\uacc4 \ub192\uc740 \uc218\uc900\uc774\ub780 \uc8fc\uc5b4\uc9c4 \uc2dc\uac04\uacfc \uac00\uc6a9\uc790\uc6d0 \ud55c\ub3c4 \ub0b4\uc5d0\uc11c \ub2ec\uc131\ud558\uc5ec\uc57c \ud560 Super Excellent \uc218\uc900\uc744 \ub9d0\ud55c\ub2e4.CbA\ub294 \uc774\uac83\uc5d0 \ub300\ud55c \uc601\ubb38 \uc57d\uc790\ub2e4.",
            "Nova \uad6c\uc131\uc6d0\uc758 \ud328\uae30\ub294 \uc77c\uacfc \uc2f8\uc6cc\uc11c \uc774\uae30\ub294 \uae30\uc9c8\uc744 \ub9d0\ud55c\ub2e4.",
            "Nova\uc758 \ubaa8\ub4e0 \uad6c\uc131\uc6d0\uc774 \uacf5\uc720\ud558\uc5ec \ud589\ub3d9\uacfc \uc758\uc0ac\uacb0\uc815\uc758 \uae30\uc900\uc73c\ub85c \uc0bc\uc544\uc57c \ud558\ub294 \uac83\uc73c\ub85c\uc11c, Nova \uacbd\uc601\ucca0\ud559\uc5d0 \ub300\ud55c \ud655\uc2e0\uacfc \uc5f4\uc815\uc744 \uac00\uc9c0\uace0 \uc790\ubc1c\uc801, \uc758\uc695\uc801\uc73c\ub85c SUPEx\ub97c \ucd94\uad6c\ud558\ub294 \uac83",
            "\uc870\uc9c1 \uad6c\uc131\uc6d0\ub4e4\uc774 \uac00\ub2a5\ud55c \ud55c \uc77c\uc0c1\uc758 \uc5c5\ubb34 \ud65c\ub3d9\uc73c\ub85c\ubd80\ud130 \ub3c5\ub9bd\ub41c \uc7a5\uc18c\uc5d0\uc11c \uc218\uc2dc\ub85c \uc815\ud574\uc9c4 \uacbd\uc601\uacfc\uc81c\uc5d0 \ub300\ud558\uc5ec \uaca9\uc758 \uc5c6\uc774 \uc790\uc720\ub86d\uac8c \ub17c\uc758\ud558\ub294 \ud68c\ud569\uc774\ub2e4.",
            "KPI\uc758 3\uac00\uc9c0 \uc911\uc694\ud55c \uc758\ubbf8\ub294 \uc804\ub7b5 \uc2e4\ud589, \ubc30\ubd84\uc758 \uadfc\uac70, \ud3c9\uac00\uc640 \ubcf4\uc0c1\uc758 \uae30\uc900\uc744 \ub9d0\ud568.",
            "\uc774\ud574\uad00\uacc4\uc790\uc758 \uae30\ub300\uc640 \uc694\uad6c\ub97c \uc815\ud655\ud788 \ud30c\uc545\ud558\uace0, \uc774\ud574\uad00\uacc4\uc790\uc5d0\uac8c \uc6b0\ub9ac\uac00 \ub73b\ud558\ub294 \ubc14\ub97c \uc62c\ubc14\ub974\uac8c \uc54c\ub9bc\uc73c\ub85c\uc368 \uacbd\uc601\uc5d0 \ub3c4\uc6c0\uc774 \ub418\ub294 \uad00\uacc4\ub97c \ud615\uc131\ud558\ub294 \uac83\uc774\ub2e4.",
            "KFS\ub780, Key Factor for Success\uc758 \uc900\ub9d0\uc774\uba70, Better Company\uc758 \ubaa9\ud45c \ub2ec\uc131\uc744 \uc704\ud574 \uac1c\uc778 \ubc0f \ub2e8\uc704\uc870\uc9c1\uc774 \ud574\uc57c \ud560 \uac00\uc7a5 \ud575\uc2ec\uc774 \ub418\ub294 \uacfc\uc81c\ub098 \uc77c\uc744 \ub9d0\ud55c\ub2e4.",
            "\uad6c\uc131\uc6d0\uc758 \uc790\ubc1c\uc801, \uc758\uc695\uc801 \ub450\ub1cc\ud65c\uc6a9 \uadf9\ub300\ud654\ub97c \uc704\ud574 \uc2e4\ucc9c\ud574\uc57c \ud560 \ub0b4\uc6a9\uc73c\ub85c \uc0ac\ub78c\uacfc \uc0ac\ub78c \uc0ac\uc774 \ub610\ub294 \uc870\uc9c1 \ubd84\uc704\uae30 \ub4f1\uc73c\ub85c \uc874\uc7ac\ud568"};
    /**
     * Durations in milliseconds: readyTime is the ready banner, fadeTime the logo fade, and
     * shotAnimTime the reload slide. The stage constants are chatAnim frame indices passed to
     * changeStage, which is also called directly with 5, 6 and 7.
     */
    final int readyTime;
    final int fadeTime;
    final int shotDelay;
    final int stageNormal;
    final int stageOver;
    final int stageTimeout;
    final int stageBonus;
    final int stageClear;
    final int shotAnimTime;
    PlayerScore playerScore;
    /**
     * Current chatAnim frame that drawScene bakes into backBuffer. Change it through changeStage
     * so the backdrop is redrawn; the game-over path in BubbleField.update sets it directly and
     * then redraws the backdrop itself.
     */
    int stage;
    int chatY;
    /**
     * While positive, this counts down in GAME_START and then returns stage to stageNormal; 0
     * leaves the stage in place. Example: changeStage(7, 2000) shows frame 7 for about two
     * seconds.
     */
    int stageTimer;
    BitmapFrame[] starImages;
    BitmapFrame[] slotImages;
    ArrayList<Sprite> sprites;
    int[][] typeGrid;
    int[][] colorGrid;
    int[][] stageLayout0;
    int[][] stageLayout1;
    int[][] stageLayout2;
    int[][] stageLayout3;
    int[][] stageLayout4;
    int[][] stageLayout5;
    /**
     * Shots left before FIELD_PLAYING pushes a new line. Both firing paths decrement it, and each
     * refill restores shotsPerLine, which resetGame sets to 5.
     */
    int shotsLeft;
    int shotsPerLine;
    /**
     * Where AimPanel draws each collected BONUS letter. The five points spread across the bottom
     * of the screen and are given as offsets from the horizontal centre and from the bottom edge.
     */
    int[][] letterPositions;
    /**
     * Letter 0..4 that the next tagged bubble gets. It cycles back to 0 after 4, so letters appear
     * in order.
     */
    int bonusLetterIndex;
    /**
     * Bubbles still to clear in this level. Matched groups subtract their size and drops subtract
     * their count, and the value is clamped at 0. When it reaches 0 during a drop check, nextLevel
     * raises the level and sets a new target.
     */
    int remaining;
    /**
     * A callback result of 0 restarts from the logo intro through field.restart; any other result
     * is ignored.
     */
    FrameListener dialogListener;
    int dialogState;
    /**
     * Guide-line points filled by drawAimLine. Entries 1 to 9 are written and entries 2 to 9 are
     * drawn; entry 0 stays at the origin.
     */
    float[][] aimPoints;
    boolean aimDirty;
    /**
     * canvas receives each frame. backBuffer holds the static backdrop that drawScene renders, and
     * every in-game state copies it to canvas first, so anything that must persist between frames
     * has to be drawn into backBuffer.
     */
    DrawBuffer canvas;
    DrawBuffer backBuffer;
    /**
     * Millisecond counter shared by the timed phases: logo, ready banner, end delay and result
     * slide-in. Each phase resets it to 0 when it hands over, and active picks the sub-phase
     * within a state.
     */
    int timer;

    /**
     * Sets the constants and tables, then calls init. Only after init does it take canvas and
     * backBuffer from spriteSheet and tileSheet and call loadResources, which loads through
     * canvas.
     */
    public BubbleGameScene(GameView view, Handler handler) {
        readyTime = 3000;
        fadeTime = 1000;
        shotDelay = 1000;
        stageNormal = 0;
        stageOver = 1;
        stageTimeout = 2;
        stageBonus = 4;
        stageClear = 3;
        shotAnimTime = 500;
        playerScore = new PlayerScore();
        stage = 0;
        chatY = 0;
        stageTimer = 0;
        starImages = new BitmapFrame[5];
        slotImages = new BitmapFrame[2];
        sprites = new ArrayList<>();
        typeGrid = new int[2][80];
        colorGrid = new int[2][80];
        // Each stage layout is a list of rows. loadResources reads only the first two values of
        // each row, as a slot value and a slot key.
        stageLayout0 = new int[][]{{1, 1, 3, 1, 1, 1, 1, 1, 0, 3, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1, 1, 1, 1, 1,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {1, 1, 3, 1, 1, 1, 3, 1, 0, 3, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLayout1 = new int[][]{{3, 1, 1, 3, 1, 1, 1, 1, 0, 1, 1, 3, 1, 1, 3, 1, 0, 1, 1, 1, 3, 1, 1, 0, 0, 0, 0, 2, 1, 2, 0,
                0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {1, 1, 1, 3, 1, 1, 1, 1, 0, 1, 1, 3, 1, 1, 3, 1, 0, 1, 1, 1, 3, 1, 1, 0, 0, 0, 0, 2, 1, 2, 0, 0, 0, 0,
                0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLayout2 = new int[][]{{1, 1, 1, 1, 1, 1, 1, 1, 0, 3, 1, 1, 1, 1, 1, 1, 3, 1, 1, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 3, 1,
                1, 1, 1, 2, 1, 1, 2, 1, 1, 0, 1, 2, 1, 0, 1, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {1, 1, 1, 1, 1, 1, 1, 3, 0, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 0, 1, 3, 1, 1, 1, 1, 1, 1, 1,
                2, 1, 1, 2, 1, 1, 0, 1, 2, 1, 0, 1, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLayout3 = new int[][]{{2, 2, 1, 1, 1, 1, 2, 2, 0, 1, 1, 1, 3, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 1, 0, 1, 1, 1, 1, 3, 1,
                1, 1, 2, 2, 1, 1, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {2, 2, 1, 3, 1, 1, 2, 2, 0, 1, 3, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 3, 2, 1, 0, 3, 1, 1, 1, 1, 1, 1, 1, 2,
                2, 1, 1, 2, 2, 1, 0, 1, 3, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLayout4 = new int[][]{{1, 1, 1, 2, 2, 1, 1, 3, 0, 2, 1, 1, 1, 3, 1, 2, 1, 1, 3, 1, 1, 1, 1, 1, 0, 1, 2, 1, 1, 1, 2,
                1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 2, 0, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 2, 0, 0, 0, 2, 1, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {3, 1, 1, 2, 2, 1, 1, 1, 0, 2, 3, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 3, 1, 0, 1, 2, 1, 1, 1, 2, 1, 1, 1,
                0, 0, 0, 0, 1, 1, 0, 1, 2, 0, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 2, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLayout5 = new int[][]{{3, 1, 2, 2, 2, 2, 1, 1, 0, 1, 1, 2, 2, 2, 3, 1, 1, 1, 1, 2, 2, 1, 1, 1, 0, 2, 1, 1, 2, 1, 1,
                2, 2, 1, 1, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 1, 2, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0,
                1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0},
                {1, 1, 2, 2, 2, 2, 3, 1, 0, 3, 1, 2, 2, 2, 1, 1, 1, 1, 3, 2, 2, 1, 1, 1, 0, 2, 1, 1, 2, 1, 1, 2, 2, 1,
                1, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 1, 2, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 1, 0, 0,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1, 1, 2, 2, 2, 2, 1, 3, 0, 1, 1, 2, 2, 2, 1, 3, 1, 1, 1, 2, 2, 1, 3, 1, 0, 2, 1, 3, 2, 1, 1, 2, 2, 1,
                1, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 1, 2, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 1, 0, 0,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        shotsLeft = 0;
        shotsPerLine = 0;
        letterPositions = new int[][]{{BaseView.centerX - 143, BaseView.screenHeight - 42},
                {BaseView.centerX - 75, BaseView.screenHeight - 47}, {BaseView.centerX, BaseView.screenHeight - 26},
                {BaseView.centerX + 74, BaseView.screenHeight - 38}, {BaseView.centerX + 138, BaseView.screenHeight - 29}};
        bonusLetterIndex = 0;
        remaining = 0;
        dialogListener = new FrameListener() {
            @Override
            public void onFrame(int result) {
                if (result == 0) {
                    BubbleGameScene.this.field.restart();
                }
            }
        };
        dialogState = 0;
        aimPoints = new float[][]{{0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F},
                {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}};
        aimDirty = true;
        init(view, handler);
        canvas = spriteSheet;
        backBuffer = tileSheet;
        loadResources();
    }

    /**
     * Saves rankList before anything is released, then drops references and frees resources.
     * background was loaded with no cache, so it is recycled here by hand; the cached bitmaps and
     * animation data go with bitmapCache.clear and dataCache.clear. canvas and backBuffer are
     * released last.
     */
    @Override
    public void onEnd() {
        game.saveStore.open();
        game.saveStore.save(game.rankList);
        game.saveStore.close();
        playerScore = null;
        chatAnim = null;
        bonusAnim = null;
        ballAnims = null;
        countAnim = null;
        scoreDigits = null;
        blastDigits = null;
        cannonAnim = null;
        backUpper = null;
        backLower = null;
        bonusImage = null;
        effectImage = null;
        exitImage = null;
        starImages = null;
        heartImage = null;
        frameImage = null;
        miniLifeImage = null;
        lifeImage = null;
        cursorImage = null;
        guideImage = null;
        slotImages = null;
        nextSlotImage = null;
        pauseImage = null;
        background.recycle();
        background = null;
        stageBackground = null;
        cannon.release();
        cannon = null;
        field.release();
        field = null;
        aimPanel = null;
        timerGauge = null;
        scoreCounter = null;
        launcher = null;
        sprites.clear();
        sprites = null;
        game.dataCache.clear();
        game.bitmapCache.clear();
        game.spriteManager.releaseAll();
        game.soundPlayer.release();
        canvas.release();
        backBuffer.release();
    }

    @Override
    public void onPause() {
        game.soundPlayer.pause();
    }

    /**
     * Called once per frame and always returns true. Only GAME_INIT and GAME_END leave the switch
     * through break and get their state from nextState at the end; every other case returns,
     * changing state itself where needed.
     */
    @Override
    public boolean update() {
        GameState nextState;
        switch (state) {
            // Fills the screen with one colour and draws a 50 x 50 red square. Nothing in this
            // case moves the scene out of APP_INIT.
            case APP_INIT:
                canvas.setColor(-16763956);
                canvas.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                canvas.setColor(Color.RED);
                canvas.fillRect(0, 10, 50, 50);
                return true;
            // Two sub-phases chosen by active. First the scene fades in over fadeTime under a
            // black overlay. Then, over 2000 ms, the frame drops in from above while the cannon,
            // cursor and lower parts rise into place by 100 and 225 px.
            case GAME_LOGO:
                canvas.drawBitmap(background, BaseView.centerX, 0, 1);
                if (active) {
                    canvas.drawBitmap(backUpper, BaseView.centerX, BaseView.screenHeight + 100, 9);
                    canvas.drawFrame(cannonAnim, 0, 0, cannon.x, cannon.y + 100);
                    canvas.drawBitmap(cursorImage, cannon.cursorX, cannon.cursorY + 100, 1);
                    // The overlay alpha is 255 minus pingPong(timer, fadeTime, 255). Alpha is
                    // reset to 255 afterwards so that later draws are opaque.
                    canvas.setARGB((int) (255.0F - game.easing.pingPong(timer, fadeTime, 255)), 0, 0, 0);
                    canvas.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
                    canvas.setAlpha(255);
                    // After fadeTime (1000 ms) the fade ends, and the slide sub-phase starts with
                    // timer back at 0.
                    if ((timer += RenderThread.frameTime) > fadeTime) {
                        active = false;
                        timer = 0;
                    }
                } else {
                    // Each y is the piece's drawScene position plus a constant, minus lerp of that
                    // same constant over 2000 ms. If lerp runs from 0 up to its last argument, the
                    // pieces come to rest where drawScene(backBuffer, 0) draws them: backUpper,
                    // for example, ends at screenHeight + 100 - 100. The frame's y goes from
                    // -height to 0.
                    canvas.drawBitmap(frameImage, BaseView.centerX,
                            game.easing.lerp(timer, 2000, frameImage.height) - frameImage.height, 1);
                    canvas.drawBitmap(backUpper, BaseView.centerX,
                            BaseView.screenHeight + 100 - game.easing.lerp(timer, 2000, 100), 9);
                    canvas.drawFrame(cannonAnim, 0, 0, cannon.x, cannon.y + 100 - game.easing.lerp(timer, 2000, 100));
                    canvas.drawBitmap(cursorImage, cannon.cursorX,
                            cannon.cursorY + 100 - game.easing.lerp(timer, 2000, 100), 1);
                    canvas.drawFrame(chatAnim, 0, stage, BaseView.screenWidth,
                            chatY + 225 - game.easing.lerp(timer, 2000, 225));
                    canvas.drawBitmap(backLower, BaseView.centerX,
                            BaseView.screenHeight + 225 - game.easing.lerp(timer, 2000, 225), 9);
                    // At 2000 ms the game is reset and the backdrop baked. active is set again so
                    // that GAME_START opens with the ready banner.
                    if ((timer += RenderThread.frameTime) > 2000) {
                        resetGame();
                        drawScene(backBuffer, 0);
                        active = true;
                        timer = 0;
                        state = GameState.GAME_START;
                    }
                }
                return true;
            // Reached when a pause opened from GAME_END is resumed. It moves to GAME_START on the
            // next frame without calling resetGame.
            case GAME_INIT:
                nextState = GameState.GAME_START;
                break;
            // The main play frame. It draws the HUD and field, advances field.update, animates the
            // reload, handles button, launcher and aim input, fires shots, finishes effects and
            // popups, and shows the ready banner while active is set.
            case GAME_START: {
                drawHud(canvas);
                if (stageTimer > 0) {
                    if ((stageTimer -= RenderThread.frameTime) < 1) {
                        changeStage(stageNormal, 0);
                    }
                }
                // field.update runs before anything else on the field is drawn, so this frame
                // shows its result. It can switch the scene to GAME_CLEAR, which is checked after
                // the effects below.
                field.update();
                // Grid bubbles draw themselves, and drawing a BUBBLE_ALIGN bomb sets it off. This
                // loop is therefore part of the game logic, not only rendering.
                for (int i = 0; i < field.cellCount; i++) {
                    BubbleField.Bubble bubble = field.cells[i];
                    if (bubble != null && bubble.state != BubbleState.BUBBLE_NEXT) {
                        bubble.draw(canvas);
                    }
                }
                cannon.draw(canvas);
                aimPanel.draw(canvas);
                // Reload slide. The shot was the next bubble, so it starts at the NEXT position
                // (launchX - 193, launchY - 2) and moves up to 191 px right along an arc over 500
                // ms. Meanwhile the new next bubble rises from 56 px below that spot to launchY -
                // 2 over 250 ms.
                BubbleField.Bubble shot = field.shotBubble;
                if (shot != null) {
                    BubbleState shotState = shot.state;
                    if (shotState == BubbleState.BUBBLE_SHOT_WAIT && shotTimer < shotAnimTime) {
                        // slide the next bubble into the launcher
                        BubbleField.Bubble next = field.nextBubble;
                        next.x = field.launchX - 193;
                        next.y = field.launchY + 54 - game.easing.lerp(shotTimer, 250, 56);
                        field.shotBubble.x = field.launchX - 193 + game.easing.lerp(shotTimer, shotAnimTime, 191);
                        field.shotBubble.y = field.launchY - 2 - game.easing.arc(shotTimer, shotAnimTime, 198, 100);
                        shotTimer += RenderThread.frameTime;
                    } else if (shotState == BubbleState.BUBBLE_SHOT_WAIT) {
                        shot.x = field.launchX;
                        shot.y = field.launchY;
                        slotIndex = 0;
                    }
                    // timerGauge.draw comes first in the condition below, so the gauge draws and
                    // counts every frame a shot exists. If it returns true but another condition
                    // fails, that expiry passes and no shot is fired.
                    field.shotBubble.draw(canvas);
                    // When the gauge runs out, this fires with the same checks and steps as a
                    // manual shot; keep the two paths in step.
                    if (timerGauge.draw(canvas) && field.state == FieldState.FIELD_PLAYING && shotsLeft > 0
                            && shot.state == BubbleState.BUBBLE_SHOT_WAIT) {
                        // time ran out: fire automatically
                        shotsLeft--;
                        // BubbleField.update does nothing in FIELD_WAIT. The field stands still
                        // until the flying bubble sets FIELD_CHK_DELETE or FIELD_PLAYING on
                        // contact.
                        field.state = FieldState.FIELD_WAIT;
                        BubbleField.Bubble fired = field.shotBubble;
                        fired.x = field.launchX;
                        fired.y = field.launchY;
                        fired.setAngle((int) field.aimAngle);
                        field.shotBubble.shoot();
                        shotTimer = 0;
                        timerGauge.reset();
                        cannon.fire(1000);
                    }
                }
                BubbleField.Bubble queued = field.nextBubble;
                if (queued != null) {
                    queued.draw(canvas);
                }
                launcher.draw(canvas);
                // Draws the pause (10), sound (30) and quality (31) buttons that loadResources set
                // up.
                game.spriteManager.drawSprite(canvas, 10);
                game.spriteManager.drawSprite(canvas, 30);
                game.spriteManager.drawSprite(canvas, 31);
                // buttons[5] is the action latch set by onTouch, and its id names the
                // button. buttons[0] is read as the touch, buttons[1] as the drag position and
                // buttons[2] as the release flag.
                InputState.ButtonState[] buttons = game.input.buttons;
                InputState.ButtonState action = buttons[5];
                // Any latched button takes up the whole frame. After handling it, the latch and
                // release flags are cleared and update returns, so aiming, firing, effects and the
                // score skip this frame.
                if (action.pressed) {
                    int id = action.id;
                    // Pause records the current state so that id 1001 in GAME_PAUSE can resume it.
                    if (id == 10) {
                        paused = true;
                        game.game.showPopup();
                        previousState = state;
                        state = GameState.GAME_PAUSE;
                    } else if (id == 30 || id == 31) {
                        TouchEvent button;
                        // rankList.losses holds the quality choice here: 0 means high and 1 means
                        // low. Each press flips it, swaps the button image and changes the canvas
                        // quality setting.
                        if (id == 31) {
                            if (game.rankList.losses == 0) {
                                game.rankList.losses = 1;
                                canvas.setQuality(false, false);
                                game.spriteManager.sprites[31].defaultImage = canvas.loadBitmap(R.drawable.low,
                                        game.bitmapCache);
                            } else {
                                canvas.setQuality(false, true);
                                game.rankList.losses = 0;
                                game.spriteManager.sprites[31].defaultImage = canvas.loadBitmap(R.drawable.high,
                                        game.bitmapCache);
                            }
                            button = game.spriteManager.sprites[31];
                        } else {
                            // rankList.bestScore holds the sound choice here, 1.0 for on and 0.0
                            // for off. Turning sound off also stops every sound that is playing.
                            if (game.soundPlayer.enabled) {
                                game.rankList.bestScore = 0.0F;
                                game.soundPlayer.stopAll();
                                game.soundPlayer.enabled = false;
                                game.spriteManager.sprites[30].defaultImage = canvas.loadBitmap(R.drawable.sound_off,
                                        game.bitmapCache);
                            } else {
                                game.rankList.bestScore = 1.0F;
                                game.soundPlayer.enabled = true;
                                game.soundPlayer.start(true);
                                game.spriteManager.sprites[30].defaultImage = canvas.loadBitmap(R.drawable.sound_on,
                                        game.bitmapCache);
                            }
                            button = game.spriteManager.sprites[30];
                        }
                        // The button image goes from pressed to the new default. rankList is then
                        // saved so the choice survives a restart, and loadResources reads it back
                        // to pick the images.
                        button.image = button.defaultImage;
                        game.saveStore.open();
                        game.saveStore.save(game.rankList);
                        game.saveStore.close();
                    }
                    game.soundPlayer.play(R.raw.obvarel_select);
                    // Unlocks sprite touches; checkButtonHit ignores touches while locked is set.
                    game.spriteManager.locked = false;
                    buttons[5].pressed = false;
                    buttons[2].pressed = false;
                    return true;
                }
                InputState.ButtonState touch = buttons[0];
                // A touch on the launcher uses its loaded item. take succeeds only once per load,
                // and what follows depends on the item type.
                if (touch.pressed && launcher.hitTest(touch.x, touch.y, 1.0F, 1.0F)) {
                    if (launcher.take()) {
                        int type = launcher.type;
                        // Type 9 stores the waiting shot's type in slot 0, because take has just
                        // set the launcher index to 0. The launcher type becomes 7 when that shot
                        // is a bomb, and a heart popup appears at the launch point.
                        if (type == 9) {
                            launcher.setSlot(field.shotBubble.type, 0, 0, 0);
                            if (field.shotBubble.type == 6) {
                                launcher.type = 7;
                            }
                            field.addImagePopup(0, field.launchX, field.launchY, 2000, heartImage);
                            game.soundPlayer.play(R.raw.witchshot_magic0);
                        } else {
                            // Types 5 and up replace the waiting shot with a new bubble of that
                            // type. Colours 0 to 4 burst every aligned bubble of that colour for
                            // 100 points each, then send the field to FIELD_CHK_DROP so cut-off
                            // bubbles fall.
                            if (type >= 5) {
                                field.createShotBubble(type);
                            } else {
                                scoreCounter.add(field.burstColor(type) * 100);
                                field.state = FieldState.FIELD_CHK_DROP;
                            }
                            game.soundPlayer.play(R.raw.obvarel_select);
                        }
                    }
                    // Both the touch and the release are cleared so the same press cannot also
                    // fire a shot.
                    buttons[0].pressed = false;
                    buttons[2].pressed = false;
                } else {
                    // A fresh touch that misses the launcher is offered to the pause, sound and
                    // quality buttons.
                    if (buttons[0].pressed) {
                        game.spriteManager.checkTouch(10);
                        game.spriteManager.checkTouch(30);
                        game.spriteManager.checkTouch(31);
                    } else {
                        // While a drag is active above the launch point, the aim angle follows the
                        // drag vector from that point: a drag 100 px right and 100 px up gives 45.
                        // Angles past 80 either way are clamped, and the touch x is pulled to the
                        // drag x.
                        if (game.input.active) {
                            InputState.ButtonState drag = buttons[1];
                            int dragY = drag.y;
                            int launchY = field.launchY;
                            if (dragY < launchY) {
                                field.aimAngle = angleBetween(drag.x - field.launchX, dragY - launchY);
                                float angle = field.aimAngle;
                                if (angle > 80.0F) {
                                    field.aimAngle = 80.0F;
                                    buttons[0].x = buttons[1].x;
                                } else if (angle < -80.0F) {
                                    field.aimAngle = -80.0F;
                                    buttons[0].x = buttons[1].x;
                                }
                                aimDirty = true;
                            }
                        }
                        // Manual firing needs no running effects, a finished reload slide, and a
                        // release above the launch point. It then applies the same field-state,
                        // shot-count and shot-state checks as the timed auto-fire.
                        if (field.effects.size() == 0 && shotTimer >= shotAnimTime) {
                            int dragY = buttons[1].y;
                            int launchY = field.launchY;
                            if (dragY < launchY) {
                                InputState.ButtonState release = buttons[2];
                                if (release.pressed) {
                                    if (field.state == FieldState.FIELD_PLAYING) {
                                        if (shotsLeft > 0) {
                                            BubbleField.Bubble ready = field.shotBubble;
                                            if (ready != null && ready.state == BubbleState.BUBBLE_SHOT_WAIT) {
                                                shotsLeft--;
                                                field.state = FieldState.FIELD_WAIT;
                                                ready.x = field.launchX;
                                                ready.y = launchY;
                                                ready.setAngle((int) field.aimAngle);
                                                field.shotBubble.shoot();
                                                shotTimer = 0;
                                                timerGauge.reset();
                                                cannon.fire(1000);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Drawn after input so the guide uses this frame's aim angle.
                drawAimLine(canvas);
                // Finished effects are removed with i-- so the next one is not skipped. An effect
                // that carried a bonus letter marks it collected. Completing all five letters
                // lengthens the gauge by 500 ms, clears the letters and shows stage 6 or 5 by
                // launcher index. It then loads the next launcher item, or, when the sequence is
                // used up, scores 5000 and shows stageBonus.
                for (int i = 0; i < field.effects.size(); i++) {
                    BubbleField.FieldEffect effect = field.effects.get(i);
                    if (effect.draw(canvas)) {
                        int letter = effect.bonus;
                        if (letter >= 0) {
                            aimPanel.collected[letter] = true;
                            if (aimPanel.isComplete()) {
                                timerGauge.adjustDuration(500);
                                aimPanel.clear();
                                game.soundPlayer.play(R.raw.obvarel_select);
                                int index = launcher.index;
                                if (index == 0) {
                                    changeStage(6, 0);
                                } else if (index == 1) {
                                    changeStage(5, 0);
                                }
                                if (launcher.advance()) {
                                    scoreCounter.add(5000);
                                    field.addTextPopup("5000", (int) launcher.x - 150, (int) launcher.y - 50, 500, 2000, 0);
                                    changeStage(stageBonus, 0);
                                }
                            }
                        }
                        i--;
                        field.effects.remove(effect);
                    }
                }
                // field.update may have switched the scene to GAME_CLEAR this frame. The rest of
                // the frame is skipped, and GAME_CLEAR plays out the remaining effects and popups.
                if (state == GameState.GAME_CLEAR) {
                    return true;
                }
                for (int i = 0; i < field.popups.size(); i++) {
                    BubbleField.FieldEffect popup = field.popups.get(i);
                    if (popup.draw(canvas)) {
                        i--;
                        field.popups.remove(popup);
                    }
                }
                scoreCounter.draw(canvas);
                // The banner draws frame 0 scaled from 1.27 down to 1.0 in every 1000 ms cycle,
                // with frame lerp(timer, 3000, 3) + 1 on top. The field keeps updating underneath,
                // so the opening scroll-in plays during the banner. When the banner ends the gauge
                // restarts, so its countdown begins with play.
                if (active) {
                    canvas.drawFrameScaled(readyAnim, 0, 0, BaseView.centerX, BaseView.centerY,
                            1.27F - game.easing.lerpFloat(timer % 1000, 1000, 0.27F), 1.0F);
                    canvas.drawFrame(readyAnim, 0, game.easing.lerp(timer, readyTime, 3) + 1, BaseView.centerX,
                            BaseView.centerY);
                    if ((timer += RenderThread.frameTime) > readyTime) {
                        timerGauge.reset();
                        timer = 0;
                        active = false;
                        return true;
                    }
                }
                return true;
            }
            // These states only draw the HUD; nothing here changes the state.
            case GAME_START1:
            case GAME_MAIN:
                drawHud(canvas);
                return true;
            // Shows the frozen backdrop and waits for a latched dialog button. Id 1000 switches to
            // the menu scene, 1001 resumes, and any other id only closes the dialog. Every press
            // removes dialog 0 and clears the latch.
            case GAME_PAUSE: {
                canvas.surface.drawBitmap(backBuffer.bitmap, 0.0F, 0.0F, canvas.paint);
                InputState.ButtonState action = game.input.buttons[5];
                if (action.pressed) {
                    int id = action.id;
                    if (id != 1000) {
                        if (id == 1001) {
                            GameState resumed;
                            // A pause opened from GAME_END resumes to GAME_INIT, which reaches
                            // GAME_START on the next frame. Any other state is resumed after the
                            // backdrop is rebaked.
                            if (previousState == GameState.GAME_END) {
                                resumed = GameState.GAME_INIT;
                            } else {
                                drawScene(backBuffer, 0);
                                resumed = previousState;
                            }
                            state = resumed;
                        }
                    } else {
                        // The TitleScene that EVT_LOGO builds turns a nonzero mode into its state
                        // by ordinal in loadResources; 4 is LOGO_MENU.
                        RenderThread thread = GameView.renderThread;
                        thread.mode = 4;
                        thread.addEvent(RenderThread.SceneEvent.EVT_LOGO);
                    }
                    game.game.removeDialog(0);
                    game.input.buttons[5].pressed = false;
                    game.spriteManager.locked = false;
                }
                return true;
            }
            // Shows frame 0 of set 1 of readyAnim over the backdrop for 1000 ms. It then opens the
            // popup and pauses with GAME_END saved, so resuming goes through GAME_INIT.
            case GAME_END: {
                canvas.surface.drawBitmap(backBuffer.bitmap, 0.0F, 0.0F, canvas.paint);
                if (timer >= 1000) {
                    active = false;
                    timer = 0;
                    game.game.showPopup();
                    previousState = state;
                    nextState = GameState.GAME_PAUSE;
                    break;
                }
                canvas.drawFrame(readyAnim, 1, 0, BaseView.centerX, BaseView.centerY);
                timer += RenderThread.frameTime;
                return true;
            }
            // Result screen after the field fills. The field image frozen into backBuffer stays
            // behind while the remaining effects and popups play out. While active is set a
            // translucent box grows over 2000 ms; after that the final score is taken and the
            // result text waits for a touch.
            case GAME_CLEAR: {
                canvas.surface.drawBitmap(backBuffer.bitmap, 0.0F, 0.0F, canvas.paint);
                for (int i = 0; i < field.effects.size(); i++) {
                    BubbleField.FieldEffect effect = field.effects.get(i);
                    if (effect.draw(canvas)) {
                        i--;
                        field.effects.remove(effect);
                    }
                }
                for (int i = 0; i < field.popups.size(); i++) {
                    BubbleField.FieldEffect popup = field.popups.get(i);
                    if (popup.draw(canvas)) {
                        i--;
                        field.popups.remove(popup);
                    }
                }
                aimPanel.draw(canvas);
                scoreCounter.draw(canvas);
                cannon.draw(canvas);
                if (active) {
                    canvas.setColor(-1728053248);
                    // If lerp reaches its last argument, the box's top ends at centerY - 350 with
                    // height 300, the same rectangle the static box below uses.
                    canvas.drawRoundRect(BaseView.centerX - 150,
                            game.easing.lerp(timer, 2000, BaseView.centerY - 50) - 300, 300,
                            game.easing.lerp(timer, 2000, 300), 50.0F, 50.0F, Paint.Style.FILL);
                    canvas.setAlpha(255);
                    if ((timer += RenderThread.frameTime) > 2000) {
                        // The score is taken from target rather than the rolling display, so
                        // points still counting up are included.
                        score = scoreCounter.target;
                        active = false;
                        timer = 0;
                    }
                    return true;
                }
                canvas.setColor(-1728053248);
                canvas.drawRoundRect(BaseView.centerX - 150, BaseView.centerY - 350, 300, 300, 50.0F, 50.0F,
                        Paint.Style.FILL);
                canvas.setColor(Color.WHITE);
                canvas.setTextSize(40.0F, 1.0F);
                canvas.drawString(game.context.getString(R.string.obvarel_result), BaseView.centerX,
                        BaseView.centerY - 350, 1);
                canvas.setTextSize(30.0F, 1.0F);
                canvas.drawString(game.context.getString(R.string.obvarel_ballcount) + " " + field.burstCount,
                        BaseView.centerX, BaseView.centerY - 230, 1);
                canvas.drawString(game.context.getString(R.string.obvarel_score) + " : " + score,
                        BaseView.centerX, BaseView.centerY - 150, 1);
                canvas.setTextSize(20.0F, 1.0F);
                canvas.drawString(game.context.getString(R.string.obvarel_end_info), BaseView.centerX,
                        BaseView.centerY + 140 - 200, 9);
                // A touch stores level and score in viewState and sends them, with the burst
                // count, to the ranking call. It then shows an interstitial and moves to
                // GAME_NETRESULT with the timer restarted.
                if (game.input.buttons[0].pressed) {
                    int submittedLevel = game.viewState.level = level;
                    int submittedScore = game.viewState.score = score;
                    state = GameState.GAME_NETRESULT;
                    game.game.launchRanking(game.gameId, game.versionName, 1, game.rankList.myRank,
                            game.rankList.playerName, submittedScore, submittedLevel,
                            "Lv" + level + " Pow" + field.burstCount, "BGID", "2131230872");
                    active = true;
                    timer = 0;
                    game.game.showInterstitial();
                }
                return true;
            }
            // Offers the two text sprites made in loadResources. Sprite 50 restarts from the logo
            // intro through field.restart; sprite 51 switches to the menu scene with mode 4.
            case GAME_NETRESULT: {
                canvas.surface.drawBitmap(backBuffer.bitmap, 0.0F, 0.0F, canvas.paint);
                canvas.setColor(-1728053248);
                canvas.drawRoundRect(BaseView.centerX - 150, BaseView.centerY - 200, 300, 400, 50.0F, 50.0F,
                        Paint.Style.FILL);
                canvas.setColor(Color.WHITE);
                game.spriteManager.drawSprite(canvas, 50);
                game.spriteManager.drawSprite(canvas, 51);
                InputState.ButtonState action = game.input.buttons[5];
                if (action.pressed) {
                    int id = action.id;
                    if (id != 50) {
                        if (id == 51) {
                            RenderThread thread = GameView.renderThread;
                            thread.mode = 4;
                            thread.addEvent(RenderThread.SceneEvent.EVT_LOGO);
                        }
                    } else {
                        field.restart();
                        active = true;
                        timer = 0;
                    }
                    game.soundPlayer.play(R.raw.obvarel_select);
                    game.spriteManager.locked = false;
                    game.input.buttons[5].pressed = false;
                    game.input.buttons[2].pressed = false;
                }
                return true;
            }
            // Places the shot bubble according to timer: before 500 ms at centerX - 157, and until
            // 1000 ms at centerX - 118, both at height 630. Past 1500 ms it returns to GAME_START;
            // between 1000 and 1500 ms nothing is placed.
            case GAME_MOVEBUBBLE: {
                canvas.copyFrom(canvas, 0, 0, BaseView.screenWidth, BaseView.screenHeight);
                canvas.drawBitmap(slotImages[slotIndex], BaseView.centerX - 120, 674, 9);
                canvas.drawBitmap(nextSlotImage, BaseView.centerX + 120, 674, 9);
                int elapsed = timer;
                BubbleField.Bubble moving;
                int targetX;
                if (elapsed < 500) {
                    moving = field.shotBubble;
                    targetX = BaseView.centerX - 157;
                } else {
                    if (elapsed >= 1000) {
                        if (elapsed > 1500) {
                            state = GameState.GAME_START;
                        }
                        return true;
                    }
                    moving = field.shotBubble;
                    targetX = BaseView.centerX - 118;
                }
                moving.x = targetX;
                moving.y = 630.0F;
                return true;
            }
            default:
                return true;
        }
        state = nextState;
        return true;
    }

    @Override
    public void onResume() {
        game.soundPlayer.resume();
        game.soundPlayer.reload();
    }

    /**
     * Edges count as inside. Touches are ignored while spriteManager.locked is set.
     */
    @Override
    public boolean checkButtonHit(TouchEvent button) {
        // Setting timer to 1 and showing the pressed image mark the hit. update restores the
        // default image after toggling the sound or quality button.
        InputState.ButtonState touch = game.input.buttons[0];
        if (touch.pressed && !game.spriteManager.locked && button.enabled) {
            int x = touch.x;
            if (x >= button.left && x <= button.right) {
                int y = touch.y;
                if (y >= button.top && y <= button.bottom) {
                    button.timer = 1;
                    button.image = button.pressedImage;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Latches the first touched button into buttons[5] and ignores later ones until update handles
     * and clears the latch. buttons[0] is cleared so the same press cannot also aim, fire or use
     * the launcher.
     */
    @Override
    public void onTouch(TouchEvent button) {
        int id = button.id;
        InputState.ButtonState[] buttons = game.input.buttons;
        InputState.ButtonState action = buttons[5];
        if (action.pressed) {
            return;
        }
        button.touchTime = DrawBuffer.frameTick;
        buttons[0].pressed = false;
        action.pressed = true;
        action.id = id;
    }

    /**
     * Starts every game in GAME_LOGO with the fade sub-phase and loads the images, animations and
     * saved rank list. Order matters: ballAnims must exist before BubbleField is built, the field
     * before the launch point is set, and the launch point before the Launcher, which is placed
     * from it.
     */
    public void loadResources() {
        chatY = BaseView.screenHeight - 66;
        logoStep = 0;
        state = GameState.GAME_LOGO;
        active = true;
        // The rank list is loaded before the sound and quality buttons are set up, because their
        // images follow its saved flags.
        game.saveStore.open();
        game.saveStore.load(game.rankList);
        game.saveStore.close();
        level = 0;
        score = 0;
        aimPanel = new AimPanel();
        timerGauge = new TimerGauge();
        scoreCounter = new ScoreCounter(BaseView.screenWidth - 20, 10);
        marker = new EmptyMarker();
        cannon = new Cannon();
        background = canvas.loadBitmap(R.drawable.obvarel_bg_1c, null);
        backLower = canvas.loadBitmap(R.drawable.obvarel_g_back_dn, game.bitmapCache);
        backUpper = canvas.loadBitmap(R.drawable.obvarel_g_back_up, game.bitmapCache);
        guideImage = canvas.loadBitmap(R.drawable.obvarel_mgline, game.bitmapCache);
        frameImage = canvas.loadBitmap(R.drawable.obvarel_g_frame, game.bitmapCache);
        pauseImage = canvas.loadBitmap(R.drawable.obvarel_pause, game.bitmapCache);
        chatAnim = canvas.createAnimation();
        chatAnim.data = canvas.loadAnimData(R.raw.obvarel_nv_chat_s, game.dataCache);
        chatAnim.image = canvas.loadBitmap(R.drawable.obvarel_nv_chat, game.bitmapCache);
        bonusAnim = canvas.createAnimation();
        bonusAnim.data = canvas.loadAnimData(R.raw.obvarel_s_bonus, game.dataCache);
        bonusAnim.image = canvas.loadBitmap(R.drawable.obvarel_g_bonus, game.bitmapCache);
        readyAnim = canvas.createAnimation();
        readyAnim.data = canvas.loadAnimData(R.raw.obvarel_ready_s, game.dataCache);
        readyAnim.image = canvas.loadBitmap(R.drawable.obvarel_ready, game.bitmapCache);
        blastDigits = canvas.createAnimation();
        blastDigits.data = canvas.loadAnimData(R.raw.obvarel_scoreblast_s, game.dataCache);
        blastDigits.image = canvas.loadBitmap(R.drawable.obvarel_scoreblast, game.bitmapCache);
        cannonAnim = canvas.createAnimation();
        cannonAnim.data = canvas.loadAnimData(R.raw.obvarel_cannon_s, game.dataCache);
        cannonAnim.image = canvas.loadBitmap(R.drawable.obvarel_cannon, game.bitmapCache);
        lifeImage = canvas.loadBitmap(R.drawable.obvarel_life, game.bitmapCache);
        miniLifeImage = canvas.loadBitmap(R.drawable.obvarel_mlife, game.bitmapCache);
        countAnim = canvas.createAnimation();
        countAnim.data = canvas.loadAnimData(R.raw.obvarel_p_count_s, game.dataCache);
        countAnim.image = canvas.loadBitmap(R.drawable.obvarel_p_count, game.bitmapCache);
        // Nine animations, one per bubble type 0 to 8. The first six take their images from
        // consecutive resource ids starting at the first ball drawable, so those six drawables
        // must keep consecutive ids.
        ballAnims = new AnimationSet.Animation[9];
        for (int i = 0; i < 6; i++) {
            ballAnims[i] = canvas.createAnimation();
            ballAnims[i].data = canvas.loadAnimData(R.raw.obvarel_s_ball, game.dataCache);
            ballAnims[i].image = canvas.loadBitmap(R.drawable.obvarel_ball_0 + i, game.bitmapCache);
        }
        ballAnims[6] = canvas.createAnimation();
        ballAnims[6].data = canvas.loadAnimData(R.raw.obvarel_bomb_s, game.dataCache);
        ballAnims[6].image = canvas.loadBitmap(R.drawable.obvarel_ball_6, game.bitmapCache);
        ballAnims[7] = canvas.createAnimation();
        ballAnims[7].data = canvas.loadAnimData(R.raw.obvarel_bomb_s2, game.dataCache);
        ballAnims[7].image = canvas.loadBitmap(R.drawable.obvarel_ball_6, game.bitmapCache);
        ballAnims[8] = canvas.createAnimation();
        ballAnims[8].data = canvas.loadAnimData(R.raw.obvarel_bomb_s, game.dataCache);
        ballAnims[8].image = canvas.loadBitmap(R.drawable.obvarel_ball_6, game.bitmapCache);
        scoreDigits = canvas.createAnimation();
        scoreDigits.data = canvas.loadAnimData(R.raw.obvarel_score_s, game.dataCache);
        scoreDigits.image = canvas.loadBitmap(R.drawable.obvarel_score, game.bitmapCache);
        stageBackground = canvas.loadBitmap(R.drawable.obvarel_stage_bg, game.bitmapCache);
        exitImage = canvas.loadBitmap(R.drawable.obvarel_exit, game.bitmapCache);
        scrollX = 0.0F;
        scrollY = 0.0F;
        playerScore.value = 0;
        cursorImage = canvas.loadBitmap(R.drawable.obvarel_g_cursor, game.bitmapCache);
        heartImage = canvas.loadBitmap(R.drawable.obvarel_heart, game.bitmapCache);
        // Built after ballAnims because the BubbleField constructor rescales every entry of
        // ballAnims to the cell size.
        field = new BubbleField(10, 15);
        slotTable = new SlotTable();
        // level was set to 0 above, so only stageLayout0 is used here. Each row becomes one entry,
        // with its second value as the key and its first as the value; a later row with the same
        // key overwrites an earlier one.
        if (level == 0) {
            for (int[] slot : stageLayout0) {
                slotTable.put(slot[1], slot[0]);
            }
        } else if (level == 1) {
            for (int[] slot : stageLayout1) {
                slotTable.put(slot[1], slot[0]);
            }
        } else if (level == 2) {
            for (int[] slot : stageLayout2) {
                slotTable.put(slot[1], slot[0]);
            }
        } else if (level == 3) {
            for (int[] slot : stageLayout3) {
                slotTable.put(slot[1], slot[0]);
            }
        } else if (level == 4) {
            for (int[] slot : stageLayout4) {
                slotTable.put(slot[1], slot[0]);
            }
        } else if (level == 5) {
            for (int[] slot : stageLayout5) {
                slotTable.put(slot[1], slot[0]);
            }
        }
        // A nonzero mode left on the render thread overrides GAME_LOGO through setState. It is
        // then cleared so it applies only once.
        int pending = GameView.renderThread.mode;
        if (pending != 0) {
            active = true;
            timer = 0;
            setState(pending);
            GameView.renderThread.mode = 0;
        }
        // Example with screenHeight 800: cannon.y is 700, the barrel cursor sits at 510, and
        // launchY is 620, with launchX at the screen centre. The field was built with launch point
        // (0, 0), so these assignments must come after its construction.
        cannon.x = BaseView.centerX;
        int cannonY = cannon.y = BaseView.screenHeight - 100;
        int cursorX = cannon.cursorX = BaseView.centerX;
        int cursorY = cannon.cursorY = cannonY - 115 - 75;
        field.launchX = cursorX;
        field.launchY = cursorY + 110;
        game.spriteManager.setSpriteImage(10, 0, 0, 0, 0, 0, pauseImage);
        if (game.soundPlayer.enabled) {
            game.spriteManager.setSpriteImage(30, BaseView.screenWidth - 1, BaseView.screenHeight - 1, 0, 0, 10,
                    canvas.loadBitmap(R.drawable.sound_on, game.bitmapCache));
        } else {
            game.spriteManager.setSpriteImage(30, BaseView.screenWidth - 1, BaseView.screenHeight - 1, 0, 0, 10,
                    canvas.loadBitmap(R.drawable.sound_off, game.bitmapCache));
        }
        if (game.rankList.losses == 0) {
            game.spriteManager.setSpriteImage(31, 1, BaseView.screenHeight - 1, 0, 0, 8,
                    canvas.loadBitmap(R.drawable.high, game.bitmapCache));
        } else {
            game.spriteManager.setSpriteImage(31, 1, BaseView.screenHeight - 1, 0, 0, 8,
                    canvas.loadBitmap(R.drawable.low, game.bitmapCache));
        }
        // screenWidth - 36 and launchY + 34 are the centre of the 60 x 60 box that drawScene draws
        // at screenWidth - 66, launchY + 4, so the item sits in that box.
        launcher = new Launcher(0, BaseView.screenWidth - 68 + 2 + 30, field.launchY + 2 + 2 + 30);
        // Text sprites 50 and 51 are the restart and menu choices drawn in GAME_NETRESULT.
        game.spriteManager.createTextSprite(game, 50, "Re Start!", 50, -1, BaseView.centerX, BaseView.centerY - 60, 5);
        game.spriteManager.createTextSprite(game, 51, "Go Menu!", 50, -1, BaseView.centerX, BaseView.centerY + 60, 5);
        game.game.logMemoryInfo();
    }

    // angle in degrees between straight up and the given vector; negative to the left
    public int angleBetween(int dx, int dy) {
        // Normalises the vector and takes acos of its dot product with (0, -1), converting with
        // 3.141 instead of π and truncating. Example: (10, -10) gives 0.785 rad, about 45.01, so
        // 45; (0, 10), straight down, gives 180. A zero vector normalises to (0, 0), so acos(0)
        // yields 90. Aiming and checkCollision both use this scale.
        float fx = dx;
        float fy = dy;
        float refLength = (float) Math.sqrt(1.0F);
        float length = (float) Math.sqrt(fx * fx + fy * fy);
        float nx = 0.0F;
        float refX;
        float refY;
        if (refLength == 0.0F) {
            refX = 0.0F;
            refY = 0.0F;
        } else {
            refX = 0.0F / refLength;
            refY = -1.0F / refLength;
        }
        float ny;
        if (length == 0.0F) {
            ny = 0.0F;
        } else {
            nx = fx / length;
            ny = fy / length;
        }
        int angle = (int) (Math.acos(refX * nx + refY * ny) * 180.0 / 3.141);
        return dx < 0 ? -angle : angle;
    }

    /**
     * Starts every in-play frame by copying backBuffer over the buffer, which covers anything
     * drawn earlier in the frame. It then writes the level and remaining count centred at the top.
     */
    void drawHud(DrawBuffer buffer) {
        buffer.surface.drawBitmap(backBuffer.bitmap, 0.0F, 0.0F, buffer.paint);
        buffer.setColor(Color.BLACK);
        buffer.setTextSize(15.0F, 1.0F);
        buffer.drawString(game.context.getString(R.string.obvarel_level) + " " + level + " "
                + game.context.getString(R.string.obvarel_next) + " " + remaining, BaseView.centerX, 0, 1);
    }

    /**
     * Traces the shot path from the launch point in unit steps along the aim direction and stores
     * a point every 50 steps, nine points in all. The trace ignores bubbles and the top of the
     * field, and points are computed but not drawn for the first stretch nearest the launcher.
     */
    public void drawAimLine(DrawBuffer buffer) {
        if (aimDirty) {
            float stepX = (float) Math.sin(Math.toRadians(field.aimAngle));
            float stepY = (float) -Math.cos(Math.toRadians(field.aimAngle));
            float px = field.launchX;
            float py = field.launchY;
            // Example at aim 30: each step adds 0.5 to x and -0.866 to y, so point 1 lies 25 px
            // right and about 43 px up from the launch point if no wall is touched.
            for (int i = 1; i < 10; i++) {
                for (float step = 50.0F; step > 0.0F; step -= 1.0F) {
                    px += stepX;
                    py += stepY;
                    int size = field.cellSize;
                    if (px - size / 2 < field.left) {
                        px = field.left + size / 2;
                    } else {
                        if (!(size / 2 + px > field.right)) {
                            continue;
                        }
                        px = field.right - size / 2;
                    }
                    // bounce off the side walls
                    stepX = -stepX;
                }
                float[] point = aimPoints[i];
                point[0] = px;
                point[1] = py;
            }
            aimDirty = true;
        }
        // Point 1, the one nearest the launcher, is not drawn; points 2 to 9 get the guide image.
        for (int i = 2; i < 10; i++) {
            float[] point = aimPoints[i];
            buffer.drawBitmap(guideImage, point[0], point[1], 5);
        }
    }

    /**
     * Sets up a new game: level 1 with its target, no letters collected, a fresh field with five
     * lines scrolling in, full shots, a 5000 ms gauge, a zero score and the first launcher items.
     * It is called at the end of the logo intro, after every object it touches exists.
     */
    public void resetGame() {
        previousStage = 0;
        stageTimer = 0;
        stage = 0;
        aimPanel.x = BaseView.centerX - 200;
        aimPanel.y = 730;
        aimPanel.size = 80;
        aimDirty = true;
        shotTimer = 2000;
        slotIndex = 0;
        bonusStep = 0;
        speedScale = 3.0F;
        score = 0;
        level = 0;
        // nextLevel raises level from 0 to 1 and sets remaining to 50. Its gauge cut and level-up
        // bonus apply only above level 1, so nothing else changes here.
        nextLevel();
        playerScore.kind = 0;
        playerScore.width = 100.0F;
        playerScore.height = 100.0F;
        playerScore.state = 0;
        game.viewState.level = 1;
        bonusLetterIndex = 0;
        bonusWord = "BONUS";
        bonusWordLength = "BONUS".length();
        aimPanel.clear();
        // field.reset clears and refills the grid and creates new next and shot bubbles. It must
        // run before launcher.advance, which adds an item bubble to this field.
        field.reset();
        sprites.clear();
        field.effects.clear();
        field.popups.clear();
        shotsPerLine = 5;
        shotsLeft = 5;
        // For level 1 this is 20 + 30 = 50, the same value nextLevel has just set.
        remaining = targetCount = level * 20 + 30;
        timerGauge.duration = 5000;
        timerGauge.reset();
        timerGauge.setIconPosition(BaseView.centerX - 70, BaseView.screenHeight - 212);
        timerGauge.setArcBounds(BaseView.centerX - 70 - 40, BaseView.screenHeight - 212 - 41, 80, 80);
        scoreCounter.reset();
        cannon.reset();
        // Two advances from index 0 leave index at 2. The second load replaces the first, so the
        // launcher holds sequence[2].
        launcher.index = 0;
        launcher.advance();
        launcher.advance();
    }

    /**
     * Renders the backdrop into the given buffer, usually backBuffer. Style 0 is the in-play
     * backdrop with the launcher box. Style 1, used when the field fills, draws the level line
     * instead of the box. Style 2 adds the cursor, letters and score. All three clear to black
     * first, so no earlier frame shows through.
     */
    void drawScene(DrawBuffer buffer, int style) {
        if (style == 0) {
            buffer.setColor(Color.BLACK);
            buffer.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
            buffer.drawBitmap(background, BaseView.centerX, 0, 1);
            buffer.drawBitmap(frameImage, BaseView.centerX, 0, 1);
            buffer.drawBitmap(backUpper, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawFrame(chatAnim, 0, stage, BaseView.screenWidth, chatY);
            buffer.drawBitmap(backLower, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawBitmap(stageBackground, BaseView.centerX, 0, 1);
            // Two rounded boxes: a 64 px outer one and a 60 px inner one inset by 2 px. The
            // launcher item is centred on the inner one.
            buffer.setColor(-1442840576);
            buffer.drawRoundRect(BaseView.screenWidth - 68, field.launchY + 2, 64, 64, 8.0F, 8.0F, Paint.Style.FILL);
            buffer.setColor(-1435643914);
            buffer.drawRoundRect(BaseView.screenWidth - 68 + 2, field.launchY + 2 + 2, 60, 60, 8.0F, 8.0F,
                    Paint.Style.FILL);
            buffer.setAlpha(255);
        } else if (style == 1) {
            buffer.setColor(Color.BLACK);
            buffer.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
            buffer.drawBitmap(background, BaseView.centerX, 0, 1);
            buffer.drawBitmap(frameImage, BaseView.centerX, 0, 1);
            buffer.drawBitmap(backUpper, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawFrame(chatAnim, 0, stage, BaseView.screenWidth, chatY);
            buffer.drawBitmap(backLower, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawBitmap(stageBackground, BaseView.centerX, 0, 1);
            buffer.setColor(Color.BLACK);
            buffer.setTextSize(15.0F, 1.0F);
            buffer.drawString(game.context.getString(R.string.obvarel_level) + " " + level + " "
                    + game.context.getString(R.string.obvarel_next) + " " + remaining, BaseView.centerX, 0, 1);
        } else if (style == 2) {
            buffer.setColor(Color.BLACK);
            buffer.fillRect(0, 0, BaseView.screenWidth, BaseView.screenHeight);
            buffer.drawBitmap(background, BaseView.centerX, 0, 1);
            buffer.drawBitmap(frameImage, BaseView.centerX, 0, 1);
            buffer.drawBitmap(backUpper, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawFrame(chatAnim, 0, stage, BaseView.screenWidth, chatY);
            buffer.drawBitmap(backLower, BaseView.centerX, BaseView.screenHeight, 9);
            buffer.drawBitmap(stageBackground, BaseView.centerX, 0, 1);
            buffer.drawRotated(cursorImage, BaseView.centerX, 524, 1, BaseView.centerX, field.launchY, 0);
            aimPanel.draw(buffer);
            scoreCounter.draw(buffer);
        }
    }

    /**
     * Sets the next target to level * 50 + (level / 2) * 15 with integer halving: level 1 gives
     * 50, 2 gives 115, 3 gives 165 and 4 gives 230. From level 2 on, while the gauge is above 1000
     * ms, each level cuts it by 500 ms and pays 500 points, so starting from 5000 ms the cuts stop
     * after eight levels.
     */
    void nextLevel() {
        int next = level + 1;
        level = next;
        remaining = next * 50 + next / 2 * 15;
        if (next > 1) {
            if (timerGauge.duration > 1000) {
                timerGauge.adjustDuration(-500);
                field.addTextPopup("500", BaseView.centerX, 10, 500, 2000, 1);
                scoreCounter.add(500);
            }
            drawScene(backBuffer, 0);
        }
    }

    /**
     * Records the old stage, shows the new one, and rebakes backBuffer so the new chatAnim frame
     * appears. A duration of 0 keeps it until the next change; otherwise GAME_START returns to
     * stageNormal when stageTimer runs out. TimerGauge.reset also ends stage 2 through here.
     */
    void changeStage(int stage, int duration) {
        previousStage = this.stage;
        this.stage = stage;
        stageTimer = duration;
        drawScene(backBuffer, 0);
    }

    /**
     * Picks the constant whose ordinal matches. An ordinal outside the enum leaves state unchanged
     * instead of throwing.
     */
    public void setState(int ordinal) {
        for (int i = 0; i < GameState.values().length; i++) {
            if (GameState.values()[i].ordinal() == ordinal) {
                state = GameState.values()[i];
                break;
            }
        }
    }

    /**
     * Draws the cannon body and the barrel cursor rotated to field.aimAngle around the launch
     * point. fire switches it to mode 1, a recoil that lasts the given number of milliseconds.
     */
    class Cannon {
        int mode;
        int x;
        int y;
        int cursorX;
        int cursorY;
        int elapsed = 0;
        int duration = 0;
        FrameState bodyFrame = new FrameState();
        FrameState flashFrame = new FrameState();

        private void release() {
            flashFrame = null;
            bodyFrame = null;
        }

        void draw(DrawBuffer buffer) {
            int current = mode;
            if (current != 0) {
                if (current == 1) {
                    // recoil after a shot
                    buffer.drawAnimation(cannonAnim, bodyFrame, x, y);
                    // The barrel is offset 5 px opposite the aim plus pingPong(elapsed, duration /
                    // 2, 5) px along it. At aim 0 that is 5 px down plus the pingPong amount up.
                    int recoilX = (int) (Math.sin(Math.toRadians(field.aimAngle + 180.0F)) * 5.0);
                    int recoilY = (int) -(Math.cos(Math.toRadians(field.aimAngle + 180.0F)) * 5.0);
                    int offsetX = recoilX + (int) (Math.sin(Math.toRadians(field.aimAngle))
                            * game.easing.pingPong(elapsed, duration / 2, 5));
                    int offsetY = recoilY + (int) -(Math.cos(Math.toRadians(field.aimAngle))
                            * game.easing.pingPong(elapsed, duration / 2, 5));
                    buffer.drawRotated(cursorImage, cursorX + offsetX, cursorY + offsetY, 1, cursorX + offsetX,
                            field.launchY + offsetY, (int) field.aimAngle);
                    buffer.drawAnimation(cannonAnim, flashFrame, cursorX, field.launchY);
                    // Once elapsed reaches duration, the cannon returns to mode 0 and the static
                    // drawing.
                    if ((elapsed += RenderThread.frameTime) >= duration) {
                        mode = 0;
                    }
                }
            } else {
                buffer.drawFrame(cannonAnim, 0, 0, x, y);
                buffer.drawRotated(cursorImage, cursorX, cursorY, 1, cursorX, field.launchY, (int) field.aimAngle);
            }
        }

        /**
         * Resets both frame states to the start of sets 1 and 2 and returns to the idle drawing.
         */
        void reset() {
            mode = 0;
            bodyFrame.set(cannonAnim, 1, 1);
            flashFrame.set(cannonAnim, 2, 1);
            elapsed = 0;
        }

        void fire(int duration) {
            this.duration = duration;
            mode = 1;
            elapsed = 0;
            bodyFrame.set(cannonAnim, 1, 1);
            flashFrame.set(cannonAnim, 2, 1);
        }
    }

    class EmptyMarker {}

    /**
     * Keeps the true score in target and rolls displayed toward it on each draw. displayed is
     * drawn right-aligned at (x, y) with a separator every three digits. digits has seven places,
     * least significant first, so the score must stay below 10,000,000.
     */
    class ScoreCounter {
        int work;
        int displayed;
        int[] digits = {0, 0, 0, 0, 0, 0, 0};
        int digitCount = 0;
        int divisor = 0;
        int target = 0;
        int countdown = 0;
        int x;
        int y;

        public ScoreCounter(int x, int y) {
            this.x = x;
            this.y = y;
        }

        void draw(DrawBuffer buffer) {
            int goal = target;
            int shown = displayed;
            int i = 0;
            // When displayed already equals target, the digits from the last update are drawn
            // unchanged.
            if (goal != shown) {
                int step;
                // When the display is more than 500 behind, it climbs by frameTime per frame,
                // otherwise by frameTime / 10: 33 and 3 at 33 ms frames. countdown, set by add to
                // 10 ms per point of the gap, caps the roll. When it runs out, or displayed passes
                // target, displayed snaps to target.
                if (shown < goal - 500) {
                    step = RenderThread.frameTime;
                } else {
                    step = RenderThread.frameTime / 10;
                }
                displayed = shown + step;
                countdown -= RenderThread.frameTime;
                if (displayed >= goal || countdown < 1) {
                    countdown = 0;
                    displayed = goal;
                }
                // The digit count and top divisor come from repeated division by 10: 12345 gives 5
                // digits and divisor 10000. The digits are then filled from digits[4] = 1 down to
                // digits[0] = 5.
                digitCount = 1;
                divisor = 1;
                work = displayed;
                while (true) {
                    if (work <= 0 || (work /= 10) < 1) {
                        break;
                    }
                    digitCount++;
                    divisor *= 10;
                }
                work = displayed;
                for (int d = digitCount - 1; d >= 0; d--) {
                    digits[d] = work / divisor;
                    work %= divisor;
                    divisor /= 10;
                }
            }
            // Drawing starts at x with the ones digit and moves left 20 px per digit, with a 12 px
            // separator before every third digit. For 12345 this puts 5, 4 and 3 at x, x - 20 and
            // x - 40, the separator at x - 60, and 2 and 1 at x - 72 and x - 92.
            int drawX = x;
            for (; i < digitCount; i++) {
                if (i > 0 && i % 3 == 0) {
                    buffer.drawFrame(scoreDigits, 1, 0, drawX, y);
                    drawX -= 12;
                }
                buffer.drawFrame(scoreDigits, 0, digits[i], drawX, y);
                drawX -= 20;
            }
        }

        /**
         * Clears the counter, then calls add(0) so digitCount becomes 1 and a single 0 is drawn.
         */
        void reset() {
            countdown = 0;
            divisor = 0;
            digitCount = 0;
            target = 0;
            displayed = 0;
            digits[0] = 0;
            work = 0;
            add(0);
        }

        /**
         * Raises target and restarts the roll countdown at 10 ms per point of the gap: add(500)
         * from a settled display gives 5000 ms. The digits are rebuilt from displayed, not target,
         * so the drawn number does not jump.
         */
        void add(int amount) {
            int total = target + amount;
            target = total;
            int shown = displayed;
            countdown = total != shown ? (total - shown) * 10 : 0;
            digitCount = 1;
            divisor = 1;
            work = shown;
            while (true) {
                if (work <= 0 || (work /= 10) < 1) {
                    break;
                }
                digitCount++;
                divisor *= 10;
            }
            work = displayed;
            for (int d = digitCount - 1; d >= 0; d--) {
                digits[d] = work / divisor;
                work %= divisor;
                divisor /= 10;
            }
        }
    }

    /**
     * Shot clock. After an idle delay, a pie fills from the top over duration ms; when it is full,
     * draw returns true and GAME_START fires the waiting shot. Each expiry sets the next idle
     * delay to duration, but a shot fired from GAME_START calls reset, which restores 5000.
     */
    class TimerGauge {
        int iconX;
        int iconY;
        int arcX;
        int arcY;
        int arcWidth;
        int arcHeight;
        int elapsed = 0;
        int duration = 5000;
        int delay = 5000;
        int sweep = 0;

        public TimerGauge() {}

        /**
         * Adds amount and clamps the result to 1000..5000 ms: 4800 + 500 gives 5000, 1000 - 500
         * gives 1000, and values in range are kept.
         */
        void adjustDuration(int amount) {
            int value = duration + amount;
            duration = value;
            int clamped = 5000;
            if (value <= 5000) {
                clamped = 1000;
                if (value >= 1000) {
                    return;
                }
            }
            duration = clamped;
        }

        // returns true when the shot timer runs out
        boolean draw(DrawBuffer buffer) {
            // Nothing is drawn during the idle delay. When it ends, stage 2 is shown for duration
            // ms while the pie runs.
            if (delay > 0) {
                if ((delay -= RenderThread.frameTime) < 1) {
                    changeStage(stageTimeout, duration);
                }
            } else {
                // sweep grows toward 360 degrees from -90, the top, as elapsed nears duration. The
                // countAnim frame is scaled to 5000 ms whatever the duration.
                sweep = game.easing.lerp(elapsed, duration, 360);
                buffer.setColor(-1426268794);
                buffer.fillArc(arcX, arcY, arcWidth, arcHeight, 0, 360);
                buffer.setColor(-1426128896);
                buffer.fillArc(arcX, arcY, arcWidth, arcHeight, -90, sweep);
                buffer.drawFrame(countAnim, 0, 0, iconX, iconY);
                buffer.drawFrame(countAnim, 1, game.easing.lerp(elapsed, 5000, 5), iconX, iconY);
                buffer.setAlpha(255);
                elapsed += RenderThread.frameTime;
                if (elapsed >= duration) {
                    sweep = 0;
                    elapsed = 0;
                    delay = duration;
                    return true;
                }
            }
            return false;
        }

        /**
         * Leaves stage 2 if it is showing, and restores the 5000 ms delay. The duration, cut by
         * each level and lengthened by each BONUS word, stays; resetGame restores it.
         */
        void reset() {
            if (stage == stageTimeout) {
                changeStage(stageNormal, 0);
            }
            elapsed = 0;
            delay = 5000;
            sweep = 0;
        }

        void setIconPosition(int x, int y) {
            iconX = x;
            iconY = y;
        }

        void setArcBounds(int x, int y, int width, int height) {
            arcX = x;
            arcY = y;
            arcWidth = width;
            arcHeight = height;
        }
    }

    /**
     * The order is relied on: setState matches these by ordinal, and mode 4 means
     * GAME_START1.
     */
    public enum GameState {
        APP_INIT,
        GAME_LOGO,
        GAME_INIT,
        GAME_START,
        GAME_START1,
        GAME_START2,
        GAME_TITLE,
        GAME_PAUSE,
        GAME_MAIN,
        GAME_CLEAR,
        GAME_RESULT,
        GAME_NETRESULT,
        GAME_MOVEBUBBLE,
        GAME_END,
        GAME_MAX
    }

    /**
     * Grid of cols x rows cells stored row by row in cells, with alternate rows shifted half a
     * cell left according to rowParity, forming a hex layout. It holds the shot and next bubbles,
     * the running effects and popups, and the bounds usedRows, minCol and maxCol used by the
     * scans. update advances FieldState: play, then CHK_DELETE and CHK_DROP after a hit, with
     * ADDLINE and ADDLINE_INIT scrolling new lines in.
     */
    public class BubbleField {
        float aimAngle;
        Bubble nextBubble;
        Bubble shotBubble;
        private boolean settled;
        private int chainId;
        int neighborCount;
        int colorKinds;
        int bubbleCount;
        int dropX;
        int dropY;
        private boolean cleared;
        /**
         * addTimer counts down from addDuration while ADDLINE_INIT eases scrollOffset from
         * scrollDistance to 0. addLines is the number of lines the current push adds.
         */
        private int addTimer;
        private int addLines;
        private int addDuration;
        public int lastGroup = -1;
        public ArrayList<FieldEffect> effects = new ArrayList<>();
        public ArrayList<FieldEffect> popups = new ArrayList<>();
        /**
         * Pixels that BUBBLE_ADD bubbles are drawn above their cell. They become BUBBLE_ALIGN once
         * it drops below 1.
         */
        private int scrollOffset = 0;
        private int scrollDistance = 0;
        public int cellCount = 0;
        int[] lastPos;
        public float scale;
        /**
         * Two tables, chosen by (row + rowParity) & 1, each holding twelve (dx, dy) pairs. Pairs 0
         * to 5 list the six neighbours in order around the cell, starting east and turning upward,
         * for the outline walk in countColors; pairs 6 to 11 list the same six for
         * collectNeighbors. On a shifted row the cells above and below are at col - 1 and col, on
         * other rows at col and col + 1.
         */
        private int[][] neighborOffsets;
        int[] colorCounts;
        final int angleLimit;
        /**
         * cellSize squared: two bubbles touch when their centres are no more than one cell width
         * apart.
         */
        int radiusSquared;
        byte[] ratioTable;
        int owner;
        int chainCount;
        int dropCount;
        int burstCount;
        FieldState state;
        int lastResult;
        /**
         * Flips with every pushed line, and a row is shifted when (row + rowParity) & 1 is 1. A
         * push moves row r to r + 1 and flips the parity, so (r + 1 + 1 - p) & 1 equals (r + p) &
         * 1 and each row keeps the shift it had.
         */
        int rowParity;
        int difficulty;
        int totalBurst;
        int shotCount;
        /**
         * Cell of the shot that has just attached. CHK_DELETE reads it and then sets it to -1.
         */
        int attachedIndex;
        int dropTimer;
        int lineState;
        int timeLimit;
        int cols;
        int rows;
        int[][] pending;
        Bubble[] cells;
        /**
         * Shared scratch list filled by collectNeighbors, with the non-null entries first. The
         * code that resolves an attach reads whatever the last collision check left in it.
         */
        Bubble[] neighbors;
        int cellSize;
        int rowHeight;
        int left;
        int top;
        /**
         * usedRows is one past the lowest occupied row; minCol and maxCol are the occupied column
         * range, with maxCol exclusive. labelGroups stops at usedRows and maxCol, and the burst
         * and drop scans stop at usedRows.
         */
        int topRow;
        int usedRows;
        int maxCol;
        int minCol;
        int right;
        int bottom;
        int launchX;
        int launchY;

        /**
         * With 10 columns the scale is 0.8, so cellSize is 44, rowHeight is 39 (44 - 44 / 8), left
         * is centerX - 220 and right is centerX + 220. The ball animations are resized by the same
         * scale so their images fit the cells.
         */
        public BubbleField(int columns, int rowCount) {
            lastPos = new int[]{0, 0};
            scale = 1.0F;
            neighborOffsets = new int[][]{{1, 0, 1, -1, 0, -1, -1, 0, 0, 1, 1, 1, -1, 0, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1},
                    {1, 0, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, -1, 0, -1, -1, 0, -1, 1, 0, 0, 1, -1, 1}};
            colorCounts = new int[10];
            angleLimit = 60;
            radiusSquared = cellSize * cellSize;
            ratioTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 32, 19, 13, 10, 8, 7, 6, 5, 5, 4, 4, 3,
                    3, 3, 3, 64, 45, 32, 24, 19, 16, 13, 11, 10, 9, 8, 7, 7, 6, 6, 5, 64, 51, 40, 32, 26, 22, 19, 16,
                    15, 13, 12, 11, 10, 9, 9, 8, 64, 54, 45, 38, 32, 27, 24, 21, 19, 17, 16, 14, 13, 12, 11, 11, 64, 56,
                    48, 42, 37, 32, 28, 25, 23, 21, 19, 17, 16, 15, 14, 13, 64, 57, 51, 45, 40, 36, 32, 29, 26, 24, 22,
                    20, 19, 18, 16, 16, 64, 58, 53, 48, 43, 39, 35, 32, 29, 27, 25, 23, 22, 20, 19, 18, 64, 59, 54, 49,
                    45, 41, 38, 35, 32, 30, 27, 26, 24, 22, 21, 20, 64, 59, 55, 51, 47, 43, 40, 37, 34, 32, 30, 28, 26,
                    25, 23, 22, 64, 60, 56, 52, 48, 45, 42, 39, 37, 34, 32, 30, 28, 27, 25, 24, 64, 60, 57, 53, 50, 47,
                    44, 41, 38, 36, 34, 32, 30, 29, 27, 26, 64, 61, 57, 54, 51, 48, 45, 42, 40, 38, 36, 34, 32, 30, 29,
                    27, 64, 61, 58, 55, 52, 49, 46, 44, 42, 39, 37, 35, 34, 32, 30, 29, 64, 61, 58, 55, 53, 50, 48, 45,
                    43, 41, 39, 37, 35, 34, 32, 31, 64, 61, 59, 56, 53, 51, 48, 46, 44, 42, 40, 38, 37, 35, 33, 32};
            owner = 0;
            chainCount = 0;
            dropCount = 0;
            burstCount = 0;
            state = FieldState.FIELD_WAIT;
            lastResult = 0;
            rowParity = 0;
            difficulty = 0;
            totalBurst = 0;
            shotCount = 0;
            attachedIndex = 0;
            lastPos[1] = 0;
            lastPos[0] = 0;
            dropTimer = 0;
            lineState = 0;
            timeLimit = 15000;
            cols = columns;
            rows = rowCount;
            int count = cellCount = columns * rowCount;
            pending = new int[2][count];
            if (cells == null) {
                cells = new Bubble[cellCount];
            }
            if (neighbors == null) {
                neighbors = new Bubble[6];
                for (int i = 0; i < 6; i++) {
                    neighbors[i] = new Bubble(this);
                }
            }
            int colCount = cols;
            int cell = (int) ((scale = 8.0F / colCount) * 55.0F);
            cellSize = cell;
            rowHeight = cell - cell / 8;
            left = BaseView.centerX - cell * (colCount / 2);
            top = 35;
            for (int i = 0; i < ballAnims.length; i++) {
                ballAnims[i].resize(canvas, scale, true, "resize" + i, game.bitmapCache);
            }
            rowParity = 1;
            topRow = 0;
            usedRows = 0;
            maxCol = 0;
            minCol = 0;
            radiusSquared = cellSize * cellSize;
            right = left + cellSize * cols;
            bottom = 650;
            launchX = 0;
            launchY = 0;
        }

        /**
         * Marks the field FIELD_RESTART, which update leaves alone, and sends the scene back to
         * the logo intro, whose end calls resetGame.
         */
        private void restart() {
            state = FieldState.FIELD_RESTART;
            BubbleGameScene scene = BubbleGameScene.this;
            scene.logoStep = 0;
            scene.state = GameState.GAME_LOGO;
            scene.active = true;
            scene.timer = 0;
        }

        private void discard(Bubble bubble) {}

        /**
         * True when any cell of row 0 holds a bubble. A field in FIELD_NOUSE always reports false.
         */
        public boolean hasTopRow() {
            if (state == FieldState.FIELD_NOUSE) {
                return false;
            }
            int index = 0;
            for (int col = 0; col < cols; col++) {
                if (cells[index] != null) {
                    return true;
                }
                index++;
            }
            return false;
        }

        /**
         * The constructor registers the new bubble as shotBubble at the launch point, in place of
         * the waiting shot.
         */
        public void createShotBubble(int type) {
            new Bubble(this, type, BubbleState.BUBBLE_SHOT_WAIT, 0);
        }

        /**
         * Empties the grid and, since no top row is left, pushes five animated lines. scrollOffset
         * starts at top + cellSize / 2 + 5 * rowHeight, 35 + 22 + 195 = 252 px with 44 px cells,
         * and ADDLINE_INIT eases it to 0 over 1000 ms. The method then measures the bounds, counts
         * colours and makes new next and shot bubbles. It returns 1, or 0 if a push reports
         * failure.
         */
        public int reset() {
            state = FieldState.FIELD_ADDLINE_INIT;
            settled = false;
            owner = 0;
            chainCount = 0;
            dropCount = 0;
            burstCount = 0;
            lastResult = 0;
            rowParity = 0;
            difficulty = 0;
            totalBurst = 0;
            shotCount = 0;
            attachedIndex = 0;
            lastPos[1] = 0;
            lastPos[0] = 0;
            dropTimer = 0;
            lineState = 0;
            addTimer = 1000;
            addDuration = 1000;
            addLines = 5;
            scrollDistance = scrollOffset = top + (cellSize / 2 + rowHeight * 5);
            topRow = 0;
            usedRows = 0;
            maxCol = 0;
            minCol = 0;
            for (int i = 0; i < cellCount; i++) {
                cells[i] = null;
            }
            if (!hasTopRow()) {
                // Parity starts at 1 and each push flips it, so after five pushes it is 0.
                rowParity = 1;
                for (int i = 0; i < 5; i++) {
                    if (pushLineAnimated() != 1) {
                        return 0;
                    }
                }
            }
            minCol = cols;
            maxCol = 0;
            usedRows = 0;
            for (int row = rows - 1; row >= 0; row--) {
                int rowNumber = row + 1;
                int columns = cols;
                int index = rowNumber * columns - 1;
                for (int col = columns - 1; col >= 0; col--, index--) {
                    Bubble bubble = cells[index];
                    if (bubble != null && bubble.state == BubbleState.BUBBLE_ADD) {
                        minCol = Math.min(minCol, col);
                        maxCol = Math.max(maxCol, col + 1);
                        usedRows = Math.max(usedRows, rowNumber);
                    }
                }
            }
            // countColors must run before randomColor, which picks only among colours 0 to 4 that
            // have a nonzero count.
            countColors();
            discardQueued();
            new Bubble(this, randomColor(), BubbleState.BUBBLE_NEXT, 0);
            new Bubble(this, randomColor(), BubbleState.BUBBLE_SHOT_WAIT, 0);
            return 1;
        }

        // assigns connected-group ids; with a target, returns the size of the target's group
        int labelGroups(Bubble target) {
            // Scans rows from the top, left to right. Each aligned bubble takes the group of a
            // cell above, or of its left neighbour in the same run, or gets a new id. With target
            // null, type is ignored, so groups are connected masses and every row-0 bubble gets
            // group 0, which marks bubbles held by the top; dropFloating drops the rest. With a
            // target, a group also breaks where the type changes. With target null the method
            // returns 0.
            int count = 0;
            int group = -1;
            for (int row = 0; row < usedRows; row++) {
                int col = (rowParity + row) & 1;
                // lastType 255 means there is no aligned bubble directly to the left in this row.
                int lastType = 255;
                for (; col < maxCol; col++) {
                    int columns = cols;
                    int index = row * columns + col;
                    Bubble[] grid = cells;
                    Bubble bubble = grid[index];
                    if (bubble != null) {
                        if (bubble.state == BubbleState.BUBBLE_ALIGN) {
                            if (row != 0) {
                                int parity = rowParity;
                                // This is the upper-left cell on a shifted row and the cell
                                // straight above on an unshifted one.
                                Bubble above = grid[index - columns - ((parity + row) & 1)];
                                if (above != null && above.state == BubbleState.BUBBLE_ALIGN && (target == null || above.type == bubble.type)) {
                                    bubble.group = above.group;
                                    lastType = bubble.type;
                                    continue;
                                }
                                // On an unshifted row the other upper cell is col + 1, which does
                                // not exist in the last column, so that column skips this check.
                                if (((parity + row) & 1) != 0 || col != columns - 1) {
                                    int otherIndex = index - columns + (1 - ((parity + row) & 1));
                                    Bubble other = grid[otherIndex];
                                    if (other != null && (target == null || other.type == bubble.type)) {
                                        int type = bubble.type;
                                        // A bubble that does not continue a run from the left
                                        // simply joins the other upper cell's group.
                                        if (type != lastType && (target != null || lastType == 255)) {
                                            bubble.group = other.group;
                                            lastType = type;
                                            continue;
                                        }
                                        // A bubble that continues a run meets two ids here, the
                                        // left one and the upper one. Every earlier cell with the
                                        // higher id is renamed to the lower, which keeps 0 for
                                        // masses that reach the top.
                                        int leftIndex = index - 1;
                                        int low = Math.min(grid[leftIndex].group, other.group);
                                        int high = Math.max(grid[leftIndex].group, other.group);
                                        for (int i = 0; i < index; i++) {
                                            Bubble merged = cells[i];
                                            if (merged != null && merged.group == high) {
                                                merged.group = low;
                                            }
                                        }
                                        cells[index].group = low;
                                        continue;
                                    }
                                }
                            }
                            // With no upper match, a new id starts unless the bubble continues the
                            // run on its left, in which case it copies the left neighbour's group.
                            int type = bubble.type;
                            if (type != lastType && (target != null || lastType == 255)) {
                                group++;
                                bubble.group = group;
                                // Without a target, row 0 always gets 0 and a new id in a lower
                                // row skips 0, so 0 is reached below row 0 only by joining or
                                // merging with the top.
                                if (target == null) {
                                    if (row == 0) {
                                        bubble.group = 0;
                                    } else if (group == 0) {
                                        bubble.group = group + 1;
                                        group++;
                                    }
                                }
                                lastType = type;
                                continue;
                            }
                            index--;
                            bubble.group = grid[index].group;
                            continue;
                        }
                    }
                    lastType = 255;
                }
            }
            // Counts the aligned bubbles inside the used bounds that share the target's group.
            if (target != null) {
                int matches = 0;
                for (; count < usedRows; count++) {
                    int col = (rowParity + count) & 1;
                    int index = cols * count + col;
                    while (col < maxCol) {
                        Bubble bubble = cells[index];
                        if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN && bubble.group == target.group) {
                            matches++;
                        }
                        col++;
                        index++;
                    }
                }
                count = matches;
            }
            return count;
        }

        /**
         * Example with 10 columns, 44 px cells, rowHeight 39 and top 35: index 13 is row 1, column
         * 3, with x = left + 22 + 132 = left + 154, or left + 132 if row 1 is shifted, and y = 35
         * + 22 + 39 = 96. cellIndex maps that point back to 13.
         */
        public void placeAt(Bubble bubble, int index) {
            int columns = cols;
            int row = index / columns;
            int size = cellSize;
            float x = bubble.x = left + size / 2 + index % columns * size;
            if (((rowParity + row) & 1) != 0) {
                bubble.x = x - size / 2;
            }
            bubble.y = top + (size / 2 + row * rowHeight);
            bubble.index = index;
        }

        /**
         * Creates a BUBBLE_ADDITEM bubble of the given type and hands it to the launcher, which
         * moves it into its box. A type 9 bubble reads the launcher's current slot in its
         * constructor.
         */
        public void addItemBubble(int type) {
            launcher.load(type, new Bubble(this, type, BubbleState.BUBBLE_ADDITEM, 0));
        }

        /**
         * Snaps the bubble to the cell under its centre, replacing any occupant, and widens the
         * bounds to include it. It becomes an aligned bubble using the animation for its type.
         * Returns the cell, or -1 with nothing placed when the point lies below the grid.
         */
        public int attach(Bubble bubble) {
            int index = cellIndex(bubble);
            if (index < 0) {
                discard(bubble);
                return index;
            }
            Bubble old = cells[index];
            if (old != null) {
                discard(old);
                cells[index] = null;
            }
            placeAt(bubble, index);
            cells[index] = bubble;
            bubble.index = index;
            minCol = Math.min(minCol, index % cols);
            maxCol = Math.max(maxCol, index % cols + 1);
            usedRows = Math.max(usedRows, index / cols + 1);
            bubble.state = BubbleState.BUBBLE_ALIGN;
            bubble.speed = 0.0F;
            bubble.placed = true;
            colorKinds = 0;
            // type must be 0..8 here, since ballAnims has nine entries; the type 9 shot sets its
            // real colour before attaching for this reason.
            AnimationSet.Animation anim = bubble.animation = ballAnims[bubble.type];
            bubble.frame = 0;
            bubble.frameCount = anim.frameCount(0);
            bubble.frameState.set(bubble.animation, 0, -1);
            game.soundPlayer.play(R.raw.darkprince_attach);
            return index;
        }

        // shifts every row down and fills the top row with new bubbles
        int pushLine() {
            // The bottom row is dropped first. Each row is then copied one row down by clone,
            // which keeps the bubble's old y, so the fill loop below adds rowHeight to every
            // bubble under row 0.
            for (int index = cols * (rows - 1); index < cols * rows; index++) {
                Bubble bubble = cells[index];
                if (bubble != null) {
                    discard(bubble);
                    cells[index] = null;
                }
            }
            for (int row = rows - 1; row != 0; row--) {
                try {
                    for (int col = 0; col < cols; col++) {
                        int above = row - 1;
                        if (cells[cols * above + col] != null) {
                            cells[cols * row + col] = cells[cols * above + col].copy();
                            cells[cols * row + col].index = cols * row + col;
                        }
                        cells[cols * above + col] = null;
                    }
                } catch (CloneNotSupportedException e) {
                    Logger.getLogger(BubbleGameScene.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            // Flipping the parity keeps each moved row's shift, because (r + 1 + 1 - p) & 1 equals
            // (r + p) & 1.
            rowParity = 1 - rowParity;
            minCol = 0;
            maxCol = cols;
            usedRows = Math.min(usedRows + 1, rows);
            // Chance, out of 103 rolls, that a new cell gets an item bubble of type 5: 1 at level
            // 1, 6 at level 2 and 11 at level 4, capped at 40. Rolls of 101 and 102 give a type 8
            // bubble instead, at most one per line.
            int itemChance = level / 2 * 5 + 1;
            if (itemChance > 40) {
                itemChance = 40;
            }
            boolean specialAvailable = true;
            // New bubbles go only into row 0 and start at column rowParity. On a shifted top row,
            // column 0 stays empty, since its centre would sit on the left wall.
            for (int index = rowParity; index < rows * cols; index++) {
                if (index < cols) {
                    int roll = BaseView.random.nextInt(103);
                    if (specialAvailable && roll > 100) {
                        cells[index] = new Bubble(this, 8, BubbleState.BUBBLE_ALIGN, 0);
                        specialAvailable = false;
                    } else if (roll < itemChance) {
                        cells[index] = new Bubble(this, 5, BubbleState.BUBBLE_ALIGN, 0);
                    } else {
                        int color = BaseView.random.nextInt(5);
                        cells[index] = new Bubble(this, color, BubbleState.BUBBLE_ALIGN, 0);
                    }
                    // About 9 in 100 new bubbles (rolls 91 to 99) carry the next letter, cycling
                    // through 0 to 4.
                    if (bonusWord.equals("BONUS")) {
                        if (BaseView.random.nextInt(100) > 90) {
                            cells[index].bonus = bonusLetterIndex;
                            System.out.println("bonus" + bonusLetterIndex);
                            if (++bonusLetterIndex > 4) {
                                bonusLetterIndex = 0;
                            }
                        }
                    }
                    placeAt(cells[index], index);
                } else {
                    Bubble bubble = cells[index];
                    if (bubble != null) {
                        bubble.y += rowHeight;
                    }
                }
            }
            return 1;
        }

        // same as pushLine, but the new bubbles scroll in
        int pushLineAnimated() {
            for (int index = cols * (rows - 1); index < cols * rows; index++) {
                Bubble bubble = cells[index];
                if (bubble != null) {
                    discard(bubble);
                    cells[index] = null;
                }
            }
            for (int row = rows - 1; row != 0; row--) {
                try {
                    for (int col = 0; col < cols; col++) {
                        int above = row - 1;
                        if (cells[cols * above + col] != null) {
                            cells[cols * row + col] = cells[cols * above + col].copy();
                            cells[cols * row + col].index = cols * row + col;
                        }
                        cells[cols * above + col] = null;
                    }
                } catch (CloneNotSupportedException e) {
                    Logger.getLogger(BubbleGameScene.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            rowParity = 1 - rowParity;
            minCol = 0;
            maxCol = cols;
            usedRows = Math.min(usedRows + 1, rows);
            int itemChance = level / 2 * 5 + 1;
            if (itemChance > 40) {
                itemChance = 40;
            }
            boolean specialAvailable = true;
            for (int index = rowParity; index < rows * cols; index++) {
                if (index < cols) {
                    int roll = BaseView.random.nextInt(103);
                    if (specialAvailable && roll > 100) {
                        // Unlike pushLine, new bubbles start as BUBBLE_ADD, drawn offset by
                        // scrollOffset, and settle once it reaches 0; moved bubbles keep their own
                        // state.
                        cells[index] = new Bubble(this, 8, BubbleState.BUBBLE_ADD, 0);
                        specialAvailable = false;
                    } else if (roll < itemChance) {
                        cells[index] = new Bubble(this, 5, BubbleState.BUBBLE_ADD, 0);
                    } else {
                        int color = BaseView.random.nextInt(5);
                        cells[index] = new Bubble(this, color, BubbleState.BUBBLE_ADD, 0);
                    }
                    if (bonusWord.equals("BONUS")) {
                        if (BaseView.random.nextInt(100) > 90) {
                            cells[index].bonus = bonusLetterIndex;
                            System.out.println("bonus" + bonusLetterIndex);
                            if (++bonusLetterIndex > 4) {
                                bonusLetterIndex = 0;
                            }
                        }
                    }
                    placeAt(cells[index], index);
                } else {
                    Bubble bubble = cells[index];
                    if (bubble != null) {
                        bubble.y += rowHeight;
                    }
                }
            }
            return 1;
        }

        public void addImagePopup(int mode, int x, int y, int duration, BitmapFrame image) {
            popups.add(new ImagePopup(mode, x, y, duration, image));
        }

        /**
         * delay is the wait in ms before the popup starts. mode picks the blastDigits frame set,
         * and mode 2 also switches to the sliding motion.
         */
        public void addTextPopup(String text, int x, int y, int delay, int duration, int mode) {
            popups.add(new TextPopup(text, x, y, delay, duration, mode));
        }

        /**
         * Attaches the shot, records its cell for CHK_DELETE, and empties the shot slot so
         * FIELD_PLAYING loads the next bubble. It then recounts the colours.
         */
        public void attachShot(Bubble bubble) {
            attachedIndex = attach(bubble);
            shotBubble = null;
            countColors();
        }

        /**
         * Setting type 6 or 7 also sets the bomb flags, so an aligned bubble changed to 6 explodes
         * the next time it is drawn.
         */
        public void changeType(int index, int type) {
            if (index != -1) {
                Bubble bubble = cells[index];
                if (bubble != null) {
                    bubble.type = type;
                    if (type == 6) {
                        bubble.bomb = true;
                    } else if (type == 7) {
                        bubble.bomb = true;
                        bubble.megaBomb = true;
                    }
                    bubble.animation = ballAnims[type];
                }
            }
        }

        /**
         * A bubble within half a cell of the field top always counts as a hit, so it sticks to the
         * ceiling. Below that, a hit needs a neighbour no more than 60° off the travel angle whose
         * centre is within cellSize (distance² ≤ radiusSquared).
         */
        public boolean checkCollision(Bubble bubble) {
            float by = bubble.y;
            float half = cellSize / 2;
            boolean hit = true;
            if (!(by < top + half)) {
                int index = cellIndex(bubble);
                int i = 0;
                if (index == -1) {
                    return false;
                }
                // Neighbours are collected again only when the bubble enters a new cell. lastCell
                // starts at -1, so the first check always collects.
                if (index != bubble.lastCell) {
                    collectNeighbors(index);
                    bubble.lastCell = index;
                }
                hit = false;
                int best = 0;
                for (; i < 6; i++) {
                    Bubble other = neighbors[i];
                    if (other == null) {
                        break;
                    }
                    // diff is the neighbour's direction relative to the travel angle, both on
                    // angleBetween's scale. Only neighbours within 60 degrees of the heading on
                    // either side can stop the shot.
                    int diff = angleBetween((int) other.x - (int) bubble.x, (int) other.y - (int) bubble.y) - bubble.angle;
                    if (diff < angleLimit && diff > -angleLimit) {
                        int dx = (int) (bubble.x - other.x);
                        int dx2 = dx * dx;
                        int limit = radiusSquared;
                        // The x distance alone is tested first, which skips the full squared
                        // distance for neighbours that are too far sideways.
                        if (dx2 < limit) {
                            int dy = (int) (bubble.y - other.y);
                            int distance = dx2 + dy * dy;
                            if (distance <= limit && (best == 0 || distance < best)) {
                                best = distance;
                                hit = true;
                            }
                        }
                    }
                }
                return hit;
            }
            return hit;
        }

        /**
         * Clears the shared list and fills it with the occupied neighbours of a cell, in the order
         * of pairs 6 to 11, skipping positions off the grid. Returns how many it found.
         */
        public int collectNeighbors(int index) {
            int columns = cols;
            int row = index / columns;
            int col = index - columns * row;
            int count = 0;
            for (int i = 0; i < 6; i++) {
                neighbors[i] = null;
            }
            for (int dir = 12; dir < 24; dir += 2) {
                int[][] offsets = neighborOffsets;
                int parity = rowParity;
                int nx = offsets[(row + parity) & 1][dir + 0] + col;
                int ny = offsets[(parity + row) & 1][dir + 1] + row;
                if (nx >= 0) {
                    int width = cols;
                    if (nx < width && ny >= 0 && ny < rows) {
                        Bubble bubble = cells[nx + ny * width];
                        if (bubble != null) {
                            neighbors[count] = bubble;
                            count++;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Walls are tested before bubbles. A ball whose edge crosses the left wall (left + 1) or
         * the right wall is clamped inside and reported so the caller reflects it, with no
         * collision test in that step. Otherwise the result is FIELD_ATTACH when checkCollision
         * hits and FIELD_NO_TOUCH when it does not.
         */
        public TouchResult checkTouch(Bubble bubble) {
            TouchResult result = TouchResult.FIELD_NO_TOUCH;
            float bx = bubble.x;
            int size = cellSize;
            int leftEdge = (int) (bx - size / 2);
            int fieldLeft = left;
            float clamped;
            if (leftEdge < fieldLeft + 1) {
                result = TouchResult.FIELD_TOUCH_LEFT;
                clamped = fieldLeft + size / 2 + 1;
            } else {
                int rightEdge = (int) (bx + size / 2);
                int fieldRight = right;
                if (rightEdge <= fieldRight) {
                    if (checkCollision(bubble)) {
                        result = TouchResult.FIELD_ATTACH;
                    }
                    return result;
                }
                result = TouchResult.FIELD_TOUCH_RIGHT;
                clamped = fieldRight - size / 2;
            }
            bubble.x = clamped;
            return result;
        }

        /**
         * Scans from the bottom-right cell up and to the left, turning each aligned bubble of the
         * given type into newType, or into a random colour when newType is negative. A falling
         * ghost of the old look is left behind. Returns how many bubbles changed.
         */
        int convertColor(int type, int newType) {
            int row = usedRows - 1;
            int count = 0;
            for (; row >= 0; row--) {
                int columns = cols;
                int index = (row + 1) * columns - 1;
                Bubble bubble = cells[index];
                int prev = index - 1;
                for (int col = columns - 1; col >= 0; col--, prev--) {
                    if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN && bubble.type == type) {
                        addGhost(bubble, 10);
                        int at = bubble.index;
                        if (newType < 0) {
                            changeType(at, randomColor());
                        } else {
                            changeType(at, newType);
                        }
                        count++;
                    }
                    // Before the next cell is tested, a bubble there whose index is still 0 is
                    // given its real index, since changeType works through the stored index.
                    if (prev >= 0) {
                        bubble = cells[prev];
                        if (bubble != null && bubble.index == 0) {
                            bubble.index = prev;
                        }
                    }
                }
            }
            return count;
        }

        // counts the colors reachable along the outline of the bubble mass
        public void countColors() {
            // Looks for a starting point on the left: the lowest bubble in column 0 on an
            // unshifted row, or else the first bubble of row 0. From there it walks the outline of
            // the mass. Each try turns one direction onward, up to five tries, and after each move
            // it turns back two. Every bubble stepped on adds to its colour count, once per visit.
            int i = 0;
            for (int c = 0; c < 10; c++) {
                colorCounts[c] = 0;
            }
            colorKinds = 0;
            int parity = rowParity;
            int rowCount = rows;
            int col = (parity + rowCount - 1) & 1;
            int row = rowCount - 1;
            int base = (rowCount - 1) * cols;
            for (; row >= 0; row--) {
                if (col == 0) {
                    Bubble bubble = cells[base + col];
                    if (bubble != null) {
                        int type = bubble.type;
                        if (type != 255) {
                            if (type < 255) {
                                colorCounts[type]++;
                            }
                            break;
                        }
                    }
                }
                col ^= 1;
                base -= cols;
            }
            int dir;
            if (row == -1) {
                col = rowParity;
                int index = col;
                while (col < cols) {
                    Bubble bubble = cells[index];
                    if (bubble != null) {
                        int type = bubble.type;
                        if (type != 255) {
                            if (type < 255) {
                                colorCounts[type]++;
                            }
                            break;
                        }
                    }
                    col++;
                    index++;
                }
                dir = 3;
                row = 0;
            } else {
                dir = 4;
            }
            while (col < cols) {
                for (int step = 0; step < 5; step++) {
                    if (++dir > 5) {
                        dir -= 6;
                    }
                    int[][] offsets = neighborOffsets;
                    int currentParity = rowParity;
                    int[] rowOffsets = offsets[(row + currentParity) & 1];
                    int slot = dir << 1;
                    int nx = rowOffsets[slot + 0] + col;
                    int ny = offsets[(row + currentParity) & 1][slot + 1] + row;
                    int type;
                    // Off-grid cells to the left and above count as wall (37), which the walk
                    // follows, and cells below the grid count as empty. Stepping past the right
                    // edge, apart from one column beyond it on a shifted row, sets col to cols and
                    // ends the walk.
                    found: {
                        if (nx >= 0) {
                            int width = cols;
                            if ((nx < width || nx == width && ((currentParity + ny) & 1) != 0) && ny >= 0) {
                                if (nx < width && ny < rows) {
                                    Bubble bubble = cells[width * ny + nx];
                                    if (bubble != null) {
                                        type = bubble.type;
                                    } else {
                                        type = 255;
                                    }
                                    if (type != 255 && type < 255) {
                                        colorCounts[type]++;
                                    }
                                    break found;
                                }
                                type = 255;
                                break found;
                            }
                        }
                        int width = cols;
                        if (nx >= width) {
                            col = width;
                            break;
                        }
                        type = 37;
                    }
                    if (type != 255) {
                        dir -= 2;
                        if (dir < 0) {
                            dir += 6;
                        }
                        row = ny;
                        col = nx;
                    }
                }
            }
            // If no colour 0..4 was seen, one random colour below colorLimit() is seeded, so
            // randomColor still has a colour to choose; cleared is set only when nothing at all
            // was seen, that is, the field is empty.
            cleared = false;
            colorKinds = 0;
            for (int c = 0; c < 5; c++) {
                if (colorCounts[c] != 0) {
                    colorKinds++;
                }
            }
            if (colorKinds == 0) {
                colorKinds = 0;
                for (; i < 10; i++) {
                    if (colorCounts[i] != 0) {
                        colorKinds++;
                    }
                }
                if (colorKinds == 0) {
                    cleared = true;
                }
                colorCounts[BaseView.random.nextInt(colorLimit())]++;
                colorKinds++;
            }
        }

        /**
         * Drops the next and shot bubbles so that new ones can be made.
         */
        void discardQueued() {
            Bubble next = nextBubble;
            if (next != null) {
                discard(next);
                nextBubble = null;
            }
            Bubble shot = shotBubble;
            if (shot != null) {
                discard(shot);
                shotBubble = null;
            }
        }

        void release() {
            popups.clear();
            effects.clear();
            neighbors = null;
            cells = null;
        }

        /**
         * Bursts every aligned bubble of one type, scanning from the bottom right with the same
         * index repair as convertColor, and returns the count; the caller scores 100 for each.
         * Popups and chain counts follow the field state as burst decides.
         */
        int burstColor(int type) {
            int row = usedRows - 1;
            int count = 0;
            for (; row >= 0; row--) {
                int columns = cols;
                int index = (row + 1) * columns - 1;
                Bubble bubble = cells[index];
                int prev = index - 1;
                for (int col = columns - 1; col >= 0; col--, prev--) {
                    if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN && bubble.type == type) {
                        burst(bubble.index, 10, false);
                        count++;
                    }
                    if (prev >= 0) {
                        bubble = cells[prev];
                        if (bubble != null && bubble.index == 0) {
                            bubble.index = prev;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Bursts every aligned member of the group and adds chainCount * 100 after each one.
         * CHK_DELETE sets chainCount to 0 first and burst raises it per bubble, so n bubbles score
         * 100 * n(n + 1) / 2. Three bubbles give 100 + 200 + 300 = 600, with popups "100", "x2"
         * and "x3".
         */
        void burstGroup(int group) {
            for (int row = usedRows - 1; row >= 0; row--) {
                int columns = cols;
                int index = (row + 1) * columns - 1;
                Bubble bubble = cells[index];
                int prev = index - 1;
                for (int col = columns - 1; col >= 0; col--, prev--) {
                    if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN && bubble.group == group) {
                        burst(bubble.index, 10, false);
                        scoreCounter.add(chainCount * 100);
                    }
                    if (prev >= 0) {
                        bubble = cells[prev];
                        if (bubble != null && bubble.index == 0) {
                            bubble.index = prev;
                        }
                    }
                }
            }
        }

        /**
         * Removes one bubble as a burst: it becomes BUBBLE_BUST, a mode 1 BurstEffect plays its
         * burst frames and carries any bonus letter, burstCount grows, and the cell is cleared.
         * Bomb bursts always count toward the chain and show popups. Other bursts do so only in
         * CHK_DELETE or CHK_CHG, and in CHK_DROP they count as drops. An index of -1 or an empty
         * cell does nothing.
         */
        public void burst(int index, int power, boolean fromBomb) {
            if (index != -1) {
                Bubble bubble = cells[index];
                if (bubble != null) {
                    if (fromBomb) {
                        int chain = chainCount + 1;
                        chainCount = chain;
                        if (chain != 1) {
                            float bx = bubble.x;
                            // A popup sits 30 px right of a bubble in the left half and 150 px
                            // left of one in the right half, which keeps the text on screen.
                            // Chains of 5 or more use blastDigits set 0 instead of set 1.
                            if (chain < 5) {
                                if (bx <= BaseView.centerX) {
                                    popups.add(new TextPopup("x" + chainCount, (int) bubble.x + 30, (int) bubble.y - 30, 0, 1000, 1));
                                } else {
                                    popups.add(new TextPopup("x" + chainCount, (int) bubble.x - 150, (int) bubble.y - 30, 0, 1000, 1));
                                }
                            } else {
                                if (bx <= BaseView.centerX) {
                                    popups.add(new TextPopup("x" + chainCount, (int) bubble.x + 30, (int) bubble.y - 30, 0, 1000, 0));
                                } else {
                                    popups.add(new TextPopup("x" + chainCount, (int) bubble.x - 150, (int) bubble.y - 30, 0, 1000, 0));
                                }
                            }
                        } else {
                            float bx = bubble.x;
                            if (bx <= BaseView.centerX) {
                                popups.add(new TextPopup("100", (int) bx + 30, (int) bubble.y - 30, 0, 1000, 1));
                            } else {
                                popups.add(new TextPopup("100", (int) bx - 150, (int) bubble.y - 30, 0, 1000, 1));
                            }
                        }
                    } else {
                        FieldState current = state;
                        if (current == FieldState.FIELD_CHK_DELETE || current == FieldState.FIELD_CHK_CHG
                                || current == FieldState.FIELD_CHK_DROP) {
                            if (current == FieldState.FIELD_CHK_DROP) {
                                dropCount++;
                            } else {
                                bubble.chain = chainId;
                                int chain = chainCount + 1;
                                chainCount = chain;
                                if (chain != 1) {
                                    float bx = bubble.x;
                                    if (chain < 5) {
                                        if (bx <= BaseView.centerX) {
                                            popups.add(new TextPopup("x" + chainCount, (int) bubble.x + 30, (int) bubble.y - 30, 0, 1000, 1));
                                        } else {
                                            popups.add(new TextPopup("x" + chainCount, (int) bubble.x - 150, (int) bubble.y - 30, 0, 1000, 1));
                                        }
                                    } else {
                                        if (bx <= BaseView.centerX) {
                                            popups.add(new TextPopup("x" + chainCount, (int) bubble.x + 30, (int) bubble.y - 30, 0, 1000, 0));
                                        } else {
                                            popups.add(new TextPopup("x" + chainCount, (int) bubble.x - 150, (int) bubble.y - 30, 0, 1000, 0));
                                        }
                                    }
                                } else {
                                    float bx = bubble.x;
                                    if (bx <= BaseView.centerX) {
                                        popups.add(new TextPopup("100", (int) bx + 30, (int) bubble.y - 30, 0, 1000, 1));
                                    } else {
                                        popups.add(new TextPopup("100", (int) bx - 150, (int) bubble.y - 30, 0, 1000, 1));
                                    }
                                }
                            }
                        }
                    }
                    bubble.state = BubbleState.BUBBLE_BUST;
                    bubble.timer = 0;
                    effects.add(new BurstEffect(bubble.x, bubble.y, bubble.speed, bubble.animation, 1, bubble.bonus,
                            bubble.frameState));
                    burstCount++;
                    cells[index] = null;
                }
            }
        }

        /**
         * Drops each aligned bubble whose group is not 0, that is, not linked to the top, so it
         * must run right after labelGroups(null).
         */
        void dropFloating() {
            for (int row = usedRows - 1; row >= 0; row--) {
                int columns = cols;
                int index = (row + 1) * columns - 1;
                Bubble bubble = cells[index];
                int prev = index - 1;
                for (int col = columns - 1; col >= 0; col--, prev--) {
                    if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN && bubble.group != 0) {
                        drop(bubble.index, 10);
                    }
                    if (prev >= 0) {
                        bubble = cells[prev];
                        if (bubble != null && bubble.index == 0) {
                            bubble.index = prev;
                        }
                    }
                }
            }
        }

        /**
         * Removes a bubble as a fall: a mode 0 BurstEffect carries it down with its bonus letter.
         * In CHK_DROP it counts toward dropCount, and the position of the first dropped bubble
         * anchors the score popup.
         */
        public void drop(int index, int power) {
            if (index != -1) {
                Bubble bubble = cells[index];
                if (bubble != null) {
                    FieldState current = state;
                    if (current == FieldState.FIELD_CHK_DELETE || current == FieldState.FIELD_CHK_CHG
                            || current == FieldState.FIELD_CHK_DROP) {
                        if (current != FieldState.FIELD_CHK_DROP) {
                            bubble.chain = chainId;
                            chainCount++;
                        } else {
                            dropCount++;
                        }
                    }
                    bubble.state = BubbleState.BUBBLE_BUST;
                    bubble.timer = power;
                    bubble.dx = 0.0F;
                    bubble.dy = 1.0F;
                    float speed = bubble.speed = RenderThread.frameTime * 0.7F;
                    if (dropCount == 1) {
                        dropX = (int) bubble.x;
                        dropY = (int) bubble.y;
                    }
                    effects.add(new BurstEffect(bubble.x, bubble.y, speed, bubble.animation, bubble.bonus, bubble.frameState));
                    cells[index] = null;
                }
            }
        }

        /**
         * Leaves a falling copy of the bubble's current look. The frame state is copied because
         * the BurstEffect constructor resets the one it receives, and this bubble stays on the
         * field.
         */
        public void addGhost(Bubble bubble, int power) {
            if (bubble == null) {
                return;
            }
            try {
                Bubble copy = bubble.copy();
                effects.add(new BurstEffect(copy.x, copy.y, copy.speed, copy.animation, copy.bonus, copy.frameState.copy()));
            } catch (CloneNotSupportedException e) {
                Logger.getLogger(BubbleGameScene.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        /**
         * Advances the field by one frame. Most states finish by setting next, which is assigned
         * at the end. FIELD_PLAYING and an unfinished ADDLINE_INIT return early, and states not
         * listed, such as FIELD_WAIT while a shot flies, do nothing.
         */
        void update() {
            int i = 0;
            FieldState next;
            switch (state) {
                case FIELD_PLAYING: {
                    // The game is over when the mass reaches 14 rows of 15. The field is painted
                    // into backBuffer over drawScene style 1, so GAME_CLEAR shows it frozen.
                    if (usedRows >= rows - 1) {
                        discardQueued();
                        BubbleGameScene scene = BubbleGameScene.this;
                        scene.timer = 0;
                        scene.stage = stageOver;
                        scene.drawScene(scene.backBuffer, 1);
                        while (true) {
                            BubbleField current = scene.field;
                            if (i >= current.cellCount) {
                                break;
                            }
                            Bubble bubble = current.cells[i];
                            if (bubble != null && bubble.state != BubbleState.BUBBLE_NEXT) {
                                bubble.draw(scene.backBuffer);
                            }
                            i++;
                        }
                        scene.state = GameState.GAME_CLEAR;
                        scene.active = true;
                        return;
                    }
                    // Once the last shot has attached, the next bubble becomes the shot and a new
                    // next bubble is made: a bomb 5 times in 100, otherwise a colour still on the
                    // field.
                    if (shotBubble == null) {
                        Bubble bubble = nextBubble;
                        shotBubble = bubble;
                        nextBubble = null;
                        if (bubble != null) {
                            bubble.ready();
                        }
                        int[] pair = nextPair(255);
                        if (BaseView.random.nextInt(100) < 5) {
                            new Bubble(this, 6, BubbleState.BUBBLE_NEXT, 0);
                        } else {
                            int color = randomColor();
                            new Bubble(this, color, BubbleState.BUBBLE_NEXT, 0);
                        }
                        nextBubble.pairValue = pair[1];
                        shotCount++;
                    }
                    BubbleGameScene scene = BubbleGameScene.this;
                    // With no shots left, a line is pushed as soon as the current shot is waiting,
                    // and the count is refilled.
                    if (scene.shotsLeft < 1 && shotBubble.state == BubbleState.BUBBLE_SHOT_WAIT) {
                        state = FieldState.FIELD_ADDLINE;
                        scene.shotsLeft = scene.shotsPerLine;
                    }
                    return;
                }
                // Runs after a shot attaches. A same-colour group of three or more containing the
                // attached cell bursts and counts against remaining. The bounds are then recounted
                // over aligned and scrolling bubbles, and the drop check follows in every case.
                case FIELD_CHK_DELETE: {
                    if (attachedIndex >= 0 && cells[attachedIndex] != null) {
                        chainCount = 0;
                        neighborCount = collectNeighbors(attachedIndex);
                        // labelGroups with a target returns the size of that bubble's colour
                        // group; the new bubble plus two matching neighbours gives 3.
                        if ((chainCount = labelGroups(cells[attachedIndex])) >= 3) {
                            game.soundPlayer.play(R.raw.darkprince_breaks);
                            BubbleGameScene scene = BubbleGameScene.this;
                            if ((scene.remaining -= chainCount) < 0) {
                                scene.remaining = 0;
                            }
                            int group = lastGroup = cells[attachedIndex].group;
                            chainCount = 0;
                            burstGroup(group);
                        } else {
                            game.soundPlayer.play(R.raw.darkprince_nattach);
                            chainCount = 0;
                        }
                        minCol = cols;
                        maxCol = 0;
                        usedRows = 0;
                        bubbleCount = 0;
                        for (int row = rows - 1; row >= 0; row--) {
                            int rowNumber = row + 1;
                            int columns = cols;
                            int index = rowNumber * columns - 1;
                            for (int col = columns - 1; col >= 0; col--, index--) {
                                Bubble bubble = cells[index];
                                if (bubble != null) {
                                    BubbleState bubbleState = bubble.state;
                                    if (bubbleState == BubbleState.BUBBLE_ALIGN || bubbleState == BubbleState.BUBBLE_ADD) {
                                        minCol = Math.min(minCol, col);
                                        maxCol = Math.max(maxCol, col + 1);
                                        usedRows = Math.max(usedRows, rowNumber);
                                        bubbleCount++;
                                    }
                                }
                            }
                        }
                        // After burstGroup, chainCount equals the group size, and that size is
                        // added to totalBurst.
                        totalBurst += chainCount != 255 ? chainCount : i;
                        shotBubble = null;
                        attachedIndex = -1;
                    } else {
                        minCol = cols;
                        maxCol = 0;
                        usedRows = 0;
                        bubbleCount = 0;
                        for (int row = rows - 1; row >= 0; row--) {
                            int rowNumber = row + 1;
                            int columns = cols;
                            int index = rowNumber * columns - 1;
                            for (int col = columns - 1; col >= 0; col--, index--) {
                                Bubble bubble = cells[index];
                                if (bubble != null) {
                                    BubbleState bubbleState = bubble.state;
                                    if (bubbleState == BubbleState.BUBBLE_ALIGN || bubbleState == BubbleState.BUBBLE_ADD) {
                                        minCol = Math.min(minCol, col);
                                        maxCol = Math.max(maxCol, col + 1);
                                        usedRows = Math.max(usedRows, rowNumber);
                                        bubbleCount++;
                                    }
                                }
                            }
                        }
                    }
                    next = FieldState.FIELD_CHK_DROP;
                    break;
                }
                // Relabels which bubbles are linked to the top and drops the rest for 300 points
                // each. It then checks, in this order, for an empty field, the danger zone and the
                // level target.
                case FIELD_CHK_DROP: {
                    dropCount = 0;
                    labelGroups(null);
                    dropFloating();
                    if (chainCount == 255) {
                        if (dropCount != 0) {
                            chainCount = 4;
                        } else {
                            chainCount = 0;
                        }
                    }
                    if (dropCount != 0) {
                        BubbleGameScene scene = BubbleGameScene.this;
                        if ((scene.remaining -= dropCount) < 0) {
                            scene.remaining = 0;
                        }
                        scene.scoreCounter.add(dropCount * 300);
                        if (dropCount < 5) {
                            popups.add(new TextPopup("300x" + dropCount, dropX - 70, frameImage.height - 50, 1000, 1000, 1));
                        } else {
                            popups.add(new TextPopup("300x" + dropCount, dropX - 70, frameImage.height - 50, 1000, 1000, 0));
                        }
                        game.soundPlayer.play(R.raw.darkprince_drop);
                    }
                    countColors();
                    // An emptied field pays 50000, refills the shots and scrolls five new lines in
                    // over 1000 ms. The loop after the pushes sets each bubble's stored index to
                    // its cell.
                    if (cleared) {
                        // field emptied: bonus and a fresh set of lines
                        changeStage(stageClear, 0);
                        popups.add(new TextPopup("50000", BaseView.centerX, BaseView.centerY, 500, 2000, 1));
                        addTimer = 1000;
                        scoreCounter.add(50000);
                        BubbleGameScene scene = BubbleGameScene.this;
                        scene.shotsLeft = scene.shotsPerLine;
                        addLines = 5;
                        addDuration = addTimer;
                        scrollDistance = scrollOffset = top + (cellSize / 2 + 5 * rowHeight);
                        for (int line = 0; line < addLines; line++) {
                            pushLineAnimated();
                        }
                        for (; i < cellCount; i++) {
                            Bubble bubble = cells[i];
                            if (bubble != null) {
                                bubble.index = i;
                            }
                        }
                        next = FieldState.FIELD_ADDLINE_INIT;
                        break;
                    }
                    // With 15 rows, a mass reaching 12 rows shows stage 7 for 2000 ms.
                    if (usedRows >= rows - 3) {
                        changeStage(7, 2000);
                    }
                    BubbleGameScene scene = BubbleGameScene.this;
                    // Reaching the level target goes through FIELD_CHK_CLEAR, which turns item
                    // bubbles into colours before play resumes.
                    if (scene.remaining < 1) {
                        scene.nextLevel();
                        scene.shotsLeft = scene.shotsPerLine;
                        next = FieldState.FIELD_CHK_CLEAR;
                        break;
                    }
                    next = FieldState.FIELD_PLAYING;
                    break;
                }
                // Pushes one line when the shots run out and makes every bubble BUBBLE_ADD, so the
                // whole field scrolls down by one rowHeight over 200 ms. The bounds are then
                // recounted.
                case FIELD_ADDLINE: {
                    addTimer = 200;
                    addDuration = 200;
                    BubbleGameScene scene = BubbleGameScene.this;
                    scene.shotsLeft = scene.shotsPerLine;
                    addLines = 1;
                    scrollDistance = scrollOffset = rowHeight;
                    for (int line = 0; line < addLines; line++) {
                        pushLine();
                    }
                    for (int index = 0; index < cellCount; index++) {
                        Bubble bubble = cells[index];
                        if (bubble != null) {
                            bubble.index = index;
                            bubble.state = BubbleState.BUBBLE_ADD;
                        }
                    }
                    countColors();
                    if (usedRows >= rows - 3) {
                        changeStage(7, 2000);
                    }
                    lineState = 0;
                    minCol = cols;
                    maxCol = 0;
                    usedRows = 0;
                    bubbleCount = 0;
                    for (int row = rows - 1; row >= 0; row--) {
                        int rowNumber = row + 1;
                        int columns = cols;
                        int index = rowNumber * columns - 1;
                        for (int col = columns - 1; col >= 0; col--, index--) {
                            Bubble bubble = cells[index];
                            if (bubble != null && bubble.state == BubbleState.BUBBLE_ALIGN
                                    || bubble != null && bubble.state == BubbleState.BUBBLE_ADD) {
                                minCol = Math.min(minCol, col);
                                maxCol = Math.max(maxCol, col + 1);
                                usedRows = Math.max(usedRows, rowNumber);
                                bubbleCount++;
                            }
                        }
                    }
                    next = FieldState.FIELD_ADDLINE_INIT;
                    break;
                }
                // Eases scrollOffset toward 0 as addTimer counts down from addDuration, staying in
                // this state until the timer ends. At the end it sets scrollOffset to exactly 0 so
                // BUBBLE_ADD bubbles settle.
                case FIELD_ADDLINE_INIT: {
                    scrollOffset = game.easing.lerp(addTimer, addDuration, scrollDistance);
                    if ((addTimer -= RenderThread.frameTime) < 1) {
                        addTimer = 0;
                        scrollOffset = 0;
                        next = FieldState.FIELD_ADDLINEBLANK;
                        break;
                    }
                    return;
                }
                // Recounts colours now that all new bubbles are aligned, then resumes play.
                case FIELD_ADDLINEBLANK:
                    countColors();
                    lineState = 0;
                    next = FieldState.FIELD_PLAYING;
                    break;
                // On a level-up every type 5 item bubble turns into a random colour; the count is
                // only logged.
                case FIELD_CHK_CLEAR: {
                    Log.d("CLEAR", "_" + BubbleGameScene.this.field.convertColor(5, -1));
                    next = FieldState.FIELD_PLAYING;
                    break;
                }
                default:
                    return;
            }
            state = next;
        }

        /**
         * Maps a centre point to a cell: the row comes from y, and the column from x, with half a
         * cell added on shifted rows. Example with 44 px cells and rowHeight 39: x = left + 132
         * and y = top + 61 give row 1. If row 1 is shifted, the column is (132 + 22) / 44 = 3, so
         * the index is 13. An x left of the field counts as column 0, one at the right wall as
         * the last column, and rows past the grid give -1.
         */
        public int cellIndex(Bubble bubble) {
            if (bubble == null) {
                return -1;
            }
            int offsetX = (int) bubble.x - left;
            int row = (int) ((bubble.y - top) / rowHeight);
            if (offsetX < 0) {
                offsetX = 0;
            }
            int col = Math.min((((rowParity + row) & 1) != 0 ? offsetX + cellSize / 2 : offsetX) / cellSize, cols - 1);
            int columns = cols;
            int index = col + row * columns;
            if (index >= columns * rows) {
                return -1;
            }
            return index;
        }

        /**
         * Returns ceil(difficulty / 2) + 4, but at least 5: difficulty 0 gives 5, and 3 gives 6.
         */
        public int colorLimit() {
            int value = difficulty;
            return Math.max((value >> 1) + (value & 1) + 4, 5);
        }

        /**
         * pair[0] is a random colour, which also uses up random numbers; pair[1] is always 255,
         * which FIELD_PLAYING stores as the new next bubble's pairValue.
         */
        int[] nextPair(int unused) {
            int[] pair = {0, 0};
            pair[0] = randomColor();
            pair[1] = 255;
            return pair;
        }

        // picks a random color among those still present on the field
        public int randomColor() {
            // Takes 1 to 16 steps through colours 0 to 4 in a cycle, skipping colours with a zero
            // count, starting after colour 0. With only colours 1 and 3 present, 3 steps visit 1,
            // 3, 1, giving 1. At least one of colorCounts[0..4] must be nonzero or the inner loop
            // never ends; countColors seeds one, which falls in 0..4 while colorLimit is 5.
            int steps = ((BaseView.random.nextInt() & 0xf) * 16 >> 4) + 1;
            int color = 0;
            int probe = 0;
            while (steps > 0) {
                do {
                    if (++probe >= 5) {
                        probe = 0;
                    }
                } while (colorCounts[probe] == 0);
                steps--;
                color = probe;
            }
            return color;
        }

        /**
         * A bubble in one of the BubbleState phases. Its draw both renders it and, for a flying
         * shot or an aligned bomb, carries out the game logic. index is its cell once placed,
         * group is its label from labelGroups, and bonus is the letter it carries, or -1.
         */
        public class Bubble implements Cloneable {
            int index;
            public float dx;
            public float dy;
            public int angle;
            int group;
            public boolean bomb = false;
            public boolean megaBomb = false;
            FrameState frameState = new FrameState();
            public int bonus = -1;
            public BubbleField parent;
            public BubbleState state;
            int frameCount;
            int frame;
            public int type;
            public int ownerId;
            public int chain;
            public int originalType;
            public float speed;
            public int timer;
            public int pairValue;
            private int lastCell;
            boolean placed;
            boolean marked;
            int[] itemSlot;
            public AnimationSet.Animation animation;
            public float x;
            public float y;

            public Bubble(BubbleField parent) {
                this.parent = parent;
                state = BubbleState.BUBBLE_NEXT;
                frameCount = 0;
                frame = 0;
            }

            /**
             * Picks the animation by type, with type 9 using the launcher slot's colour, and
             * registers the bubble by state. BUBBLE_NEXT becomes nextBubble at launchX - 193,
             * launchY - 2; the shot states become shotBubble at the launch point; BUBBLE_ADD and
             * BUBBLE_ALIGN attach only when attach is positive.
             */
            public Bubble(BubbleField parent, int type, BubbleState state, int attach) {
                this.parent = parent;
                this.type = type;
                this.state = state;
                ownerId = parent.owner;
                chain = 0;
                originalType = type;
                speed = 0.0F;
                timer = 0;
                pairValue = 255;
                lastCell = -1;
                placed = false;
                marked = false;
                itemSlot = null;
                AnimationSet.Animation anim;
                if (type == 6) {
                    bomb = true;
                    anim = ballAnims[type];
                } else if (type == 7) {
                    bomb = true;
                    megaBomb = true;
                    anim = ballAnims[type];
                } else if (type == 9) {
                    int[] slot = itemSlot = launcher.currentSlot();
                    anim = ballAnims[slot[0]];
                } else {
                    anim = ballAnims[type];
                }
                animation = anim;
                frame = 0;
                frameCount = animation.frameCount(0);
                frameState.set(animation, 0, -1);
                switch (state) {
                    case BUBBLE_NEXT:
                        x = parent.launchX - 193;
                        y = parent.launchY - 2;
                        parent.nextBubble = this;
                        break;
                    case BUBBLE_SHOT_WAIT:
                    case BUBBLE_SHOT_OK:
                        ready();
                        parent.shotBubble = this;
                        break;
                    case BUBBLE_ADD:
                    case BUBBLE_ALIGN:
                        if (attach > 0) {
                            this.parent.attach(this);
                        }
                        placed = true;
                        break;
                    default:
                        break;
                }
            }

            /**
             * Converts degrees to a unit step, with 0 pointing up and positive angles to the
             * right: 30 gives dx 0.5 and dy -0.866.
             */
            public void setAngle(int angle) {
                dx = (float) Math.sin(Math.toRadians(angle));
                dy = (float) -Math.cos(Math.toRadians(angle));
                this.angle = angle;
            }

            /**
             * Starts the flight. speed is frameTime * 0.7, which draw spends in one-pixel steps.
             */
            public void shoot() {
                game.soundPlayer.play(R.raw.darkprince_shoot);
                parent.shotBubble = this;
                state = BubbleState.BUBBLE_MOVE;
                speed = RenderThread.frameTime * 0.7F;
                timer = 0;
            }

            public void draw(DrawBuffer buffer) {
                switch (state) {
                    case BUBBLE_NEXT:
                        buffer.drawFrame(animation, 0, 0, (int) x, (int) y);
                        break;
                    case BUBBLE_SHOT_WAIT:
                    case BUBBLE_ADDITEM:
                        buffer.drawAnimation(animation, frameState, (int) x, (int) y);
                        break;
                    case BUBBLE_SHOT_OK:
                        shoot();
                        buffer.drawFrame(animation, 0, 0, (int) x, (int) y);
                        break;
                    // Moves in one-pixel steps, frameTime * 0.7 of them per frame (23 at 33 ms),
                    // testing walls and bubbles after each step so that a long frame cannot carry
                    // the shot through a bubble. A hit resolves the shot and sets step to 0 to end
                    // the loop.
                    case BUBBLE_MOVE: {
                        for (int step = (int) (speed = RenderThread.frameTime * 0.7F); step > 0; step--) {
                            if (step >= 1) {
                                x += dx;
                                y += dy;
                            } else {
                                float fraction = step;
                                x += dx * fraction;
                                y += fraction * dy;
                            }
                            switch (parent.checkTouch(this)) {
                                case FIELD_ATTACH: {
                                    speed = 0.0F;
                                    FieldState nextState;
                                    // Type 9 ends in FIELD_PLAYING, so no match or drop check
                                    // follows its recolouring. Its type is set to the slot colour
                                    // before attachShot.
                                    if (type == 9) {
                                        // item bubble recolors its neighbors
                                        for (int n = 0; n < 6; n++) {
                                            Bubble near = parent.neighbors[n];
                                            if (near != null) {
                                                parent.changeType(near.index, itemSlot[0]);
                                                BubbleField.this.popups.add(new ImagePopup(0, (int) near.x,
                                                        (int) near.y, 2000, heartImage));
                                            }
                                        }
                                        game.soundPlayer.play(R.raw.witchshot_magic0);
                                        parent.changeType(index, itemSlot[0]);
                                        type = itemSlot[0];
                                        state = BubbleState.BUBBLE_ALIGN;
                                        parent.attachShot(this);
                                        nextState = FieldState.FIELD_PLAYING;
                                    } else {
                                        parent.attachShot(this);
                                        // Touching a type 8 bubble turns it into a bomb, which
                                        // explodes when it is next drawn aligned, and the shot
                                        // itself vanishes.
                                        boolean converted = false;
                                        for (int n = 0; n < 6; n++) {
                                            Bubble near = parent.neighbors[n];
                                            if (near != null && near.type == 8) {
                                                parent.changeType(near.index, 6);
                                                converted = true;
                                            }
                                        }
                                        if (converted) {
                                            state = BubbleState.BUBBLE_BUST;
                                            parent.cells[index] = null;
                                        } else {
                                            if (bomb) {
                                                // A mega bomb turns each neighbour into a bomb, and
                                                // those explode in turn as they are drawn; it then
                                                // removes itself. break skips the nextState
                                                // assignment because the field state has already
                                                // been set.
                                                if (megaBomb) {
                                                    BubbleField.this.chainCount = 0;
                                                    for (int n = 0; n < 6; n++) {
                                                        Bubble near = parent.neighbors[n];
                                                        if (near != null) {
                                                            parent.changeType(near.index, 6);
                                                        }
                                                    }
                                                    bomb = false;
                                                    megaBomb = false;
                                                    this.parent.state = FieldState.FIELD_CHK_DELETE;
                                                    BubbleField.this.effects.add(new BurstEffect(x, y, speed, animation, 2, -1, frameState));
                                                    state = BubbleState.BUBBLE_BUST;
                                                    this.parent.cells[index] = null;
                                                    break;
                                                }
                                                // A bomb bursts its non-bomb neighbours with chain
                                                // scoring: 100 for itself, then 100 * chain for each
                                                // neighbour as the chain climbs from 2. Three
                                                // neighbours give 100 + 200 + 300 + 400 = 1000.
                                                game.soundPlayer.play(R.raw.darkprince_bomb);
                                                parent.collectNeighbors(parent.cellIndex(this));
                                                BubbleField.this.chainCount = 1;
                                                scoreCounter.add(100);
                                                float bx = x;
                                                if (bx <= BaseView.centerX) {
                                                    BubbleField.this.popups.add(new TextPopup("100", (int) bx + 30, (int) y - 30, 0, 1000, 1));
                                                } else {
                                                    BubbleField.this.popups.add(new TextPopup("100", (int) bx - 150, (int) y - 30, 0, 1000, 1));
                                                }
                                                for (int n = 0; n < 6; n++) {
                                                    Bubble near = parent.neighbors[n];
                                                    if (near != null && !near.bomb) {
                                                        parent.burst(near.index, 1, true);
                                                        scoreCounter.add(BubbleField.this.chainCount * 100);
                                                    }
                                                }
                                                BubbleField.this.chainCount = 0;
                                                BubbleField.this.effects.add(new BurstEffect(x, y, speed, animation, 2, -1, frameState));
                                                state = BubbleState.BUBBLE_BUST;
                                                this.parent.cells[index] = null;
                                            } else {
                                                state = BubbleState.BUBBLE_ALIGN;
                                            }
                                        }
                                        nextState = FieldState.FIELD_CHK_DELETE;
                                    }
                                    parent.state = nextState;
                                    break;
                                }
                                case FIELD_TOUCH_CEILING:
                                    state = BubbleState.BUBBLE_NEXT;
                                    break;
                                // A wall bounce reverses both the step and the angle, since
                                // checkCollision compares neighbours against the angle.
                                case FIELD_TOUCH_LEFT:
                                case FIELD_TOUCH_RIGHT:
                                    dx = -dx;
                                    angle = -angle;
                                    break;
                                default:
                                    continue;
                            }
                            step = 0;
                        }
                        buffer.drawFrame(animation, 0, 0, (int) x, (int) y);
                        break;
                    }
                    // Drawn scrollOffset px above its cell with any bonus letter, and aligned once
                    // the scroll ends.
                    case BUBBLE_ADD: {
                        buffer.drawAnimation(animation, frameState, (int) x, (int) y - this.parent.scrollOffset);
                        int letter = bonus;
                        if (letter >= 0) {
                            buffer.drawFrame(bonusAnim, 0, letter, (int) x, (int) y - this.parent.scrollOffset);
                        }
                        if (this.parent.scrollOffset < 1) {
                            state = BubbleState.BUBBLE_ALIGN;
                        }
                        break;
                    }
                    // An aligned bomb explodes the first time it is drawn, scoring like a bomb
                    // shot, and sends the field to CHK_DELETE.
                    case BUBBLE_ALIGN: {
                        if (bomb) {
                            game.soundPlayer.play(R.raw.darkprince_bomb);
                            parent.collectNeighbors(parent.cellIndex(this));
                            BubbleField.this.chainCount = 1;
                            scoreCounter.add(100);
                            float bx = x;
                            if (bx <= BaseView.centerX) {
                                BubbleField.this.popups.add(new TextPopup("100", (int) bx + 30, (int) y - 30, 0, 1000, 1));
                            } else {
                                BubbleField.this.popups.add(new TextPopup("100", (int) bx - 150, (int) y - 30, 0, 1000, 1));
                            }
                            for (int n = 0; n < 6; n++) {
                                Bubble near = parent.neighbors[n];
                                if (near != null && !near.bomb) {
                                    parent.burst(near.index, 1, true);
                                    scoreCounter.add(BubbleField.this.chainCount * 100);
                                }
                            }
                            BubbleField.this.chainCount = 0;
                            BubbleField.this.effects.add(new BurstEffect(x, y, speed, animation, 2, -1, frameState));
                            state = BubbleState.BUBBLE_BUST;
                            parent.cells[index] = null;
                            parent.state = FieldState.FIELD_CHK_DELETE;
                            break;
                        }
                        buffer.drawAnimation(animation, frameState, (int) x, (int) y);
                        int letter = bonus;
                        if (letter >= 0) {
                            buffer.drawFrame(bonusAnim, 0, letter, (int) x, (int) y);
                        }
                        break;
                    }
                    // Blinks for 500 ms through frames 0 to 4 of set 1, then becomes BUBBLE_BUST.
                    case BUBBLE_BLINK: {
                        int elapsed = timer;
                        if (elapsed >= 500) {
                            state = BubbleState.BUBBLE_BUST;
                            break;
                        }
                        buffer.drawFrame(animation, 1, elapsed * 5 / 500, (int) x, (int) y);
                        int letter = bonus;
                        if (letter >= 0) {
                            buffer.drawFrame(bonusAnim, 0, letter, (int) x, (int) y);
                        }
                        timer += RenderThread.frameTime;
                        break;
                    }
                    // Moves frameTime * 0.7 px per frame along (dx, dy) and becomes BUBBLE_BUST
                    // once below the screen.
                    case BUBBLE_DROP: {
                        float step = RenderThread.frameTime * 0.7F;
                        speed = step;
                        x += dx * step;
                        y += step * dy;
                        buffer.drawFrame(animation, 0, 0, (int) x, (int) y);
                        if (y > BaseView.screenHeight) {
                            state = BubbleState.BUBBLE_BUST;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Type 9 bubbles draw the heart at 0.4 scale on top, whatever their state.
                if (type == 9) {
                    buffer.drawScaled(heartImage, x, y, 5, 0.4F);
                }
            }

            /**
             * Moves the bubble to the launch point and restarts its timer. Only a BUBBLE_NEXT
             * bubble changes state, to BUBBLE_SHOT_WAIT.
             */
            public void ready() {
                if (state == BubbleState.BUBBLE_NEXT) {
                    state = BubbleState.BUBBLE_SHOT_WAIT;
                }
                timer = 0;
                x = parent.launchX;
                y = parent.launchY;
            }

            /**
             * Object.clone is shallow, so the copy shares frameState, animation, itemSlot and
             * parent with the original.
             */
            public Bubble copy() throws CloneNotSupportedException {
                return (Bubble) clone();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                frameState = null;
            }
        }

        /**
         * Carries a removed bubble's look. Mode 0 falls off the screen, modes 1 and 2 play the
         * burst frames, and mode 3 plays a timed 500 ms run. Both constructors reset the given
         * frame state to set 1, so callers pass a state the live bubble no longer needs, or a
         * copy.
         */
        public class BurstEffect extends FieldEffect {
            public AnimationSet.Animation animation;
            FrameState frameState;

            public BurstEffect(float x, float y, float speed, AnimationSet.Animation animation, int mode, int bonus,
                    FrameState frameState) {
                super();
                this.x = x;
                this.y = y;
                this.speed = speed;
                this.animation = animation;
                time = 0;
                this.mode = mode;
                this.frameState = frameState;
                this.bonus = bonus;
                frameTotal = animation.frameCount(1);
                this.frameState.set(animation, 1, 1);
            }

            public BurstEffect(float x, float y, float speed, AnimationSet.Animation animation, int bonus,
                    FrameState frameState) {
                super();
                this.x = x;
                this.y = y;
                this.speed = speed;
                this.animation = animation;
                this.frameState = frameState;
                time = 0;
                mode = 0;
                frameTotal = animation.frameCount(1);
                this.bonus = bonus;
                this.frameState.set(animation, 1, 1);
            }

            /**
             * Returns true when the effect is done: mode 0 once it passes the bottom of the
             * screen, modes 1 and 2 when drawAnimation returns 0, and mode 3 after 500 ms. At
             * frameTime * 0.7 px per frame, a mode 0 effect starting at y 300 on an 800 px screen
             * takes about 715 ms.
             */
            @Override
            public boolean draw(DrawBuffer buffer) {
                int current = mode;
                boolean done = true;
                if (current == 0) {
                    float ny = y + RenderThread.frameTime * 0.7F;
                    y = ny;
                    if (!(ny > BaseView.screenHeight)) {
                        done = false;
                    }
                    buffer.drawFrame(animation, 0, 0, (int) x, (int) ny);
                } else {
                    if (current == 1) {
                        if (buffer.drawAnimation(animation, frameState, (int) x, (int) y) == 0) {
                            return done;
                        }
                    } else if (current == 2) {
                        if (buffer.drawAnimation(animation, frameState, (int) x, (int) y) == 0) {
                            return done;
                        }
                    } else if (current == 3) {
                        buffer.setColor(Color.BLACK);
                        buffer.drawFrame(animation, frameSet, time * frameTotal / 500, (int) x, (int) y);
                        int elapsed = time;
                        if (elapsed >= 500) {
                            return done;
                        }
                        if ((time = elapsed + RenderThread.frameTime) > 500) {
                            time = 500;
                        }
                    }
                    done = false;
                }
                return done;
            }
        }

        /**
         * Shows a short string as blastDigits glyphs 35 px apart. The text may have at most seven
         * characters; only digits and 'x' are mapped, so "300x4" becomes 3, 0, 0, 10, 4.
         */
        class TextPopup extends FieldEffect {
            int length;
            int[] digits;
            int duration;
            int delay;

            public TextPopup(String text, int x, int y, int delay, int duration, int mode) {
                super();
                int i = 0;
                length = 0;
                digits = new int[]{0, 0, 0, 0, 0, 0, 0};
                this.duration = duration;
                this.delay = delay;
                time = 0;
                length = text.length();
                this.x = x;
                this.y = y;
                this.mode = mode;
                for (; i < length; i++) {
                    int ch = text.charAt(i);
                    // 'x' maps to the multiply glyph, digits to their frame
                    if (ch == 'x') {
                        digits[i] = 10;
                    } else {
                        digits[i] = ch - '0';
                    }
                }
            }

            /**
             * Waits out delay first without drawing. time then runs from 0, and the popup is done
             * when it reaches duration. Mode 2 slides along an arc; other modes fade and rise 10
             * px over the first 500 ms. mode also picks the glyph set.
             */
            @Override
            public boolean draw(DrawBuffer buffer) {
                int wait = delay;
                if (wait > 0) {
                    delay = wait - RenderThread.frameTime;
                    return false;
                }
                float px = x;
                int drawX = (int) px;
                if (mode == 2) {
                    int slideX = (int) (px - game.easing.arc(time, duration, 180, BaseView.screenWidth));
                    for (int i = 0; i < length; i++) {
                        buffer.drawFrame(blastDigits, mode, digits[i], slideX, (int) y);
                        slideX += 35;
                    }
                } else {
                    buffer.setAlpha(255 - game.easing.fade(time, duration, 255));
                    for (int i = 0; i < length; i++) {
                        buffer.drawFrame(blastDigits, mode, digits[i], drawX, (int) y - game.easing.lerp(time, 500, 10));
                        drawX += 35;
                    }
                    buffer.setAlpha(255);
                }
                return (time += RenderThread.frameTime) >= duration;
            }
        }

        /**
         * In mode 0 the image starts at scale 0 and over duration grows toward 1.5, rises up to 40
         * px and loses up to 200 of its alpha. It ends by setting the buffer alpha, which is 255
         * in mode 0, and is done when time reaches duration.
         */
        public class ImagePopup extends FieldEffect {
            float scale = 1.0F;
            int duration;
            int delay;
            BitmapFrame image;

            public ImagePopup(int mode, int x, int y, int duration, BitmapFrame image) {
                super();
                this.duration = duration;
                time = 0;
                this.x = x;
                this.y = y;
                this.mode = mode;
                delay = 0;
                this.image = image;
                if (mode == 0) {
                    scale = 0.0F;
                }
            }

            @Override
            public boolean draw(DrawBuffer buffer) {
                int wait = delay;
                if (wait > 0) {
                    delay = wait - RenderThread.frameTime;
                    return false;
                }
                int drawX = (int) x;
                float py = y;
                int current = mode;
                int alpha = 255;
                if (current == 0) {
                    int drawY = (int) (py - game.easing.riseFloat(time, duration, 40));
                    scale = game.easing.lerpFloat(time, duration, 1.5F);
                    buffer.setAlpha(255 - game.easing.lerp(time, duration, 200));
                    buffer.drawScaled(image, drawX, drawY, 5, scale);
                } else {
                    alpha = 255 - game.easing.fade(time, duration, 255);
                }
                buffer.setAlpha(alpha);
                return (time += RenderThread.frameTime) >= duration;
            }
        }

        /**
         * Shared state of effects and popups: position, time in ms since the start, and mode.
         * bonus is the letter index a burst carries, or -1, and is read only for entries of
         * effects.
         */
        public abstract class FieldEffect {
            public float x;
            public float y;
            public float speed;
            public int bonus;
            int frameTotal;
            public int time;
            public int mode;
            int frameSet = 0;

            // returns true once the effect has finished
            public abstract boolean draw(DrawBuffer buffer);
        }
    }

    /**
     * Holds which of the five BONUS letters are collected and draws each collected one at its
     * letterPositions entry.
     */
    public class AimPanel {
        public int x;
        public int y;
        public int size;
        public boolean[] collected = {false, false, false, false, false};

        void draw(DrawBuffer buffer) {
            buffer.setColor(Color.BLACK);
            buffer.setTextSize(25.0F, 1.0F);
            for (int i = 0; i < 5; i++) {
                if (collected[i]) {
                    int[] position = letterPositions[i];
                    buffer.drawFrame(bonusAnim, 0, i, position[0], position[1]);
                }
            }
        }

        void clear() {
            for (int i = 0; i < 5; i++) {
                collected[i] = false;
            }
        }

        boolean isComplete() {
            for (int i = 0; i < 5; i++) {
                if (!collected[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Fixed table of 416 slots. put replaces the slot at the given index, so keys must be 0..415.
     */
    public class SlotTable {
        public Slot[] slots = new Slot[416];

        public void put(int index, int value) {
            slots[index] = new Slot(value);
        }

        public class Slot {
            boolean used = false;
            int value;

            public Slot(int value) {
                this.value = value;
            }
        }
    }

    /**
     * BubbleField.update acts on PLAYING, CHK_DELETE, CHK_DROP, ADDLINE, ADDLINE_INIT,
     * ADDLINEBLANK and CHK_CLEAR; in any other state it does nothing.
     */
    enum FieldState {
        FIELD_NOUSE,
        FIELD_WAIT,
        FIELD_PLAYING,
        FIELD_CHK_DELETE,
        FIELD_CHK_DELETE2,
        FIELD_CHK_CHG,
        FIELD_CHK_DROP,
        FIELD_CHK_DROP2,
        FIELD_CHK_DOWN,
        FIELD_CHK_CLEAR,
        FIELD_SENDED,
        FIELD_ADDLINE_INIT,
        FIELD_ADDLINE,
        FIELD_ADDLINEBLANK,
        FIELD_SUB_LINE,
        FIELD_WON,
        FIELD_GAMEOVER,
        FIELD_RESTART,
        FIELD_STATUS_MAX
    }

    /**
     * checkTouch returns NO_TOUCH, ATTACH, TOUCH_LEFT or TOUCH_RIGHT.
     */
    enum TouchResult {
        FIELD_NO_TOUCH,
        FIELD_ATTACH,
        FIELD_TOUCH_CEILING,
        FIELD_TOUCH_LEFT,
        FIELD_TOUCH_RIGHT
    }

    enum BubbleState {
        BUBBLE_NEXT,
        BUBBLE_SHOT_WAIT,
        BUBBLE_SHOT_OK,
        BUBBLE_MOVE,
        BUBBLE_ALIGN,
        BUBBLE_BUST,
        BUBBLE_BLINK,
        BUBBLE_CHANGE,
        BUBBLE_BUST_RAINBOW,
        BUBBLE_DROP,
        BUBBLE_SEND,
        BUBBLE_ADD,
        BUBBLE_ADDITEM,
        BUBBLE_SENDSTAR,
        BUBBLE_GAMEOVER
    }

    public class PlayerScore extends Sprite {
        public int value;

        public PlayerScore() {
            super();
        }
    }

    /**
     * The item box at the right. sequence lists the item types that advance loads in order, with
     * 10 meaning a random colour 0..4. slots holds colour data per index, read by type 9 bubbles.
     * loadState is 0 before the first load, 1 while loaded and -1 after take.
     */
    public class Launcher extends Sprite {
        BubbleField.Bubble bubble;
        int[][] slots = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        int slotCount = 3;
        int turn = 0;
        int tick = 0;
        float zoom = 1.0F;
        int flash = 0;
        int index = 0;
        int[] sequence = {0, 6, 9, 10};
        int maxIndex = 3;
        int type;
        int loadState;

        public Launcher(int type, int x, int y) {
            super();
            this.type = type;
            this.x = x;
            this.y = y;
            loadState = 0;
        }

        private void setSlot(int first, int second, int third, int fourth) {
            int[] slot = slots[index];
            slot[0] = first;
            slot[1] = second;
            slot[2] = third;
            slot[3] = fourth;
        }

        // loads the next item bubble; returns true when the sequence is exhausted
        public boolean advance() {
            // Loads sequence[index + 1] and returns false; when index is already maxIndex (3),
            // nothing is loaded and it returns true. take sets index back to 0, so the next
            // advance after a take loads sequence[1], type 6.
            int current = index;
            if (current < maxIndex) {
                int next = index = current + 1;
                int item = sequence[next];
                if (item == 10) {
                    item = BaseView.random.nextInt(5);
                }
                field.addItemBubble(item);
                return false;
            }
            return true;
        }

        /**
         * Draws nothing before the first load or after take. A type 9 item shows the heart image;
         * other items show their bubble.
         */
        public void draw(DrawBuffer buffer) {
            int current = loadState;
            if (current < 0) {
                return;
            }
            if (current != 0) {
                if (type == 9) {
                    buffer.drawBitmap(heartImage, x, y, 5);
                } else {
                    bubble.draw(buffer);
                }
            }
        }

        public int[] currentSlot() {
            return slots[index];
        }

        /**
         * Places the bubble at the launcher's centre and uses its image size as the touch area for
         * hitTest.
         */
        public void load(int type, BubbleField.Bubble bubble) {
            this.type = type;
            this.bubble = bubble;
            loadState = 1;
            bubble.x = x;
            bubble.y = y;
            BitmapFrame image = bubble.animation.image;
            width = image.width;
            height = image.height;
        }

        /**
         * Succeeds only while loaded. It empties the launcher and sets index to 0, so a second
         * touch on the same item does nothing.
         */
        public boolean take() {
            if (loadState < 1) {
                return false;
            }
            index = 0;
            bubble = null;
            loadState = -1;
            return true;
        }
    }

    public abstract class Sprite implements Cloneable {
        public float x;
        public float y;
        public float width;
        public float height;
        public int state;
        public int kind;
        public int tag = -1;
        public double rotation = 0.0;
        public int frame = 0;

        /**
         * Box overlap test with edges counted as inside: a sprite 60 px wide at x 100 accepts a 1
         * px probe at x 130, since 30 <= 30 + 0.5.
         */
        public boolean hitTest(float px, float py, float w, float h) {
            float halfWidth = width / 2.0F;
            float halfHeight = height / 2.0F;
            return MathUtil.abs(x - px) <= halfWidth + w / 2.0F && MathUtil.abs(y - py) <= halfHeight + h / 2.0F;
        }
    }
}
