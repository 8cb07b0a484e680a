package data;

/** Play statistics of a view; nothing is counted yet. */
public class Stats {
}
