/*
 * Tests AnimSprite timing on a segment built in memory, where frame i holds i parts so
 * getPartCount tells the frame. It covers looping, one-shot stepping, counted passes, and the end
 * of segments loaded through Resources. It also checks that RenderContext.drawBuffer turns and
 * tints a row of pixels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class SpriteTest {
    /** Frames of 100, 200 and 300 ms; frame i has i parts, so getPartCount tells the frame. */
    private static Segment segment() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The layout is a leading byte, a long, and the frame count 3. Each frame then has a
        // duration short (100, 200, 300), a short, its part count i, and i*5+2 zero bytes.
        d.write(0);
        d.writeLong(0);
        d.write(3);
        for (int i = 0; i < 3; i++) {
            d.writeShort(100 * (i + 1));
            d.writeShort(0);
            d.write(i);
            d.write(new byte[i * 5 + 2]);
        }
        return new Segment(null, b.toByteArray(), false);
    }

    @Test
    public void advanceCrossesFramesAndKeepsTheRest() throws Exception {
        AnimSprite a = new AnimSprite(segment(), true);
        a.setFrame(0, -1, false);
        a.advance(99);
        assertEquals(0, a.getPartCount());
        // 99 + 351 = 450 ms is 100 + 200 + 150, which lands 150 ms into frame 2 with the leftover
        // time kept.
        a.advance(351);
        assertEquals(2, a.getPartCount());
        a.advance(149);
        assertEquals(2, a.getPartCount());
        // 600 ms completes the 100 + 200 + 300 cycle. Count -1 loops back to frame 0 without
        // finishing.
        a.advance(1);
        assertEquals(0, a.getPartCount());
        assertFalse(a.isFinished());
        // one-shot (as constructed): one frame per advance, the rest dropped
        a = new AnimSprite(segment(), true);
        // 450 ms moves only to frame 1. 199 more ms stays inside its 200 ms, which shows the
        // excess was dropped.
        a.advance(450);
        assertEquals(1, a.getPartCount());
        a.advance(199);
        assertEquals(1, a.getPartCount());
    }

    @Test
    public void playsTheGivenNumberOfPasses() throws Exception {
        AnimSprite a = new AnimSprite(segment(), true);
        a.setFrame(0, 2, false);
        // Two passes of 600 ms each: at 600 ms the sprite is back on frame 0, and at exactly 1200
        // ms it finishes.
        a.advance(600);
        assertEquals(0, a.getPartCount());
        a.advance(599);
        assertFalse(a.isFinished());
        a.advance(1);
        assertTrue(a.isFinished());
        // Once finished, further time leaves it on the last frame. reset(0) clears the finished
        // flag.
        a.advance(1000);
        assertEquals(2, a.getPartCount());
        a.reset(0);
        assertFalse(a.isFinished());
    }

    @Test
    public void splashEndsAfterOnePassAndLoopsDoNot() {
        Resources.init();
        Segment[] s = Resources.loadSegments(new int[]{196612, 196613, 196612});
        // A repeated id in the list gives the same Segment instance.
        assertSame(s[0], s[2]);
        AnimSprite splash = new AnimSprite(new Segment[]{s[0]}, false);
        for (int i = 0; i < 7; i++) {
            splash.advance(200);
        }
        // 1400 ms leaves the splash running and 1600 ms ends it, so its single pass lasts over
        // 1400 and at most 1600 ms.
        assertFalse(splash.isFinished());
        splash.advance(200);
        assertTrue(splash.isFinished());
        AnimSprite bubbles = new AnimSprite(s[1]);
        bubbles.advanceOnce(100000);
        // The single-segment constructor loops, so even 100 s never finishes it.
        assertFalse(bubbles.isFinished());
    }

    @Test
    public void drawBufferTurnsAndTintsPixels() {
        Device.start();
        ImageCanvas src = new ImageCanvas(4, 1);
        // -1 fills all four source pixels with opaque white, so the expected colour comes from the
        // tint set below.
        java.util.Arrays.fill(src.getPixels(), -1);
        ImageCanvas dst = new ImageCanvas(20, 20);
        RenderContext ctx = new RenderContext();
        ctx.setTarget(dst);
        ctx.setOrigin(10, 10);
        ctx.setColor(0xff408000);
        ctx.setAngle(16384);
        ctx.drawBuffer(src, 0, 0, 0, 20);
        int[] px = dst.getPixels();
        // a quarter turn puts the row (10..13, 10) into the column (9, 10..13)
        for (int y = 10; y < 14; y++) {
            assertEquals(0xff7fff00, px[y * 20 + 9]);
        }
        // Nothing is drawn past the fourth pixel, and the unturned row positions stay empty.
        assertEquals(0, px[14 * 20 + 9]);
        assertEquals(0, px[10 * 20 + 10]);
        assertEquals(0, px[10 * 20 + 13]);
    }
}
