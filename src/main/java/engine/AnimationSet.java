package engine;

import android.graphics.Bitmap;

import image.decoder.BinReader;
import image.decoder.BitmapFrame;
import image.decoder.DrawBuffer;
import image.decoder.FrameCache;

/**
 * Animations: frame sets read from a data file (BinReader) cut out of one image.
 */
public class AnimationSet {

    public static class Animation {
        /** The sets and frames; shared by every animation of one data file. */
        public BinReader.BinFile data;
        public BitmapFrame image;
        /** The size of image against the one the data was made for. */
        public float scale = 1.0F;

        public int frameCount(int set) {
            return data.header.frames[set].count;
        }

        /**
         * Gives this animation a copy of its image scaled by scale, kept in cache under name. The
         * shared data and the source image are left as they were.
         */
        public void resize(DrawBuffer buffer, float scale, boolean filter, String name, FrameCache cache) {
            Bitmap source = image.bitmap;
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), filter);
            // The cache owns the bitmap: clearing it recycles the image with the other frames.
            cache.addFrame(scaled, name);
            image = new BitmapFrame(scaled);
            this.scale = scale;
        }
    }
}
