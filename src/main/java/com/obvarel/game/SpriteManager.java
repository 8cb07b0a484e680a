/*
 * Keeps a fixed pool of 100 Sprite slots addressed by id, where state 0 marks a free slot.
 * setSprite and setSpriteImage fill only free slots, setSpriteImages changes only occupied ones,
 * and releaseSprite frees a slot again. The draw methods test the sprite with scene.checkButtonHit
 * and count its timer down. When the timer runs out they call scene.onTouch and restore
 * defaultImage, so scene must be set before any draw. Text sprites render into bitmaps the manager
 * owns (owned = 1), and releaseSprite recycles those.
 */
package com.obvarel.game;

import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import engine.Sprite;

public class SpriteManager {
    Sprite[] sprites;
    int[] spriteIds;
    public GameScene scene;
    public boolean locked;

    /**
     * Every slot is filled up front; ids must be 0 to 99, or the array access throws.
     */
    public SpriteManager() {
        sprites = new Sprite[100];
        for (int i = 0; i < 100; ++i) {
            sprites[i] = new Sprite();
        }
        spriteIds = new int[100];
        locked = false;
    }

    public void setSprite(int id, int x, int y, int width, int height) {
        Sprite s = sprites[id];
        // A busy slot is left unchanged, so it must be released before it is set again.
        if (s.state != 0) return;
        sprites[id].set(id, x, y, width, height);
    }

    public void setSpriteImage(int id, int x, int y, int width, int height, int anchor, BitmapFrame image) {
        Sprite s = sprites[id];
        if (s.state != 0) return;
        sprites[id].setImage(id, x, y, width, height, anchor, image);
    }

    public void checkTouch(int id) {
        this.scene.checkButtonHit(sprites[id]);
    }

    /**
     * Also sets every slot to null, so no set or draw call may follow; releaseAll frees the slots
     * but keeps them usable.
     */
    public void clearAll() {
        for (int i = 0; i < 100; ++i) {
            releaseSprite(i);
            sprites[i] = null;
        }
        locked = false;
    }

    public void releaseSprite(int id) {
        if (sprites[id] != null) {
            // Bitmaps are recycled only when the manager created them; otherwise the images are
            // just dropped from the slot.
            if (sprites[id].owned == 1) {
                if (sprites[id].defaultImage != null) sprites[id].defaultImage.recycle();
                if (sprites[id].image != null) sprites[id].image.recycle();
                if (sprites[id].background != null) sprites[id].background.recycle();
                if (sprites[id].textImage != null) sprites[id].textImage.recycle();
                sprites[id].owned = 0;
            }
            sprites[id].setImage(id, 0, 0, 0, 0, 0, null);
            sprites[id].state = 0;
        }

    }

    public void drawSprite(DrawBuffer canvas, int id) {
        Sprite s = sprites[id];
        this.scene.checkButtonHit(s);
        if (s.image != null) {
            canvas.drawImage(s.image, s.posX, s.posY, s.anchor);
        }
        // timer counts draws. With timer 3, the third call brings it to 0, fires onTouch once and
        // restores defaultImage.
        if (s.timer > 0) {
            s.timer--;
            if (s.timer < 1) {
                this.scene.onTouch(s);
                s.image = s.defaultImage;
            }
        }
    }

    public void drawSpriteFade(DrawBuffer canvas, int id) {
        Sprite s = sprites[id];
        this.scene.checkButtonHit(s);
        // The background goes first so the image is drawn over it.
        if (s.background != null) {
            //draw background
            canvas.drawImage(s.background, s.bgX, s.bgY, 0);
        }
        if (s.image != null) {
            if (s.timer <= 0) {
                if (s.dimmed) {
                    //draw dimmed
                    canvas.setAlpha(100);
                    canvas.drawImage(s.image, s.posX, s.posY, s.anchor);
                    canvas.setAlpha(255);
                } else //draw image
                {
                    canvas.drawImage(s.image, s.posX, s.posY, s.anchor);
                }
                //fade out...
            } else if (s.textImage == null) {
                // Alpha follows the timer out of 10 in integer math: 10 gives 255, 5 gives 127 and
                // 1 gives 25.
                canvas.setAlpha((255 * s.timer) / 10);
                canvas.drawImage(s.image, s.posX, s.posY, s.anchor);
                canvas.setAlpha(255);
                s.timer--;
                if (s.timer < 1) {
                    this.scene.onTouch(s);
                    s.image = s.defaultImage;
                }

            }   //draw image
            else {
                // Text sprites skip the fade and stay at full alpha while the timer runs down.
                canvas.drawImage(s.image, s.posX, s.posY, s.anchor);
                s.timer--;
                if (s.timer < 1) {
                    this.scene.onTouch(s);
                    s.image = s.defaultImage;
                }
            }
        }
        // if fade out
        else if (s.timer > 0) {
            // With no image, the timer still runs down and fires onTouch.
            s.timer--;
            if (s.timer < 1) {
                this.scene.onTouch(s);
                s.image = s.defaultImage;
            }
        }
    }

