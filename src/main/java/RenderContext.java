import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing state every sprite draws through (one shared instance, AppUtil.getRenderContext):
 * the target (the screen Graphics or an off-screen ImageCanvas), an absolute origin, the tint,
 * angle, scale and flags, kept on a save/restore stack. Transform and repeat are never set: they
 * stay at none.
 * The tint is ARGB with 0x80 as 1.0 per colour channel, so -8355712 (0xff808080) leaves pixels as
 * they are; its alpha scales the pixels' alpha. The angle is 8.8 fixed point on a 256-step turn
 * (a turn is 65536, as Fish passes its path angle << 8). Scales are 1024 = 1.0. Rotation
 * and scale turn around the origin.
 */
public final class RenderContext {
    private Graphics g;
    private ImageCanvas target;
    /**
     * The neutral state reset copies in: tint 0x80 per channel, scale 1024, everything else 0.
     */
    private static final int[] NONE = {0, 0, -8355712, 0, 1024, 1024, 0};
    // origin x, y, colour, angle, scale x, y, flags
    private int[] state = new int[7];
    /**
     * Seven ints per level, so 112 ints and 32 target slots allow 16 nested saves.
     */
    private int[] stack = new int[112];
    private Object[] targets = new Object[32];
    private int depth;
    // The pixels drawn to the screen, kept between draws
    private int[] scratch = new int[0];

    public RenderContext() {
        reset();
    }

    public final void setGraphics(Graphics g) {
        this.g = g;
        // A new screen Graphics always drops the off-screen target.
        target = null;
    }

    /** Draws into buffer's pixels until restore, or until setGraphics. */
    public final void setTarget(ImageCanvas buffer) {
        target = buffer;
    }

    /**
     * Sets buffer's size to w x h and clears it to transparent. Unless flag 1 is set, the drawing
     * that follows is kept: isCached then reports it until the buffer's size is set again.
     */
    public final void prepareBuffer(ImageCanvas buffer, int w, int h) {
        buffer.setClip(0, w, h);
        int[] px = buffer.getPixels();
        int stride = buffer.image.getWidth();
        for (int y = 0; y < h; y++) {
            // Only the w x h corner is cleared; the rows step by the image's full width.
            for (int x = y * stride, end = x + w; x < end; x++) {
                px[x] = 0;
            }
        }
        // Read from the current flags, so setFlags must come before prepareBuffer.
        buffer.cached = (state[6] & 1) == 0;
    }

    public final boolean isCached(ImageCanvas buffer) {
        return buffer.cached;
    }

    public final void save() {
        // The Graphics and the target are saved with the state, so restore also sends drawing back
        // to the same place.
        System.arraycopy(state, 0, stack, depth * 7, 7);
        targets[depth * 2] = g;
        targets[depth * 2 + 1] = target;
        depth++;
    }

    public final void restore() {
        // Each restore must pair with an earlier save.
        depth--;
        System.arraycopy(stack, depth * 7, state, 0, 7);
        g = (Graphics) targets[depth * 2];
        target = (ImageCanvas) targets[depth * 2 + 1];
    }

    /** Back to origin 0, no tint, angle 0, scale 1.0, flags 0. */
    public final void reset() {
        System.arraycopy(NONE, 0, state, 0, 7);
    }

    public final void setOrigin(int x, int y) {
        state[0] = x;
        state[1] = y;
    }

    public final int getOriginX() {
        return state[0];
    }

    public final int getOriginY() {
        return state[1];
    }

    public final void setColor(int argb) {
        state[2] = argb;
    }

    public final int getColor() {
        return state[2];
    }

    public final void setAngle(int angle) {
        state[3] = angle;
    }

    public final int getAngle() {
        return state[3];
    }

    public final void setScale(int sx, int sy) {
        state[4] = sx;
        state[5] = sy;
    }

    public final int getScaleX() {
        return state[4];
    }

