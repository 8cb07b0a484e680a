package engine;

/**
 * Timing curves. Each takes the elapsed time and the duration in ms, and gives a value that runs
 * from 0 to the given amount as elapsed goes from 0 to duration, held at the amount afterwards.
 * move sets a path that wave follows; reset sets one on a single axis.
 */
public class Easing {
    float fromX;
    float fromY;
    float toX;
    float toY;
    int pathTime = 1;

    /** elapsed over duration, within 0..1. */
    static float progress(int elapsed, int duration) {
        if (duration <= 0) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / duration));
    }

    /** Linear. */
    public float value(int elapsed, int duration, int amount) {
        return progress(elapsed, duration) * amount;
    }

    /** Starts slowly and speeds up. */
    public float valueIn(int elapsed, int duration, int amount) {
        float p = progress(elapsed, duration);
        return p * p * amount;
    }

    /** Linear, in whole steps. */
    public int interpolate(int elapsed, int duration, int amount) {
        return (int) value(elapsed, duration, amount);
    }

    public int lerp(int elapsed, int duration, int amount) {
        return (int) value(elapsed, duration, amount);
    }

    public float lerpFloat(int elapsed, int duration, float amount) {
        return progress(elapsed, duration) * amount;
    }

    /** Starts fast and slows down to a stop. */
    public float ease(int elapsed, int duration, int amount) {
        float p = 1.0F - progress(elapsed, duration);
        return (1.0F - p * p) * amount;
    }

    /** Like ease: a rise that slows down as it ends. */
    public float riseFloat(int elapsed, int duration, int amount) {
        return ease(elapsed, duration, amount);
    }

    /** Slow at first, then faster, so what fades with it stays clear for a while. */
    public float fade(int elapsed, int duration, float amount) {
        float p = progress(elapsed, duration);
        return p * p * amount;
    }

    public int fade(int elapsed, int duration, int amount) {
        return (int) fade(elapsed, duration, (float) amount);
    }

    /** Up to amount over duration, then back down to 0 over the next duration, and so on. */
    public float pingPong(int elapsed, int duration, int amount) {
        if (duration <= 0) {
            return 0.0F;
        }
        int phase = Math.abs(elapsed) % (2 * duration);
        return (phase <= duration ? phase : 2 * duration - phase) * (float) amount / duration;
    }

    /** amount x sin(degrees x progress): with 180 degrees it rises to amount and comes back. */
    public float arc(int elapsed, int duration, int degrees, int amount) {
        return (float) (amount * Math.sin(Math.toRadians(degrees * progress(elapsed, duration))));
    }

    /** Sets the path wave follows: from x0, y0 to x1, y1 over duration. */
    public void move(int x0, int y0, int x1, int y1, int duration) {
        fromX = x0;
        fromY = y0;
        toX = x1;
        toY = y1;
        pathTime = duration;
    }

    /** Sets a path on one axis, from start to end over duration. */
    public void reset(int start, int end, int duration) {
        move(0, start, 0, end, duration);
    }

    /**
     * The y of the path at elapsed: it falls to the end, swings past it and settles there, like a
     * dropped sign on a spring.
     */
    public float wave(int elapsed) {
        float p = progress(elapsed, pathTime);
        float rest = 1.0F - p;
        float f = (float) (1.0F - rest * rest * Math.cos(2.5 * Math.PI * p));
        return fromY + (toY - fromY) * f;
    }
}
