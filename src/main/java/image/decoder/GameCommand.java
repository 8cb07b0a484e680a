package image.decoder;

import android.view.MotionEvent;

/**
 * A touch taken from a MotionEvent on the UI thread, for the render thread: type is the masked
 * action (0 down, 1 up, 2 move, 5 and 6 pointer down and up), x and y in logical coordinates.
 * slots holds one entry per pointer (at least two), each with the event's action for a pointer
 * that takes part in it and -1 for none.
 */
public class GameCommand {
    public int type;
    public int x;
    public int y;
    public Slot[] slots;

    public GameCommand(MotionEvent event) {
        type = event.getActionMasked();
        x = (int) (event.getX() / BaseView.scaleX);
        y = (int) (event.getY() / BaseView.scaleY);
        slots = new Slot[Math.max(2, event.getPointerCount())];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
            slots[i].value = i < event.getPointerCount() ? type : -1;
        }
    }

    public static class Slot {
        public int value;
    }
}