    public final int getScaleY() {
        return state[5];
    }

    public final int getTransform() {
        return 0;
    }

    public final int getRepeatX() {
        return 1;
    }

    public final int getRepeatY() {
        return 1;
    }

    /** Flag 1: buffers are redrawn on every draw instead of being kept. */
    public final void setFlags(int flags) {
        state[6] = flags;
    }

    public final int getFlags() {
        return state[6];
    }

    public final int getClipX() {
        // An off-screen target is clipped to its whole size from 0, 0.
        return target != null ? 0 : g.getClipX();
    }

    public final int getClipY() {
        return target != null ? 0 : g.getClipY();
    }

    public final int getClipWidth() {
        return target != null ? target.getWidth() : g.getClipWidth();
    }

    public final int getClipHeight() {
        return target != null ? target.getHeight() : g.getClipHeight();
    }

    /**
     * Draws img at (x, y) from the origin with a Sprite transform (0 to 3) and a Graphics anchor;
     * tint, angle and scale are not applied.
     */
    public final void drawImage(ImageCanvas img, int x, int y, int transform, int anchor) {
        // Only an immutable image bound for the screen takes the host's drawRegion; mutable images
        // and off-screen targets go through the pixel loop.
        if (target == null && !img.image.isMutable()) {
            g.drawRegion(img.image, 0, 0, img.getWidth(), img.getHeight(), transform, state[0] + x, state[1] + y, anchor);
        } else {
            draw(img, x, y, transform, anchor, false);
        }
    }

    /** Like drawImage, with the context's scale, angle and tint done on the pixels. */
    public final void drawBuffer(ImageCanvas buffer, int x, int y, int transform, int anchor) {
        draw(buffer, x, y, transform, anchor, true);
    }

