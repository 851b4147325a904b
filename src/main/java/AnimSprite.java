/*
 * Plays a timed animation over a set of Segments, one of which is current at a time. setFrame
 * picks the segment and loop mode, reset rewinds it, advance moves the sub-frame index and the
 * time within it, and drawAt renders the current position. Segments are retained in Resources when
 * set and released through releaseFrames. drawAt either lets the segment draw itself or, when
 * tint, scale, angle, transform or repeat are in effect, first renders it into an off-screen
 * ImageCanvas and draws that, keeping reusable canvases in two static lists shared by all
 * instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimSprite {
    /**
     * All segments this sprite can show; setFrame takes currentFrame from this array by index.
     */
    private Segment[] frames;
    private Segment currentFrame;
    /**
     * Index of the current sub-frame inside currentFrame; elapsed is the time already spent in
     * that sub-frame.
     */
    private int frameIndex;
    private int elapsed;
    /**
     * When true, advance drops leftover time at each sub-frame boundary instead of carrying it
     * into the next sub-frame; every constructor that sets frames turns it on.
     */
    private boolean oneShot;
    /**
     * -2 takes the looping choice from the segment, -1 loops without end and 1 plays once; reset
     * copies it into repeatsLeft.
     */
    private int loopMode;
    /**
     * Counts passes down; 0 means finished, and -1 never reaches 0 because advance only decrements
     * positive values.
     */
    private int repeatsLeft;
    private static boolean cacheEnabled = true;
    /**
     * Canvases lent to a drawAt call in progress; spareBuffers holds those free for reuse. Both
     * lists are created on the first pooled draw.
     */
    private static Vector bufferPool;
    private static Vector spareBuffers;

    /**
     * Loop mode -2 is reachable only through this constructor, which copy also uses.
     */
    private AnimSprite(Segment[] frameArr) {
        super();
        setFrames(frameArr, -2);
    }

    public AnimSprite(Segment frame) {
        this(new Segment[]{frame});
    }

    public AnimSprite(Segment[] frameList, boolean reusable) {
        setFrames(frameList, reusable ? -1 : 1);
    }

    public AnimSprite(Segment slot, boolean reusable) {
        this(new Segment[]{slot}, reusable);
    }

    public AnimSprite() {
        super();
    }

    /**
     * The copy shares the segment array, retains each segment again and starts on segment 0 with
     * oneShot on, whatever position this sprite is in.
     */
    public final AnimSprite copy() {
        if (loopMode == -2) {
            return new AnimSprite(frames);
        }

        return new AnimSprite(frames, (loopMode == -1));
    }

    /**
     * Old segments are released before the new ones are retained; the sprite then starts on
     * segment 0 with oneShot on.
     */
    private void setFrames(Segment[] newFrames, int mode) {
        if (frames != null) {
            releaseFrames();
        }
        frames = newFrames;
        for (int j = newFrames.length; --j >= 0; ) {
            Segment slot = newFrames[j];
            Resources.retain(slot, 1);
        }
        setFrame(0, mode, true);
    }

    public final int getSubFrameCount() {
        return currentFrame.getFrameCount();
    }

    public final int getFrameSize() {
        return currentFrame.getTotalTime();
    }

    /**
     * Start time of the current sub-frame plus the time spent in it; drawAt samples segment params
     * at this position.
     */
    private int getCurrentPosition() {
        return (currentFrame.getFrameStart(frameIndex) + elapsed);
    }

    public final Segment getCurrentSprite() {
        return currentFrame;
    }

    /**
     * Seeks to time t from the start: with oneShot off, leftover time carries over boundaries.
     * Example: sub-frames of 100 each and t 250 give sub-frame 2 with elapsed 50.
     */
    public final void advanceOnce(int t) {
        reset(0);
        boolean flag = oneShot;
        oneShot = false;
        advance(t);
        oneShot = flag;
    }

    /**
     * Example: three sub-frames of 100, repeatsLeft 1, on sub-frame 2 with elapsed 50; advance(60)
     * makes elapsed 110, the index wraps to 3, repeatsLeft drops to 0, and the sprite stops on
     * sub-frame 2 with elapsed 99. With oneShot on, each crossed boundary zeroes elapsed, so a
     * call moves one sub-frame unless the next duration is 0.
     */
    public final void advance(int t) {
        int i = currentFrame.getFrameDuration(frameIndex);
        for (elapsed += t; elapsed >= i; i = currentFrame.getFrameDuration(frameIndex)) {
            elapsed = (elapsed - i);
            if (oneShot) {
                elapsed = 0;
            }
            int j = currentFrame.getFrameCount();
            if (++frameIndex >= j) {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                frameIndex = 0;
                // Clamping to the last tick of the last sub-frame keeps the final image showing
                // once the repeats run out.
                if (repeatsLeft == 0) {
                    frameIndex = j - 1;
                    elapsed = i - 1;
                    return;
                }
            }
        }
    }

    /**
     * When the segment has params, they are sampled at the current position: they offset x and y,
     * add to the angle, scale the context scale and may supply the tint.
     */
    public final void drawAt(int x, int y) {
        RenderContext ctx = AppUtil.getRenderContext();
        int tint = ctx.getColor();
        int angle = ctx.getAngle();
        int scaleX = ctx.getScaleX();
        int scaleY = ctx.getScaleY();
        int frameTime = getCurrentPosition();
        Segment seg = currentFrame;
        boolean flag;
        if (flag = this.currentFrame.hasParams()) {
            x += this.currentFrame.hasParams() ? currentFrame.getParam(1, getCurrentPosition(), hasMoreFrames()) : 0;
            y += this.currentFrame.hasParams() ? currentFrame.getParam(2, getCurrentPosition(), hasMoreFrames()) : 0;
            boolean playing = hasMoreFrames();
            int angleOffset = seg.getParam(5, frameTime, playing);
            // The segment's tint param is used only when the context tint is -8355712; any other
            // context tint wins.
            if (tint == -8355712) {
                tint = seg.getParam(0, frameTime, playing);
            }
            int paramScaleX = seg.getParam(3, frameTime, playing);
            int paramScaleY = seg.getParam(4, frameTime, playing);
            angle += angleOffset;
            // Scales are fixed point with 1024 as 1.0: a param of 512 on a context scale of 1024
            // gives 512, half size.
            scaleX = (paramScaleX * scaleX) >> 10;
            scaleY = (paramScaleY * scaleY) >> 10;
        }
        // Fully transparent: nothing to draw
        if ((tint & ~0xffffff) == 0) {
            return;
        }
        if (flag) {
            ctx.save();
            ctx.setColor(tint);
            ctx.setAngle(angle);
            ctx.setScale(scaleX, scaleY);
        }
        SpriteFrame part = seg.getFrame(frameIndex);
        int originX = seg.getOriginX();
        int originY = seg.getOriginY();
        boolean singleImage = false;
        int transform = 0;
        boolean needsBuffer = false;
        ImageCanvas buffer = null;
        // With any non-default context state, the sub-frame's commands are scanned; the first of
        // type 1, 5, 7 or 9 forces buffering and ends the scan, and other types are skipped.
        if (ctx.getColor() != -8355712
                || ctx.getScaleX() != 1024
                || ctx.getScaleY() != 1024
                || ctx.getAngle() != 0
                || ctx.getTransform() != 0
                || ctx.getRepeatX() > 1
                || ctx.getRepeatY() > 1) {
            int[][] parts;
            int partCount = (parts = part.getCommands()).length;
            if ((ctx.getRepeatX() > 1) || (ctx.getRepeatY() > 1)) {
                needsBuffer = true;
            }
            for (int k = 0; k < partCount; k++) {
                int[] data;
                switch ((data = parts[k])[0]) {
                    case 1:
                    case 5:
                        // A lone image command is drawn straight from its source image, with the
                        // negated command offsets as origin and flag bits 1 and 2 as the
                        // transform, so no canvas is rendered.
                        if (partCount == 1) {
                            singleImage = true;
                            originX = -data[1];
                            originY = -data[2];
                            buffer = Resources.getImage(data[3]);
                            int flags;
                            if (((flags = data[4]) & 1) != 0) {
                                transform = 1;
                            }
                            if ((flags & 2) != 0) {
                                transform |= 2;
                            }
                        }
                        break;
                    case 7:
                    case 9:
                        break;
                    default:
                        continue;
                }
                needsBuffer = true;
                k = partCount;
            }
        }
        // tint already includes any param tint, so a segment tint also forces buffering.
        if (tint != -8355712) {
            needsBuffer = true;
        }
        if (!needsBuffer) {
            seg.draw(x, y, frameTime);
            if (flag) {
                ctx.restore();
            }
            return;
        }
        // Static segments with caching on render into the sub-frame's own bounds image instead of
        // a pooled canvas, and that image never enters the pool lists.
        boolean mustCache = AnimSprite.cacheEnabled && seg.isStatic();
        if (!singleImage) {
            int w = seg.getWidth();
            int h = seg.getHeight();
            if (!mustCache) {
                if (bufferPool == null) {
                    bufferPool = new Vector();
                    spareBuffers = new Vector();
                }
                boolean found = false;
                buffer = null;
                // Takes the last spare canvas at least w by h; a new canvas is made 20 percent
                // larger in each direction, e.g. 100 by 50 gives 120 by 60, so slightly larger
                // sprites can reuse it later.
                for (int n = spareBuffers.size(); --n >= 0; ) {
                    (buffer = (ImageCanvas) spareBuffers.elementAt(n)).setClip(0, 0, 0);
                    if ((w <= buffer.getWidth()) && (h <= buffer.getHeight())) {
                        spareBuffers.removeElementAt(n);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    buffer = new ImageCanvas((w * 12) / 10, (h * 12) / 10);
                }
                if ((w != buffer.image.getWidth()) || (h != buffer.getHeight())) {
                    buffer.setClip(0, w, h);
                }
                // While drawing, the buffer moves from the spare list to bufferPool, so a nested
                // draw cannot take the same buffer. The end of drawAt returns it.
                bufferPool.addElement(buffer);
            } else {
                buffer = part.getBoundsImage();
            }
            boolean batched = false;
            // Sub-frames without animations skip re-rendering when the context reports the canvas
            // as cached.
            if (!part.hasAnimations()) {
                batched = ctx.isCached(buffer);
            }
            if (!batched) {
                // The segment is drawn into the canvas with a reset context that keeps only the
                // flags, at origin 0,0; restore brings back the caller's target and transforms.
                ctx.save();
                int savedFlags = ctx.getFlags();
                ctx.reset();
                ctx.setFlags(savedFlags);
                ctx.prepareBuffer(buffer, w, h);
                ctx.setOrigin(0, 0);
                ctx.setTarget(buffer);
                seg.draw(originX, originY, frameTime);
                ctx.restore();
            }
        }
        // The caller's origin moves to x,y only for this draw; offsetting by the negated origin
        // puts the segment's anchor at x,y.
        int savedX = ctx.getOriginX();
        int savedY = ctx.getOriginY();
        ctx.setOrigin(x, y);
        ctx.drawBuffer(buffer, -originX, -originY, transform, 20);
        ctx.setOrigin(savedX, savedY);
        if (!mustCache && !singleImage) {
            bufferPool.removeElement(buffer);
            spareBuffers.addElement(buffer);
        }
        if (flag) {
            ctx.restore();
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        RenderContext ctx = AppUtil.getRenderContext();
        ctx.setGraphics(g);
        drawAt(x, y);
    }

    /**
     * value indexes frames; mode becomes loopMode and the sprite rewinds to sub-frame 0.
     */
    public final void setFrame(int value, int mode, boolean oneShot) {
        currentFrame = frames[value];
        loopMode = mode;
        this.oneShot = oneShot;
        reset(0);
    }

    /**
     * Linear search by identity; the result is the index setFrame accepts.
     */
    public final int getSpriteIndex() {
        int i;
        for (i = 0; currentFrame != frames[i]; i++) {
        }
        return i;
    }

    public final int getFrameTotal() {
        return frames.length;
    }

    /**
     * statey is the sub-frame to start at. Mode -2 plays once unless the segment loops, which
     * gives repeatsLeft -1.
     */
    public final void reset(int statey) {
        frameIndex = statey;
        repeatsLeft = loopMode;
        if (loopMode == -2) {
            repeatsLeft = 1;
            if (currentFrame.isLooping()) {
                repeatsLeft = -1;
            }
        }
        elapsed = 0;
    }

    public final boolean isFinished() {
        if (repeatsLeft == 0) {
            return true;
        }
        return false;
    }

    public final int getAnchorX() {
        return currentFrame.getOriginX();
    }

    public final int getAnchorY() {
        return currentFrame.getOriginY();
    }

    public final int getBoundsWidth() {
        return currentFrame.getWidth();
    }

    public final int getBoundsHeight() {
        return currentFrame.getHeight();
    }

    public final int getPartCount() {
        int i = frameIndex;
        return currentFrame.getFrame(i).getPartCount();
    }

    /**
     * Releases every segment, then lets Resources drop unused ones; frames becomes null, so a
     * second call does nothing.
     */
    public final void releaseFrames() {
        if (frames != null) {
            for (int i = frames.length; --i >= 0; ) {
                frames[i].release();
            }
            Resources.releaseUnused();
            frames = null;
        }
    }

    /**
     * Frees the bounds images of every sub-frame of the current segment only; drawAt uses these as
     * cached canvases.
     */
    public final void releaseParts() {
        if (currentFrame != null) {
            for (int i = 0; i < currentFrame.getFrameCount(); i++) {
                currentFrame.getFrame(i).releaseBounds();
            }
        }
    }

    public static void setAngle(int angle) {
        AppUtil.getRenderContext().setAngle(angle);
    }

    /**
     * False once finished, or on the last pass at the last sub-frame; drawAt passes it to getParam
     * with the position.
     */
    private boolean hasMoreFrames() {
        return ((repeatsLeft != 0)
                && ((repeatsLeft != 1) || (frameIndex != (currentFrame.getFrameCount() - 1))));
    }
}
