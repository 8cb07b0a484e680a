package engine;

/** Settings stored as numbers: any value but 0 is on. */
public class Flags {
    public static boolean isOn(float value) {
        return value != 0;
    }
}
