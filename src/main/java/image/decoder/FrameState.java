/*
 * Records a frame index, its data offset from an animation header, a length and a read position.
 */
package image.decoder;

public class FrameState implements Cloneable {
    public int index;
    public int length;
    public int offset;
    public int position;

    public FrameState copy() throws CloneNotSupportedException {
        // All four fields are ints, so the clone shares nothing with the original.
        return (FrameState) clone();
    }

    public void set(engine.AnimationSet.Animation animation, int frameIndex, int length) {
        this.position = 0;
        // frameIndex must lie within the header's frames array.
        this.offset = animation.data.header.frames[frameIndex].offset;
        this.index = frameIndex;
        this.length = length;
    }
}
