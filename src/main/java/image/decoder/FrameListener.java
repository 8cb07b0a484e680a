/*
 * Callback with one method, onFrame, taking an int.
 */
package image.decoder;

public interface FrameListener {
    void onFrame(int i);
}
