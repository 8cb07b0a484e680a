package engine;

/** The view's painter; GameView makes it and drops it on release. Nothing draws through it yet. */
public class Painter {
}
