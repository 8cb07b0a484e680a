/*
 * Wraps an Android Bitmap with a frame index and a placement rectangle, and frees the pixels on an
 * explicit recycle or, failing that, at finalization.
 */
package image.decoder;

import android.graphics.Bitmap;

public class BitmapFrame {
    public Bitmap bitmap;
    public int height;
    public int index;
    public int left;
    public int top;
    public int width;

    public BitmapFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.left = 0;
        this.top = 0;
        // Placement defaults to the whole bitmap at the origin.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    BitmapFrame() {
    }

    public void recycle() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            // Nulling the field makes a later recycle or finalize skip it.
            this.bitmap = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = null;
    }
}
