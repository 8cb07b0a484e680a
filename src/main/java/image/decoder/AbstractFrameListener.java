/*
 * Empty abstract base that implements FrameListener but leaves onFrame to subclasses.
 */
package image.decoder;

public abstract class AbstractFrameListener implements FrameListener {
}
