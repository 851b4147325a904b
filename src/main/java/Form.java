/*
 * Lays out, draws and drives a keypad menu or dialog. Setters fill parallel per-item arrays and
 * clear the wrapped-text cache `lines`, which `layout` rebuilds for the current width before any
 * measuring or painting. `handleInput` only records key bits and soft-key commands. `update`
 * consumes them once per frame, moving focus, stepping choice or range values, or reporting a
 * command. `paintAt` then works out scrolling from the focused row and any pending scroll steps,
 * draws the visible rows inside a clip, and restores the caller's clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and dialog widget: an optional header, a column of items and two soft-key commands.
 * Item types: 0 selectable, 1 text, 4 range, 5 choice. Keys arrive through handleInput and are
 * acted on in update, which returns {1, action} for a chosen item or a changed choice, {0, command}
 * for a soft key, else null. Nothing but paint and the measuring calls touches fonts or images.
 */
public final class Form {
    /**
     * Shared defaults for every form; a form's own fonts from `setFonts` take precedence over
     * these three.
     */
    public static Font2 titleFont;
    public static Font2 textFont;
    public static Font2 highlightFont;
    public static AnimSprite primaryIcon;
    public static AnimSprite secondaryIcon;
    public static int primaryIconHeight;
    public static int secondaryIconHeight;

    private static final int PAD = 4;
    private static final int GAP = 2;

    int layout;
    int flags;
    int layoutType;
    int itemCount;
    int[] itemTypes;
    String[] itemTexts;
    int[] itemActions;
    String[] labels;
    int[] itemStates;
    int[] sizes;
    int[][] itemWidths;
    Font2[] itemFonts;
    int[] choiceValues;
    int[] choiceSizes;
    String[][] choiceLabels;
    /**
     * Command ids bound to the two soft keys, slot 0 and slot 1; -1 leaves a slot unbound.
     */
    int[] anchors = {-1, -1};
    int selectedItem = -1;
    /**
     * Direction bits currently held down; `pressed` keeps the bits pressed since the last update,
     * so a press released before that update is still acted on.
     */
    int keyState;

    private String headerText;
    private Image headerImage;
    private int headerAlign;
    private Font2 headerFont;
    private Font2 bodyFont;
    private Font2 focusFont;
    private int x, y, width, height;
    private int scrollY;
    private int scrollSteps;
    private int time;
    private int pressed;
    private int command = -1;
    /**
     * Wrapped text per item, or null when stale; built for the width stored in `laidWidth`.
     */
    private String[][] lines;
    private String[] headLines;
    private int laidWidth;

    /** layout 0 puts the items on the left, others centre them; flags bit 0 draws a panel. */
    public void setGrid(int layout, int itemCount, int flags) {
        this.layout = layout;
        this.flags = flags;
        this.itemCount = itemCount;
        itemTypes = new int[itemCount];
        // -1 marks an empty slot that is never selectable; its null text wraps to no lines, so its
        // row height comes only from `sizes`.
        for (int i = 0; i < itemCount; i++) itemTypes[i] = -1;
        itemTexts = new String[itemCount];
        itemActions = new int[itemCount];
        labels = new String[itemCount];
        itemStates = new int[itemCount];
        sizes = new int[itemCount];
        itemWidths = null;
        itemFonts = null;
        choiceValues = choiceSizes = null;
        choiceLabels = null;
        selectedItem = -1;
        scrollY = 0;
        lines = null;
    }

    /** Layout types 4 and 5 are popups: sized to their content and drawn on a panel. */
    public void setStyle(int style) {
        layoutType = style;
    }

    public void setHeader(String text, Image image, int align) {
        headerText = text;
        headerImage = image;
        headerAlign = align;
        lines = null;
    }

    public void addItem(int index, int type, String text, int action) {
        itemTypes[index] = type;
        itemTexts[index] = text;
        itemActions[index] = action;
        lines = null;
    }

