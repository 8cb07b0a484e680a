/*
 * Gives a float's absolute value by negating values below zero.
 */
package engine;

public class MathUtil {
    public static float abs(float value) {
        return value < 0 ? -value : value;
    }
}
