/**
 * A timer on GameClock.totalTime. start(value, ms, loop, mode): mode 1 rises from 0 to value over
 * ms, mode 2 falls from value to 0, mode 3 goes up and back down; loop repeats the curve.
 * One never started is done.
 */
public final class Animator {
    public int value;
    public boolean running;
    private long startTime;
    private int duration;
    private boolean loop;
    private int mode;

    public final void start(int value, int ms, boolean loop, int mode) {
        this.value = value;
        this.duration = ms;
        this.loop = loop;
        this.mode = mode;
        startTime = GameClock.totalTime;
        running = true;
    }

    private int elapsed() {
        return (int) (GameClock.totalTime - startTime);
    }

    /** True once the first pass is over, or when never started. */
    public final boolean isDone() {
        return !running || elapsed() >= duration;
    }

    /** Starts the current curve again from now. */
    public final void reset() {
        startTime = GameClock.totalTime;
    }

    /** The current value of the curve, 0 to value. */
    public final int progress() {
        if (!running || duration <= 0) {
            return 0;
        }
        int t = elapsed();
        if (t < 0) {
            t = 0;
        }
        t = loop ? t % duration : Math.min(t, duration);
        switch (mode) {
            case 2:
                return value - value * t / duration;
            case 3:
                t = 2 * value * t / duration;
                return t > value ? 2 * value - t : t;
            default:
                return value * t / duration;
        }
    }
}
