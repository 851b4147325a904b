import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A MIDP font drawn in one colour, with a one-pixel outline in another (-1: no outline).
 * Strings may mark runs: with setTag("i"), text between "<i>" and "</i>" is drawn in italics
 * ("b" bold, "u" underlined); the text given to setText is drawn in bold wherever it appears.
 */
public final class Font2 {
    private final Font font;
    private final int colour;
    private final int outline;
    // "<tag>" and "</tag>", or null with no tag
    private String open;
    private String close;
    private int tagStyle;
    private String text;

    public Font2(Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public final int getHeight() {
        // An outline adds one pixel above and below the glyphs.
        return font.getHeight() + (outline < 0 ? 0 : 2);
    }

    public final int stringWidth(String s) {
        return tagged(null, s, 0, 0, 0) + (outline < 0 ? 0 : 2);
    }

    public final void setTag(String tag) {
        open = "<" + tag + ">";
        close = "</" + tag + ">";
        tagStyle = tag.equals("b") ? Font.STYLE_BOLD : tag.equals("u") ? Font.STYLE_UNDERLINED : Font.STYLE_ITALIC;
    }

    /** Text to draw in bold where it appears (surrounding blanks ignored); null for none. */
    public final void setText(String text) {
        this.text = text == null || text.trim().length() == 0 ? null : text.trim();
    }

    /** Anchors as Graphics.drawString: LEFT, HCENTER or RIGHT with TOP, BASELINE or BOTTOM. */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            // x becomes the left edge: HCENTER moves it back by half the width, RIGHT by all of
            // it.
            x -= stringWidth(s) / ((anchor & Graphics.HCENTER) != 0 ? 2 : 1);
        }
        int v = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM);
        if (outline >= 0) {
            x++;
            // Moves the text one pixel inside the outlined box: down for TOP, up for BOTTOM, and
            // unchanged on the baseline.
            y += v == Graphics.BOTTOM ? -1 : v == Graphics.BASELINE ? 0 : 1;
        }
        // With no vertical anchor given, TOP is used, as runs are always drawn with one.
        tagged(g, s, x, y, v == 0 ? Graphics.TOP : v);
    }

    // Draws (g not null) and measures s run by run; returns the width
    private int tagged(Graphics g, String s, int x, int y, int v) {
        int w = 0;
        boolean inTag = false;
        while (true) {
            String delim = inTag ? close : open;
            // With no tag set, the whole string is one plain run.
            int i = delim == null ? -1 : s.indexOf(delim);
            w += marked(g, i < 0 ? s : s.substring(0, i), x + w, y, v, inTag ? tagStyle : 0);
            if (i < 0) {
                return w;
            }
            // The delimiter is dropped. An unclosed open tag styles the rest of the string.
            s = s.substring(i + delim.length());
            inTag = !inTag;
        }
    }

    private int marked(Graphics g, String s, int x, int y, int v, int style) {
        int i = text == null ? -1 : s.indexOf(text);
        if (i < 0) {
            return run(g, s, x, y, v, style);
        }
        int w = run(g, s.substring(0, i), x, y, v, style);
        w += run(g, text, x + w, y, v, style | Font.STYLE_BOLD);
        // Recurses on the remainder, so every occurrence of text is bolded.
        return w + marked(g, s.substring(i + text.length()), x + w, y, v, style);
    }

    private int run(Graphics g, String s, int x, int y, int v, int style) {
        // Run styles are added to the base font's own style. Style 0 reuses the base font.
        Font f = style == 0 ? font : Font.getFont(font.getFace(), font.getStyle() | style, font.getSize());
        // With g null, or an empty run, this only measures.
        if (g != null && s.length() > 0) {
            g.setFont(f);
            if (outline >= 0) {
                g.setColor(outline);
                g.drawString(s, x - 1, y, v | Graphics.LEFT);
                g.drawString(s, x + 1, y, v | Graphics.LEFT);
                g.drawString(s, x, y - 1, v | Graphics.LEFT);
                g.drawString(s, x, y + 1, v | Graphics.LEFT);
            }
            g.setColor(colour);
            g.drawString(s, x, y, v | Graphics.LEFT);
        }
        return f.stringWidth(s);
    }
}
