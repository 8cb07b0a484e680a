/*
 * Holds Bitmaps in insertion order, each wrapped in a named CachedFrame whose BitmapFrame index
 * equals its position in the list; clear recycles every held bitmap and empties the list.
 */
package image.decoder;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FrameCache {
    ArrayList<CachedFrame> frames = new ArrayList<>();

    public void clear() {
        for (int i = 0; i < this.frames.size(); i++) {
            CachedFrame frame = this.frames.get(i);
            if (frame != null) {
                frame.release();
            }
        }
        this.frames.clear();
    }

    public void addFrame(Bitmap b, String name) {
        CachedFrame f = new CachedFrame(b, name);
        // The size is read before add, so the first frame gets index 0, the next 1.
        f.bitmap.index = this.frames.size();
        this.frames.add(f);
    }

    public class CachedFrame {
        public BitmapFrame bitmap;
        public String name;

        public CachedFrame(Bitmap b, String name) {
            this.bitmap = new BitmapFrame(b);
            this.name = name;
        }

        /**
         * Drops both references afterwards, so a repeated release does nothing.
         */
        public void release() {
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
            this.name = null;
        }
    }
}