    private void draw(ImageCanvas img, int x, int y, int transform, int anchor, boolean effects) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = img.getPixels();
        int stride = img.image.getWidth();
        // Without effects the tint, scale and angle stay neutral whatever the context holds.
        int tint = effects ? state[2] : -8355712;
        int sx = effects ? state[4] : 1024;
        int sy = effects ? state[5] : 1024;
        // The anchor moves the corner in unscaled pixels, before scale and angle act around the
        // origin.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // This also keeps the divides by sx and sy below from seeing 0.
        if (sx == 0 || sy == 0 || w == 0 || h == 0) {
            return;
        }
        // cos and sin in 16.16; the box of the four turned corners bounds the pixels to visit
        double a = effects ? state[3] * Math.PI / 32768 : 0;
        int cos = (int) (Math.cos(a) * 65536);
        int sin = (int) (Math.sin(a) * 65536);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int c = 0; c < 4; c++) {
            // x * sx has 10 fractional bits; << 6 makes it 16.16, and times the 16.16 cosine there
            // are 32 fractional bits, hence >> 32.
            long px = (long) ((c & 1) == 0 ? x : x + w) * sx << 6;
            long py = (long) ((c & 2) == 0 ? y : y + h) * sy << 6;
            int rx = (int) ((px * cos - py * sin) >> 32);
            int ry = (int) ((px * sin + py * cos) >> 32);
            x0 = Math.min(x0, rx);
            y0 = Math.min(y0, ry);
            // The max side is exclusive, so one pixel is added past the last corner.
            x1 = Math.max(x1, rx + 1);
            y1 = Math.max(y1, ry + 1);
        }
        // Keep to the clip, in the target's coordinates
        int ox = state[0];
        int oy = state[1];
        // Clip edges are in target coordinates; subtracting the origin brings them into the same
        // frame as x0..x1.
        x0 = Math.max(x0, getClipX() - ox);
        y0 = Math.max(y0, getClipY() - oy);
        x1 = Math.min(x1, getClipX() + getClipWidth() - ox);
        y1 = Math.min(y1, getClipY() + getClipHeight() - oy);
        int bw = x1 - x0;
        int bh = y1 - y0;
        if (bw <= 0 || bh <= 0) {
            return;
        }
        // The scratch array only grows and is reused by later draws.
        if (target == null && scratch.length < bw * bh) {
            scratch = new int[bw * bh];
        }
        int[] out = target != null ? target.getPixels() : scratch;
        int outStride = target != null ? target.image.getWidth() : bw;
        int ta = tint >>> 24;
        int tr = (tint >> 16) & 255;
        int tg = (tint >> 8) & 255;
        int tb = tint & 255;
        for (int j = 0; j < bh; j++) {
            // Pixel centres, turned back by the angle and unscaled, in 16.16
            long fy = ((long) (y0 + j) << 16) + 32768;
            for (int i = 0; i < bw; i++) {
                long fx = ((long) (x0 + i) << 16) + 32768;
                // The inverse turn: the same cos and sin, with the signs of the sine terms
                // swapped.
                long rx = (fx * cos + fy * sin) >> 16;
                long ry = (fy * cos - fx * sin) >> 16;
                // << 10 then / sx undoes the scale, with 1024 as 1.0: at sx 2048 and x 0, box
                // pixel 20 (20.5 in 16.16) maps to column 10.
                int u = (int) ((rx << 10) / sx >> 16) - x;
                int v = (int) ((ry << 10) / sy >> 16) - y;
                // Off the image, the screen copy must be cleared, since scratch still holds the
                // last draw; a target keeps what lies under.
                if (u < 0 || v < 0 || u >= w || v >= h) {
                    if (target == null) {
                        out[j * bw + i] = 0;
                    }
                    continue;
                }
                // Sprite transforms 0 to 3 split into bits: 2 mirrors the columns, 1 the rows, 3
                // does both.
                if ((transform & 2) != 0) {
                    u = w - 1 - u;
                }
                if ((transform & 1) != 0) {
                    v = h - 1 - v;
                }
                int p = src[v * stride + u];
                // Each channel is multiplied by its tint over 0x80 and clamped: channel 200 with
                // tint 0x40 gives 100, with 0xff it gives 255. Alpha is scaled by ta / 255.
                if (tint != -8355712) {
                    p = (((p >>> 24) * ta / 255) << 24)
                            | (Math.min(255, ((p >> 16) & 255) * tr >> 7) << 16)
                            | (Math.min(255, ((p >> 8) & 255) * tg >> 7) << 8)
                            | Math.min(255, (p & 255) * tb >> 7);
                }
                int alpha = p >>> 24;
                if (target == null) {
                    // The screen copy keeps raw pixels; blending with the screen is left to the
                    // alpha-aware image drawn below.
                    out[j * bw + i] = p;
                } else if (alpha == 255) {
                    out[(oy + y0 + j) * outStride + ox + x0 + i] = p;
                } else if (alpha != 0) {
                    // Source over: blend the colour and add up the coverage
                    int at = (oy + y0 + j) * outStride + ox + x0 + i;
                    int d = out[at];
                    int da = d >>> 24;
                    // Coverage adds up as a + da(1 - a): 128 over 255 gives 128 + 255 * 127 / 255
                    // = 255. oa is at least alpha, so it is never 0 here.
                    int oa = alpha + da * (255 - alpha) / 255;
                    int rgb = 0;
                    for (int s = 0; s <= 16; s += 8) {
                        int sc = (p >> s) & 255;
                        int dc = (d >> s) & 255;
                        // Colours are straight, not premultiplied: each is weighted by its
                        // coverage, then divided by the result's alpha.
                        rgb |= ((sc * alpha + dc * da * (255 - alpha) / 255) / oa) << s;
                    }
                    out[at] = oa << 24 | rgb;
                }
            }
        }
        if (target == null) {
            // An image rather than drawRGB, which some hosts copy without blending
            g.drawImage(Image.createRGBImage(out, bw, bh, true), ox + x0, oy + y0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
