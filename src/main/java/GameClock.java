/** Game time in ms: DCHook adds each update's step; Animator times from it. */
public final class GameClock {
    /**
     * LastTickMark copies this value into mark on each reset and update.
     */
    public static long totalTime;
}
