/*
 * Holds state that scenes reach through the view: the fixed logical screen size, the static
 * current size, centre and scale, and, for each view, the audio, easing, frame and animation
 * caches, network client, buffers, overlay and dialog text. Only the constructor is defined here,
 * and it sets none of these fields.
 */
package image.decoder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import engine.Audio;
import engine.Easing;
import engine.Flags;
import engine.Network;
import engine.Overlay;
import engine.Painter;
import engine.Sound;

import java.util.HashMap;
import java.util.Random;

/**
 * The game's surface: the logical screen (480 x 800 unless GameView.useDefaultSize), its scale to
 * the view, and the parts every scene reaches through the view.
 */
public abstract class BaseView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int SCREEN_WIDTH = 480;
    public static final int SCREEN_HEIGHT = 800;
    /**
     * Integer division gives CENTER_X 240 and CENTER_Y 400.
     */
    public static final int CENTER_X = SCREEN_WIDTH / 2;
    public static final int CENTER_Y = SCREEN_HEIGHT / 2;
    /**
     * These fields are static, so every view shares them, and they stay 0 until something assigns
     * them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * A scale of 1 leaves logical coordinates unchanged until the view's real size is applied.
     */
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    /**
     * One Random instance is shared by every view and scene.
     */
    public static Random random = new Random();

    public Context context;
    public AttributeSet attrs;
    public SurfaceHolder holder;
    public Display display;
    public InputState input;
    public Audio soundPlayer;
    public Sound sound;
    public Easing easing = new Easing();
    public FrameCache bitmapCache = new FrameCache();
    /** Animation data by raw resource id. */
    public HashMap<Integer, BinReader.BinFile> dataCache = new HashMap<>();
    /**
     * Each view creates its own client, which opens no connection until connect and start are
     * called.
     */
    public Network network = new Network();
    public DrawBuffer mainBuffer;
    public DrawBuffer subBuffer;
    public Overlay overlay;
    public Flags flags;
    public Painter painter;
    /** The link a server message last gave. */
    public String url;
    public String dialogTitle;
    public String dialogMessage;
    public int bufferId;
    public int bufferCount;
    public int viewWidth;
    public int viewHeight;

    public BaseView(Context context, AttributeSet attrs) {
        // The constructor only hands its arguments to SurfaceView, so context, holder, input,
        // audio and the buffers stay null until they are assigned.
        super(context, attrs);
    }
}
