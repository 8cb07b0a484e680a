package image.decoder;

/**
 * A touchable area: the box left..right, top..bottom that SpriteManager and the scenes hit-test,
 * with the images shown while it is idle and pressed. timer counts down the frames of a press.
 */
public class TouchEvent {
    public boolean enabled;
    public int id;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int timer;
    public int result;
    public int touchTime;
    public int lastTouch;
    public BitmapFrame image;
    public BitmapFrame defaultImage;
    public BitmapFrame pressedImage;
}
