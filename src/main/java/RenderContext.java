import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing state every sprite draws through (one shared instance, AppUtil.getRenderContext):
 * the target (the screen Graphics or an off-screen ImageCanvas), an absolute origin, the tint,
 * angle, scale, transform, repeat and flags, kept on a save/restore stack.
 * The tint is ARGB with 0x80 as 1.0 per colour channel, so -8355712 (0xff808080) leaves pixels as
 * they are; its alpha scales the pixels' alpha. The angle is 8.8 fixed point on a 256-step turn
 * (a turn is 65536, as Projectile passes its path angle << 8). Scales are 1024 = 1.0. Rotation
 * and scale turn around the origin.
 */
public final class RenderContext {
    private Graphics g;
    private ImageCanvas target;
    // origin x, y, colour, angle, scale x, y, transform, repeat x, y, flags
    private int[] state = new int[10];
    private int[] stack = new int[160];
    private Object[] targets = new Object[32];
    private int depth;

    public RenderContext() {
        reset();
    }

    public final void setGraphics(Graphics g) {
        this.g = g;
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
            for (int x = y * stride, end = x + w; x < end; x++) {
                px[x] = 0;
            }
        }
        buffer.cached = (state[9] & 1) == 0;
    }

    public final boolean isCached(ImageCanvas buffer) {
        return buffer.cached;
    }

    public final void save() {
        System.arraycopy(state, 0, stack, depth * 10, 10);
        targets[depth * 2] = g;
        targets[depth * 2 + 1] = target;
        depth++;
    }

    public final void restore() {
        depth--;
        System.arraycopy(stack, depth * 10, state, 0, 10);
        g = (Graphics) targets[depth * 2];
        target = (ImageCanvas) targets[depth * 2 + 1];
    }

    /** Back to origin 0, no tint, angle 0, scale 1.0, no transform, no repeat, flags 0. */
    public final void reset() {
        state = new int[]{0, 0, -8355712, 0, 1024, 1024, 0, 1, 1, 0};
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
        return state[6];
    }


    public final int getRepeatX() {
        return state[7];
    }

    public final int getRepeatY() {
        return state[8];
    }

    /** Flag 1: buffers are redrawn on every draw instead of being kept. */
    public final void setFlags(int flags) {
        state[9] = flags;
    }

    public final int getFlags() {
        return state[9];
    }

    public final int getClipX() {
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
     * tint, angle, scale and repeat are not applied.
     */
    public final void drawImage(ImageCanvas img, int x, int y, int transform, int anchor) {
        if (target == null && !img.image.isMutable()) {
            g.drawRegion(img.image, 0, 0, img.getWidth(), img.getHeight(), transform, state[0] + x, state[1] + y, anchor);
        } else {
            draw(img, x, y, transform, anchor, false);
        }
    }

    /** Like drawImage, with the context's transform, repeat, scale, angle and tint done on the pixels. */
    public final void drawBuffer(ImageCanvas buffer, int x, int y, int transform, int anchor) {
        draw(buffer, x, y, transform ^ state[6], anchor, true);
    }

    private void draw(ImageCanvas img, int x, int y, int transform, int anchor, boolean effects) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = img.getPixels();
        int stride = img.image.getWidth();
        int tint = effects ? state[2] : -8355712;
        int sx = effects ? state[4] : 1024;
        int sy = effects ? state[5] : 1024;
        int tw = effects ? w * Math.max(1, state[7]) : w;
        int th = effects ? h * Math.max(1, state[8]) : h;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= tw / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= tw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= th / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= th;
        }
        if (sx == 0 || sy == 0 || tw == 0 || th == 0) {
            return;
        }
        // cos and sin in 16.16; the box of the four turned corners bounds the pixels to visit
        double a = effects ? state[3] * Math.PI / 32768 : 0;
        int cos = (int) (Math.cos(a) * 65536);
        int sin = (int) (Math.sin(a) * 65536);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int c = 0; c < 4; c++) {
            long px = (long) ((c & 1) == 0 ? x : x + tw) * sx << 6;
            long py = (long) ((c & 2) == 0 ? y : y + th) * sy << 6;
            int rx = (int) ((px * cos - py * sin) >> 32);
            int ry = (int) ((px * sin + py * cos) >> 32);
            x0 = Math.min(x0, rx);
            y0 = Math.min(y0, ry);
            x1 = Math.max(x1, rx + 1);
            y1 = Math.max(y1, ry + 1);
        }
        // Keep to the clip, in the target's coordinates
        int ox = state[0];
        int oy = state[1];
        x0 = Math.max(x0, getClipX() - ox);
        y0 = Math.max(y0, getClipY() - oy);
        x1 = Math.min(x1, getClipX() + getClipWidth() - ox);
        y1 = Math.min(y1, getClipY() + getClipHeight() - oy);
        int bw = x1 - x0;
        int bh = y1 - y0;
        if (bw <= 0 || bh <= 0) {
            return;
        }
        int[] out = target != null ? target.getPixels() : new int[bw * bh];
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
                long rx = (fx * cos + fy * sin) >> 16;
                long ry = (fy * cos - fx * sin) >> 16;
                int u = (int) ((rx << 10) / sx >> 16) - x;
                int v = (int) ((ry << 10) / sy >> 16) - y;
                if (u < 0 || v < 0 || u >= tw || v >= th) {
                    continue;
                }
                u %= w;
                v %= h;
                if ((transform & 2) != 0) {
                    u = w - 1 - u;
                }
                if ((transform & 1) != 0) {
                    v = h - 1 - v;
                }
                int p = src[v * stride + u];
                if (tint != -8355712) {
                    p = (((p >>> 24) * ta / 255) << 24)
                            | (Math.min(255, ((p >> 16) & 255) * tr >> 7) << 16)
                            | (Math.min(255, ((p >> 8) & 255) * tg >> 7) << 8)
                            | Math.min(255, (p & 255) * tb >> 7);
                }
                int alpha = p >>> 24;
                if (target == null) {
                    out[j * bw + i] = p;
                } else if (alpha == 255) {
                    out[(oy + y0 + j) * outStride + ox + x0 + i] = p;
                } else if (alpha != 0) {
                    // Source over: blend the colour and add up the coverage
                    int at = (oy + y0 + j) * outStride + ox + x0 + i;
                    int d = out[at];
                    int da = d >>> 24;
                    int oa = alpha + da * (255 - alpha) / 255;
                    int rgb = 0;
                    for (int s = 0; s <= 16; s += 8) {
                        int sc = (p >> s) & 255;
                        int dc = (d >> s) & 255;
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