    /** A null font keeps the default (titleFont, textFont, highlightFont). */
    public void setFonts(Font2 header, Font2 text, Font2 focus) {
        if (header != null) headerFont = header;
        if (text != null) bodyFont = text;
        if (focus != null) focusFont = focus;
        lines = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        lines = null;
    }

    /** Fills w by h from the corner; with fit, the height shrinks to the content, centred in h. */
    public void setSize(int w, int h, boolean fit) {
        // Example: fit with h 320 and content measuring 200 gives height 200 and y 60.
        setBounds(0, 0, w, h);
        if (fit) {
            height = measureHeight(w, h);
            y = (h - height) >> 1;
        }
    }

    public void activate() {
        keyState = pressed = 0;
        command = -1;
        time = 0;
        AppUtil.clearSoftKeys();
        // Each anchor other than -1 is registered with `AppUtil` under its slot index, after the
        // earlier soft keys are cleared.
        for (int i = 0; i < 2; i++) {
            if (anchors[i] != -1) AppUtil.addSoftKey(anchors[i], i);
        }
    }

    public void dismiss() {
        keyState = pressed = 0;
        command = -1;
    }

    /** Focuses the first selectable item from index on, wrapping; -1 when there is none. */
    public void setFocus(int index) {
        selectedItem = -1;
        for (int n = 0; n < itemCount; n++) {
            // A negative index gives negative i for the first steps, which the check below skips:
            // index -1 with three items tries -1, then 0. With no items the loop never runs and
            // focus stays -1.
            int i = (index + n) % itemCount;
            if (i >= 0 && isSelectable(i)) {
                selectedItem = i;
                return;
            }
        }
    }

    public void navigate(int index) {
        setFocus(index);
    }

    private boolean isSelectable(int i) {
        int t = itemTypes[i];
        // State 1 marks a disabled item; `paintRow` strikes it through.
        return (t == 0 || t == 4 || t == 5) && itemStates[i] != 1;
    }

    /** type 0 press, 1 release, 3 a soft-key command id (taken when it is one of the anchors). */
    public void handleInput(int key, int type) {
        if (type == 3) {
            // A Select command (type 1) acts as fire on the focused item.
            if (key != -1 && (key == anchors[0] || key == anchors[1])) {
                // Only commands bound to this form's soft keys are taken; others are ignored.
                if (AppUtil.getActionType(key) == 1) pressed |= 16; else command = key;
            }
            return;
        }
        int bit = 0;
        // Keypad codes as in MIDP Canvas (KEY_NUM2, 8, 4, 6, 5) map to bits 1 up, 2 down, 4 left,
        // 8 right and 16 fire; any other key gives bit 0 and changes nothing.
        switch (AppUtil.normalizeKey(key)) {
            case 50: bit = 1; break;
            case 56: bit = 2; break;
            case 52: bit = 4; break;
            case 54: bit = 8; break;
            case 53: bit = 16; break;
        }
        if (type == 0) {
            keyState |= bit;
            pressed |= bit;
        } else if (type == 1) {
            keyState &= ~bit;
        }
    }