    public boolean releaseAll() {
        for (int i = 0; i < 100; ++i) {
            releaseSprite(i);
        }
        locked = false;
        return true;
    }

    /**
     * The reverse of setSprite: only an occupied slot (state not 0) takes the images.
     */
    public void setSpriteImages(int id, int x, int y, int anchor, int bgX, int bgY, int bgAnchor, BitmapFrame image, BitmapFrame background) {
        Sprite s = sprites[id];
        if (s.state == 0) return;
        sprites[id].setForeground(image, x, y, anchor);
        sprites[id].setBackground(background, bgX, bgY, bgAnchor);
    }

    public void createTextSprite(GameView view, int id, String text, int textSize, int col, int x, int y, int anchor) {
        // A sprite still holding images is freed first, which recycles them if the manager owns
        // them.
        if (sprites[id].defaultImage != null) {
            releaseSprite(id);
        }
        //draw the text into a new image sized to the text width
        view.mainBuffer.setTextSize(textSize, 1.0f);

        int textWidth = (int) view.mainBuffer.paint.measureText(text);
        sprites[id].textImage = null;
        sprites[id].image = null;
        sprites[id].defaultImage = null;

        // The bitmap's width is the measured text width, and its height is the text size.
        BitmapFrame bmp = view.mainBuffer.createImage(textWidth, textSize);
        int height2 = bmp.bitmap.getHeight();
        // mainBuffer's canvas is retargeted to the new bitmap so drawString paints into it;
        // drawColor(0) clears it to transparent.
        view.mainBuffer.getCanvas().setBitmap(bmp.bitmap);
        view.mainBuffer.getCanvas().drawColor(0);
        view.mainBuffer.setColor(col);
        int dy = (int) view.mainBuffer.paint.descent() / 2;
        // Drawn with anchor 5 at x = half the width and y = half the height minus 1 minus half the
        // descent.
        view.mainBuffer.drawString(text, (textWidth / 2), (height2 / 2) - 1 - dy, 5);
        // The canvas must point back at mainBuffer's own bitmap, or later game drawing would land
        // in the sprite image.
        view.mainBuffer.getCanvas().setBitmap(view.mainBuffer.bitmap);
        // Releasing again resets state to 0, since setSpriteImage skips busy slots.
        releaseSprite(id);
        setSpriteImage(id, x, y, 0, 0, anchor, bmp);
        // As textImage and owned, the bitmap is recycled by releaseSprite and drawn by
        // drawSpriteFade without fading.
        sprites[id].textImage = bmp;
        sprites[id].id = id;
        sprites[id].owned = 1;
    }

     public void createOutlinedTextSprite(GameView view, int id, String text, int textSize, int col, int col2, int x, int y, int anchor) {
        if (sprites[id].defaultImage != null) {
            releaseSprite(id);
        }
        //draw the text with a shadow into a new image sized to the text
        view.mainBuffer.setTextSize(textSize, 1.0f);

        int textWidth = (int) view.mainBuffer.paint.measureText(text);
        // The height spans ascent to descent; ascent is negative, so the difference adds both
        // extents.
        int height = (int) (view.mainBuffer.paint.descent() - view.mainBuffer.paint.ascent());
        sprites[id].textImage = null;
        sprites[id].image = null;
        sprites[id].defaultImage = null;

        BitmapFrame bmp = view.mainBuffer.createImage(textWidth, height);
        int height2 = bmp.bitmap.getHeight();
        view.mainBuffer.getCanvas().setBitmap(bmp.bitmap);
        view.mainBuffer.getCanvas().drawColor(0);
        // The col2 copy is drawn 2 pixels right and down first, so the main text in col lands on
        // top of it.
        view.mainBuffer.setColor(col2);
        int dy = (int) view.mainBuffer.paint.descent() / 2;
        view.mainBuffer.drawString(text, (textWidth / 2) + 2, (height2 / 2) + 2 - dy, 5);
        view.mainBuffer.setColor(col);
        view.mainBuffer.drawString(text, (textWidth / 2), (height2 / 2) - dy, 5);

        view.mainBuffer.getCanvas().setBitmap(view.mainBuffer.bitmap);
        releaseSprite(id);
        setSpriteImage(id, x, y, 0, 0, anchor, bmp);
        sprites[id].textImage = bmp;
        sprites[id].id = id;
        sprites[id].owned = 1;
    }

}
