import javax.microedition.lcdui.Graphics;

/** The per-screen clock (total ms since the screen changed) and text drawing helpers. */
public final class Counters {
    public static int total;

    /** One line centred on x, top at y. */
    public static void drawText(Graphics g, String s, Font2 font, int x, int y) {
        if (s != null) {
            font.drawString(g, s, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Lines centred on x; anchor bit 2 centres the block on y, else y is its top. */
    public static void drawLines(Graphics g, String[] lines, Font2 font, int x, int y, int anchor) {
        int lh = font.getHeight();
        if ((anchor & 2) != 0) {
            y -= lines.length * lh >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], x, y + i * lh, Graphics.TOP | ((anchor & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
        }
    }

    /** Text wrapped to width, left-aligned from (x, y), lineHeight apart; wrap false keeps one line. */
    public static void drawWrapped(Graphics g, String s, Font2 font, int x, int y, int width, int lineHeight, boolean wrap) {
        String[] lines = wrap ? Form.wrapText(s, font, width) : new String[] { s };
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