    public int[] update(int dt) {
        time += dt;
        if (primaryIcon != null) primaryIcon.advance(dt);
        if (secondaryIcon != null) secondaryIcon.advance(dt);
        // A pending soft-key command is reported before any key bits are looked at; those bits
        // wait for the next update.
        if (command != -1) {
            int c = command;
            command = -1;
            return new int[]{0, c};
        }
        int k = pressed;
        pressed = 0;
        int sel = selectedItem;
        // Up wins when up and down arrive together. With no focused item the step is only counted
        // in `scrollSteps` and applied at the next paint.
        if ((k & 3) != 0) {
            int dir = (k & 1) != 0 ? -1 : 1;
            if (sel < 0) {
                scrollSteps += dir;
            } else {
                for (int n = 1; n < itemCount; n++) {
                    // Adding itemCount*n keeps the sum non-negative: sel 0, dir -1, n 1 and four
                    // items give 3. The item itself is never retried, so focus stays put when
                    // nothing else is selectable.
                    int i = (sel + dir * n + itemCount * n) % itemCount;
                    if (isSelectable(i)) {
                        selectedItem = i;
                        break;
                    }
                }
            }
        } else if (sel >= 0 && (k & 12) != 0 && itemTypes[sel] >= 4) {
            int v = choiceValues[sel] + ((k & 4) != 0 ? -1 : 1);
            int n = choiceSizes[sel];
            if (itemTypes[sel] == 5) {
                // A choice wraps around: v -1 with three options becomes 2.
                v = (v + n) % n;
            } else if (v < 0 || v >= n) {
                // A range stops at its ends; the value stays and no event is sent.
                return null;
            }
            choiceValues[sel] = v;
            return new int[]{1, itemActions[sel]};
        } else if ((k & 16) != 0) {
            // Fire on a range does nothing. Fire on a choice advances it like a right press.
            if (sel >= 0 && itemTypes[sel] != 4) {
                if (itemTypes[sel] == 5) choiceValues[sel] = (choiceValues[sel] + 1) % choiceSizes[sel];
                return new int[]{1, itemActions[sel]};
            }
            // With nothing focused, fire stands for the first soft key's command.
            if (sel < 0 && anchors[0] != -1) return new int[]{0, anchors[0]};
        }
        return null;
    }

