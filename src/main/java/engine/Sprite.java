package engine;

import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import image.decoder.TouchEvent;

/**
 * One slot of SpriteManager: an image at posX, posY with its anchor, an optional bar behind it at
 * bgX, bgY, and the hit box it inherits. state 0 marks the slot free.
 */
public class Sprite extends TouchEvent {
    public int state;
    /** 1 when the images were made for this sprite (text sprites), so releasing recycles them. */
    public int owned;
    public float posX;
    public float posY;
    public int anchor;
    public BitmapFrame background;
    public int bgX;
    public int bgY;
    public BitmapFrame textImage;
    public boolean dimmed;

    /** Occupies the slot with the box x, y, width, height and no image yet. */
    public void set(int id, int x, int y, int width, int height) {
        this.id = id;
        state = 1;
        enabled = true;
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
        posX = x;
        posY = y;
        anchor = 0;
    }

    /**
     * Occupies the slot with image at x, y placed by anchor. The box is width x height, or the
     * image's size when width is 0, placed by the same anchor.
     */
    public void setImage(int id, int x, int y, int width, int height, int anchor, BitmapFrame image) {
        this.id = id;
        state = 1;
        enabled = image != null;
        this.image = image;
        defaultImage = image;
        pressedImage = image;
        posX = x;
        posY = y;
        this.anchor = anchor;
        if (width == 0 && image != null) {
            width = image.width;
            height = image.height;
        }
        left = x - (anchor & 3) * width / 2;
        top = y - (anchor >> 2) * height / 2;
        right = left + width;
        bottom = top + height;
    }

    /** Shows image at x, y from the box's top left, placed by anchor. */
    public void setForeground(BitmapFrame image, int x, int y, int anchor) {
        this.image = image;
        defaultImage = image;
        pressedImage = image;
        posX = left + x;
        posY = top + y;
        this.anchor = anchor;
    }

    /** Puts image behind the sprite at x, y from the box's top left, placed by anchor. */
    public void setBackground(BitmapFrame image, int x, int y, int anchor) {
        background = image;
        bgX = left + x - (anchor & 3) * image.width / 2;
        bgY = top + y - (anchor >> 2) * image.height / 2;
    }

    /** Draws the bar and the image as if the box's top left stood at x, y. */
    public void draw(DrawBuffer buffer, float x, float y) {
        if (background != null) {
            buffer.drawBitmap(background, x + bgX - left, y + bgY - top, 0);
        }
        if (image != null) {
            buffer.drawBitmap(image, x + posX - left, y + posY - top, anchor);
        }
    }
}
