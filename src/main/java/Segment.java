import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A timed sequence of SpriteFrames, read from resource /res/id (big-endian):
 * <pre>
 * byte  flags            1: loops, 2: per-frame parameters follow the frames
 * short width, height    the box every frame draws in
 * short originX, originY the sprite's position inside that box
 * byte  frameCount       then per frame: short duration (ms), one SpriteFrame.load record
 * parameters 0 to 5      per parameter: byte keyCount, then keyCount times (short time, int value)
 * </pre>
 * Parameters: 0 tint (ARGB, see RenderContext), 1 x, 2 y, 3 scale x, 4 scale y (1024 = 1.0),
 * 5 angle (65536 a turn). Values between keys are linear (per channel for the tint); before the
 * first key the first value holds; a parameter without keys keeps its neutral value.
 */
public final class Segment {
    /**
     * Returned by getParam for a parameter that has no keys. It is indexed by parameter number, so
     * scale x and y (3 and 4) default to 1024, which is 1.0.
     */
    private static final int[] NEUTRAL = {-8355712, 0, 0, 1024, 1024, 0};
    final Integer key;
    int refs;
    private int flags;
    private int width;
    private int height;
    private int originX;
    private int originY;
    private int total;
    private SpriteFrame[] frames;
    private int[] starts;
    private int[] durations;
    private int[][] keys;

    /**
     * Reads the fields in the documented order, so a change to that order breaks every field after
     * it. total accumulates the durations, so starts hold running sums: durations 100, 50, 200
     * give starts 0, 100, 150 and total 350.
     */
    Segment(Integer key, byte[] data, boolean gray) throws IOException {
        this.key = key;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // read() yields the byte unsigned (0 to 255). Past the end of data it returns -1 instead
        // of throwing.
        flags = in.read();
        width = in.readShort();
        height = in.readShort();
        originX = in.readShort();
        originY = in.readShort();
        // The frame count is one unsigned byte, so a segment has 0 to 255 frames.
        int n = in.read();
        frames = new SpriteFrame[n];
        starts = new int[n];
        durations = new int[n];
        for (int i = 0; i < n; i++) {
            // readShort is signed, so a duration above 32767 ms reads as negative.
            durations[i] = in.readShort();
            starts[i] = total;
            total += durations[i];
            frames[i] = new SpriteFrame(false, this);
            frames[i].load(in, gray);
        }
        if ((flags & 2) != 0) {
            // Keys are read only when flag 2 is set. Otherwise keys stays null, and getParam must
            // not be called; hasParams tells which case applies.
            keys = new int[6][];
            for (int p = 0; p < 6; p++) {
                // Keys are stored as flat pairs: the even index holds the time and the odd index
                // the value. getParam expects the times in ascending order.
                int[] k = keys[p] = new int[in.read() * 2];
                for (int j = 0; j < k.length; j += 2) {
                    k[j] = in.readShort();
                    k[j + 1] = in.readInt();
                }
            }
        }
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final SpriteFrame getFrame(int i) {
        return frames[i];
    }

    public final int getFrameDuration(int i) {
        return durations[i];
    }

    public final int getFrameStart(int i) {
        return starts[i];
    }

    public final int getTotalTime() {
        return total;
    }

    public final boolean isLooping() {
        return (flags & 1) != 0;
    }

    /** A single frame: its drawing can be kept in the frame's bounds image. */
    public final boolean isStatic() {
        return frames.length == 1;
    }

    public final boolean hasParams() {
        return keys != null;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    /**
     * Parameter n at time ms into the segment. After the last key the last value holds, except
     * while playing (more frames or passes follow): then it runs on toward the first value, which
     * it reaches at the total time, so a repeating pass joins up.
     */
    public final int getParam(int n, int time, boolean playing) {
        // Precondition: hasParams() is true.
        int[] k = keys[n];
        if (k.length == 0) {
            return NEUTRAL[n];
        }
        if (time <= k[0]) {
            return k[1];
        }
        // last is the index of the last key's time.
        int last = k.length - 2;
        for (int j = 0; j < last; j += 2) {
            if (time < k[j + 2]) {
                // Values are linear between neighbouring keys: keys (0, 0) and (100, 1000) give
                // 250 at time 25.
                return mix(n, k[j + 1], k[j + 3], time - k[j], k[j + 2] - k[j]);
            }
        }
        // The span total - k[last] must be positive, hence the check. With keys ending at (300,
        // 400), a first value of 0 and total 400, time 350 gives 200.
        if (playing && total > k[last]) {
            return mix(n, k[last + 1], k[1], time - k[last], total - k[last]);
        }
        return k[last + 1];
    }

    private static int mix(int n, int a, int b, int t, int span) {
        if (n != 0) {
            // The long product keeps (b - a) * t from overflowing an int.
            return a + (int) ((long) (b - a) * t / span);
        }
        // For the tint, each of the four 8-bit channels (alpha included) is mixed on its own, so
        // no carry crosses into the next channel. A channel going from 0 to 255 gives 127 halfway.
        int c = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = (a >>> s) & 255;
            c |= (ca + (((b >>> s) & 255) - ca) * t / span) << s;
        }
        return c;
    }

    /** Draws the frame showing at time ms with its origin at (x, y) of the render context's target. */
    public final void draw(int x, int y, int time) {
        // Picks the last frame that starts at or before time. A time below 0 shows frame 0, and a
        // time past total stays on the last frame, with no wrap. At least one frame is needed.
        int i = frames.length - 1;
        while (i > 0 && starts[i] > time) {
            i--;
        }
        frames[i].draw(x, y, time);
    }

    /** Drops one reference; Resources.releaseUnused frees the segment when none are left. */
    public final void release() {
        refs--;
    }
}