    /** Splits at line breaks (also a written backslash-n) and between words to fit width. */
    public static String[] wrapText(String text, Font2 font, int width) {
        Vector out = new Vector();
        int start = 0;
        // Using <= lets text ending in a break give a final empty line. Null text gives an empty
        // array.
        while (text != null && start <= text.length()) {
            int nl = text.indexOf('\n', start);
            int bs = text.indexOf("\\n", start);
            // The earlier of a real newline and a written backslash-n ends the paragraph.
            int end = nl < 0 || (bs >= 0 && bs < nl) ? bs : nl;
            if (end < 0) end = text.length();
            String para = text.substring(start, end);
            String line = "";
            for (int p = 0; p < para.length(); ) {
                int sp = para.indexOf(' ', p);
                if (sp < 0) sp = para.length();
                String word = para.substring(p, sp);
                String next = line.length() == 0 ? word : line + " " + word;
                // A word is never split. A word wider than width gets a line to itself, because
                // the width check only applies once the line already holds text.
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                p = sp + 1;
            }
            out.addElement(line);
            // A written break is two characters long, a newline one. At the end of the text, end
            // equals the length, so start goes past it and the loop stops.
            start = end + (end < text.length() && text.charAt(end) == '\\' ? 2 : 1);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private Font2 body() {
        return bodyFont != null ? bodyFont : textFont;
    }

    private Font2 focus() {
        return focusFont != null ? focusFont : highlightFont;
    }

    private Font2 head() {
        return headerFont != null ? headerFont : titleFont;
    }

    private int lineHeight() {
        // Rows keep one height whichever font draws them, so moving focus does not shift the
        // layout.
        return Math.max(body().getHeight(), focus().getHeight());
    }

    private int iconWidth() {
        return primaryIcon == null ? 0 : primaryIcon.getBoundsWidth() + 2;
    }

    private void layout(int w) {
        if (lines != null && laidWidth == w) return;
        laidWidth = w;
        // Text width leaves padding on both sides and room for an icon on each side.
        int tw = w - (PAD << 1) - (iconWidth() << 1);
        // A header image replaces the header text entirely.
        headLines = headerImage != null || headerText == null ? new String[0] : wrapText(headerText, head(), w - (PAD << 1));
        lines = new String[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            // Selectable items are wrapped in the focus font, which they may be drawn in.
            lines[i] = wrapText(itemTexts[i], itemTypes[i] == 0 ? focus() : body(), tw);
        }
    }

    private int headerHeight() {
        int h = headerImage != null ? headerImage.getHeight() : headLines.length * head().getHeight();
        return h > 0 ? h + PAD : 0;
    }

    /** Text lines of item i, plus its label line and its choice or range line. */
    private int lineCount(int i) {
        return lines[i].length + (labels[i] != null ? 1 : 0) + (itemTypes[i] >= 4 ? 1 : 0);
    }

    private int rowHeight(int i) {
        int h = lineCount(i) * lineHeight();
        if (itemTypes[i] == 0) h = Math.max(h, primaryIconHeight);
        if (itemTypes[i] >= 4) h = Math.max(h, secondaryIconHeight);
        // sizes[i] is a minimum row height; GAP is added only to rows that have content.
        return Math.max(sizes[i], h > 0 ? h + GAP : 0);
    }

    public int measureWidth(int maxWidth) {
        int w = headerImage != null ? headerImage.getWidth() : headerText != null ? head().stringWidth(headerText) : 0;
        for (int i = 0; i < itemCount; i++) {
            if (itemTexts[i] != null) w = Math.max(w, focus().stringWidth(itemTexts[i]));
            if (labels[i] != null) w = Math.max(w, body().stringWidth(labels[i]));
            for (int c = 0; choiceLabels != null && choiceLabels[i] != null && c < choiceLabels[i].length; c++) {
                w = Math.max(w, body().stringWidth("< " + choiceLabels[i][c] + " >"));
            }
        }
        // Example: widest text 100, icon bounds 8 (iconWidth 10) gives 100 + 8 + 20 + 2 = 130,
        // capped at maxWidth.
        return Math.min(maxWidth, w + (PAD << 1) + (iconWidth() << 1) + 2);
    }

    public int measureHeight(int w, int maxHeight) {
        layout(w);
        int h = (PAD << 1) + headerHeight();
        for (int i = 0; i < itemCount; i++) h += rowHeight(i);
        return Math.min(maxHeight, h);
    }

    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int px, int py) {
        layout(width);
        if (layoutType == 4 || layoutType == 5 || (flags & 1) != 0) MathUtil.drawPanel(g, px, py, width, height);
        int top = py + PAD;
        // headerAlign 0 is left, 2 right, anything else centred. Anchors 20, 24 and 17 are
        // Graphics TOP|LEFT, TOP|RIGHT and TOP|HCENTER.
        int hx = headerAlign == 0 ? px + PAD : headerAlign == 2 ? px + width - PAD : px + (width >> 1);
        int anchor = headerAlign == 0 ? 20 : headerAlign == 2 ? 24 : 17;
        if (headerImage != null) {
            g.drawImage(headerImage, hx, top, anchor);
        }
        for (int i = 0; i < headLines.length; i++) {
            head().drawString(g, headLines[i], hx, top + i * head().getHeight(), anchor);
        }
        top += headerHeight();
        // Height left for rows between the header and the bottom padding.
        int bodyH = py + height - PAD - top;
        int total = 0;
        int focusTop = 0;
        for (int i = 0; i < itemCount; i++) {
            if (i == selectedItem) focusTop = total;
            total += rowHeight(i);
        }
        scrollY += scrollSteps * lineHeight();
        scrollSteps = 0;
        // Keeps the focused row in view. Example: focusTop 100, row 20, bodyH 80 keeps scrollY
        // between 40 and 100.
        if (selectedItem >= 0) {
            scrollY = Math.min(scrollY, focusTop);
            scrollY = Math.max(scrollY, focusTop + rowHeight(selectedItem) - bodyH);
        }
        // When the rows fit, total - bodyH is negative and scrollY ends at 0.
        scrollY = Math.max(0, Math.min(scrollY, total - bodyH));
        // Short lists are centred vertically, except in popups.
        if (total < bodyH && layoutType != 4 && layoutType != 5) {
            top += (bodyH - total) >> 1;
        }
        // The caller's clip is saved here and restored after the rows, so only the row area is
        // clipped.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(px, top, width, bodyH);
        int ry = top - scrollY;
        for (int i = 0; i < itemCount; i++) {
            int rh = rowHeight(i);
            // Only rows overlapping the visible body are drawn; the loop still sums every height
            // to place them.
            if (ry + rh > top && ry < top + bodyH) paintRow(g, i, px, ry, rh);
            ry += rh;
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(16777215);
        int mx = px + (width >> 1);
        // The white triangles show that more rows lie above or below.
        if (scrollY > 0) g.fillTriangle(mx - 4, top, mx + 4, top, mx, top - 4);
        if (total - scrollY > bodyH) g.fillTriangle(mx - 4, top + bodyH, mx + 4, top + bodyH, mx, top + bodyH + 4);
    }

    private void paintRow(Graphics g, int i, int px, int ry, int rh) {
        boolean focused = i == selectedItem;
        Font2 f = focused ? focus() : body();
        // Optional blinking: itemWidths[i] lists phase lengths in ms, and even phases use
        // itemFonts[i]. Example: lengths {300, 200} at time 650 gives p 150, phase 0, so the
        // special font is used; at time 900 it gives phase 1 and the normal font.
        if (itemWidths != null && itemWidths[i] != null && itemFonts != null && itemFonts[i] != null) {
            int[] t = itemWidths[i];
            int sum = 0;
            for (int k = 0; k < t.length; k++) sum += t[k];
            int p = time % Math.max(1, sum);
            int k = 0;
            while (k < t.length - 1 && p >= t[k]) p -= t[k++];
            if ((k & 1) == 0) f = itemFonts[i];
        }
        int lh = lineHeight();
        int tx = layout == 0 ? px + PAD + iconWidth() : px + (width >> 1);
        int anchor = layout == 0 ? 20 : 17;
        // Centres the item's lines in the row, leaving out the GAP below it.
        int yy = ry + ((rh - GAP - lh * lineCount(i)) >> 1);
        if (focused) {
            g.setColor(16777215);
            g.drawRect(px + 1, ry, width - 3, rh - GAP);
            if (primaryIcon != null) primaryIcon.paintAt(g, px + PAD, ry + (rh >> 1));
            // Icons are drawn only beside the focused row, at its vertical middle.
            if (secondaryIcon != null) secondaryIcon.paintAt(g, px + width - PAD - iconWidth(), ry + (rh >> 1));
        }
        for (int l = 0; l < lines[i].length; l++, yy += lh) {
            f.drawString(g, lines[i][l], tx, yy, anchor);
            if (itemStates[i] == 1) {
                g.setColor(8421504);
                g.drawLine(px + PAD, yy + (lh >> 1), px + width - PAD, yy + (lh >> 1));
            }
        }
        if (labels[i] != null) {
            body().drawString(g, labels[i], tx, yy, anchor);
            yy += lh;
        }
        if (itemTypes[i] == 5 && choiceLabels != null && choiceLabels[i] != null) {
            f.drawString(g, "< " + choiceLabels[i][choiceValues[i]] + " >", tx, yy, anchor);
        } else if (itemTypes[i] == 4) {
            // The range bar is half the form width and centred; its fill is value/(size-1) of that
            // width. Example: size 11, value 5, width 100 fills 50. Max(1, …) avoids dividing by
            // zero for a one-step range.
            int bw = width >> 1;
            int bx = px + ((width - bw) >> 1);
            g.setColor(focused ? 16777215 : 0);
            g.drawRect(bx, yy + 2, bw, lh - 4);
            g.fillRect(bx, yy + 2, bw * choiceValues[i] / Math.max(1, choiceSizes[i] - 1), lh - 4);
        }
    }

    /** The screen background: a vertical gradient. */
    public static void drawBackdrop(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
        paintGradient(g, x, y, w, h, top, bottom, step);
    }

    /** Bands step pixels high blending from the top colour to the bottom one. */
    public static void paintGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
        // A step below 1 is raised to 1 so the loop always advances.
        step = Math.max(1, step);
        for (int i = 0; i < h; i += step) {
            int c = 0;
            // Red, green and blue (shifts 16, 8, 0) are each blended linearly by i/h. Example: red
            // 0 at top, 200 at bottom, h 100, band at i 50 gives red 100.
            for (int s = 16; s >= 0; s -= 8) {
                int a = top >> s & 255;
                c |= a + ((bottom >> s & 255) - a) * i / h << s;
            }
            g.setColor(c);
            // The last band is cut short so it stops at h.
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }
}
