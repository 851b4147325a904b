/** The time of the last match tick: the ms counted since reset and the game time it was taken at. */
public final class LastTickMark {
    static int elapsed;
    static long mark;

    public static void reset() {
        elapsed = 0;
        mark = GameClock.totalTime;
    }

    public static void update(int delta) {
        // elapsed only sums the deltas passed in; the game clock just stamps when the last one
        // came.
        elapsed += delta;
        mark = GameClock.totalTime;
    }
}
