/*
 * Paints the water background relative to a scroll position. reset puts the start and end lines at
 * the same offset and sets a phase that every instance shares. paintBars draws only in mode 0.
 * There it fills and shades the area above endY and the area below it, each in its own pair of
 * colours, and any other mode draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class WaterRenderer {
    private int startY;
    private int endY;
    public int offset;
    /**
     * Static, so reset on any instance resets the phase for all of them.
     */
    private static int phase = 2;

    /**
     * The slot argument is ignored; this is reset with the value.
     */
    public final void resetAt(int slot, int value) {
        reset(value);
    }

    public final void reset(int offset) {
        this.offset = offset;
        startY = offset;
        endY = offset;
        phase = 2;
    }

    private static final int[] gradientA = {0xA6ABCF, 0x65DAFF};
    private static final int[] gradientB = {0xB6B9DE, 0x06AAFE};
    private static final int[] gradientC = {0x089FFF, 0x089FFF};
    private static final int[] gradientD = {0x156FBF, 0x0470A3};
    private static final int[] gradientE = {0x234080, 0x004248};
    private static final int[] thresholds = {5000, 8000, 11000};

    public final void paintBars(Graphics g, int barX, int barHeight, int scrollY, int mode) {
        int sw = AppUtil.getScreenWidth();
        int sh = AppUtil.getScreenHeight();

        switch (mode) {
            case 1:
                break;
            case 0:
                // Above the line, it fills solid from the screen top down to endY, then draws a
                // gradient band 179 units tall from startY.
                if (scrollY < endY) {
                    g.setColor(gradientA[1]);
                    g.fillRect(0, 0, sw, ScreenHandler.scaleHalf(endY - scrollY));
                }
                if (scrollY < endY) {
                    Form.paintGradient(g, 0, ScreenHandler.scaleHalf(startY - scrollY), sw,
                            ScreenHandler.scaleHalf(179), gradientA[1], gradientB[1], ScreenHandler.scaleHalf(phase));
                }
                // Below the line, it fills solid from endY to the screen bottom, then draws a
                // gradient band 301 units tall starting at endY.
                if (scrollY + sh > endY) {
                    g.setColor(gradientC[0]);
                    g.fillRect(0, ScreenHandler.scaleHalf(endY - scrollY), sw,
                            ScreenHandler.scaleHalf(sh - (endY - scrollY)));
                }
                // This check compares scaled values, while the one above compares unscaled ones,
                // so the two can disagree near the boundary.
                if (ScreenHandler.scaleHalf(scrollY) + sh > ScreenHandler.scaleHalf(endY)) {
                    Form.paintGradient(g, 0, ScreenHandler.scaleHalf(endY - scrollY), sw,
                            ScreenHandler.scaleHalf(301), gradientC[0], gradientE[1], ScreenHandler.scaleHalf(phase));
                }
                break;
        }
    }
}
