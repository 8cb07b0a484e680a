package image.decoder;

import java.util.ArrayList;

/**
 * The touch state the scenes read: buttons 0 touch down, 1 drag point, 2 release, 4 last button
 * hit, 5 action latch, 6 two-finger. active is true between a press and its release.
 */
public class InputState {
    public ButtonState[] buttons = new ButtonState[7];
    public boolean active;
    /** The commands handled this frame; a null entry starts each pass of processCommands. */
    ArrayList<GameCommand> commands = new ArrayList<>();

    public InputState() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new ButtonState();
        }
    }

    public void enqueue(GameCommand command) {
        commands.add(command);
    }

    /** Ends the frame: the handled commands are dropped, and command, if any, starts the next. */
    public void update(GameCommand command) {
        commands.clear();
        if (command != null) {
            commands.add(command);
        }
    }

    public static class ButtonState {
        public int x;
        public int y;
        public boolean pressed;
        public int id;
    }
}
