import javax.microedition.lcdui.Graphics;

/**
 * Math and drawing helpers.
 */
public final class MathUtil {
    private static long seed = System.currentTimeMillis();

    /**
     * Divide scaled value by divisor (scale 4).
     */
    public static int scaledDivide(int value, int divisor) {
        // For example, value 3 and divisor 2 give 6. A divisor of 0 throws.
        return (value << 2) / divisor;
    }

    /**
     * Draw a colored panel background with border.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(0, 128, 192);
        g.fillRect(x, y, width, height);
        g.setColor(0, 0, 0);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Simple linear congruential random number generator.
     * Returns a value below max.
     */
    public static int nextRandom(int max) {
        if (seed == 0L) {
            seed = System.currentTimeMillis();
        }
        // 48-bit linear congruential step, with the same constants as java.util.Random. A zero
        // seed is taken from the clock again. max must be positive.
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return Math.abs((int) (seed >>> 16)) % max;
    }
}
