import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time generator: writes the placeholder art listed in src/data/art.txt into the folder
 * given (target/classes/res): PNG images and Segments with their PNG strips. Run from the
 * project root: java src/build/ArtGen.java target/classes/res
 */
public class ArtGen {
    /**
     * The order fixes the order of the six parameter tracks written after the frames. Index 0,
     * tint, is parsed as hex. A name not in this list gives index -1 and makes the keys array
     * throw.
     */
    static final List<String> PARAM_NAMES = Arrays.asList("tint", "x", "y", "scalex", "scaley", "angle");

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.mkdirs();
        // Each line is whitespace-separated fields: kind, id, WxH size, then kind-specific fields.
        // For a segment these are origin x,y, frame count, ms per frame, loop word, layers, hex
        // colour and optional name=t:v,... tracks.
        for (String line : Files.readAllLines(Path.of("src/data/art.txt"))) {
            String[] f = line.trim().split("\\s+");
            // A blank line trims and splits to a single empty field, so it is skipped here along
            // with '#' lines.
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            int id = Integer.parseInt(f[1]);
            String[] size = f[2].split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            if (f[0].equals("png")) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                // A plain image is one frame (k 0 of 1) drawn with no origin shift. new Color(int)
                // drops any alpha bits, so the colour is opaque.
                paint(img, 0, 0, 0, 1, f[3], new Color(Integer.parseInt(f[4], 16)));
                ImageIO.write(img, "png", new File(out, "" + id));
                continue;
            }
            String[] origin = f[3].split(",");
            int ox = Integer.parseInt(origin[0]), oy = Integer.parseInt(origin[1]);
            int n = Integer.parseInt(f[4]), ms = Integer.parseInt(f[5]);
            Color colour = new Color(Integer.parseInt(f[8], 16));
            // one strip per layer (shapes joined by '+'), frame k in column k, at id + 256, + 512...
            String[] layers = f[7].split("\\+");
            for (int l = 0; l < layers.length; l++) {
                // Strip width is w * n. getSubimage shares the strip's pixels, so painting the
                // sub-image fills column k of the strip.
                BufferedImage strip = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_ARGB);
                for (int k = 0; k < n; k++) {
                    paint(strip.getSubimage(k * w, 0, w, h), ox, oy, k, n, layers[l], colour);
                }
                // Layer l is written as id + 256 * (l + 1), e.g. id 5 with two layers gives files
                // 261 and 517.
                ImageIO.write(strip, "png", new File(out, "" + (id + 256 * (l + 1))));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            boolean params = f.length > 9;
            // Bit 0 marks a looping animation and bit 1 marks parameter tracks after the frames.
            d.write((f[6].equals("loop") ? 1 : 0) | (params ? 2 : 0));
            d.writeShort(w);
            d.writeShort(h);
            d.writeShort(ox);
            d.writeShort(oy);
            // write keeps only the low 8 bits, so the frame count must stay within 0..255.
            d.write(n);
            for (int k = 0; k < n; k++) {
                d.writeShort(ms);
                // SpriteFrame.load: flags, a spare byte, parts (5 bytes each, skipped; Fish
                // takes their count as the sprite's radius), then the draw commands
                d.write(0);
                d.write(0);
                // A 40x20 sprite gives 20 parts and 100 zero bytes. The count is written as one
                // byte, so max(w, h) must stay under 512.
                int parts = Math.max(w, h) / 2;
                d.write(parts);
                d.write(new byte[parts * 5]);
                d.writeShort(layers.length);
                for (int l = 0; l < layers.length; l++) {
                    // command 1: image at (-ox, -oy); packed = (columns - 1) << 4 | flags; resId; column
                    d.write(1);
                    // Only the low byte of -ox and -oy is kept, so the origin must fit a signed
                    // byte once negated.
                    d.write(-ox);
                    d.write(-oy);
                    // The columns-1 value sits in the high four bits of one byte, so it survives
                    // only for 1 to 16 frames.
                    d.write((n - 1) << 4);
                    d.writeInt(id + 256 * (l + 1));
                    d.write(k);
                }
            }
            if (params) {
                // Each track starts empty, so a parameter not named writes a key count of 0. A
                // name given twice keeps its last list.
                String[][] keys = new String[6][0];
                for (int i = 9; i < f.length; i++) {
                    String[] kv = f[i].split("=");
                    keys[PARAM_NAMES.indexOf(kv[0])] = kv[1].split(",");
                }
                for (int p = 0; p < 6; p++) {
                    d.write(keys[p].length);
                    for (String key : keys[p]) {
                        String[] tv = key.split(":");
                        d.writeShort(Integer.parseInt(tv[0]));
                        // Tint is read as hex through a long, so values with the top bit set, such
                        // as ff000000, still fit the int.
                        d.writeInt(p == 0 ? (int) Long.parseLong(tv[1], 16) : Integer.parseInt(tv[1]));
                    }
                }
            }
            Files.write(new File(out, "" + id).toPath(), bytes.toByteArray());
        }
    }

    /** Draws frame k of n of a shape into img, around the origin (ox, oy). */
    static void paint(BufferedImage img, int ox, int oy, int k, int n, String shape, Color c) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = img.getWidth(), h = img.getHeight();
        // This is the frame's phase over one full turn, so frame count n must not be zero.
        double t = 2 * Math.PI * k / n;
        g.setColor(c);
        switch (shape) {
            case "arrowL" -> g.fillPolygon(new int[]{w - 1, 0, w - 1}, new int[]{0, h / 2, h - 1}, 3);
            case "arrowR" -> g.fillPolygon(new int[]{0, w - 1, 0}, new int[]{0, h / 2, h - 1}, 3);
            case "ring" -> {
                g.setColor(new Color(0xddeeff));
                g.fillOval(2, 2, w - 4, h - 4);
                g.setColor(c);
                g.setStroke(new BasicStroke(3));
                g.drawOval(2, 2, w - 4, h - 4);
            }
            case "logo" -> {
                fish(g, ox - 4 + k * 2, oy + (int) (4 * Math.sin(t)), 40, 20, false, k, c.darker());
                g.setColor(Color.white);
                g.fillOval(ox + 22, oy - 14 - 2 * k, 5, 5);
            }
            case "bubble" -> {
                g.drawOval(ox - 3, oy - 6 - k * 4, 6, 6);
                g.drawOval(ox - 6 + k % 2 * 6, oy - 16 - k, 4, 4);
            }
            case "hookR", "hookL" -> {
                // The hook sways up to 2 px either side over the loop.
                int dx = (int) Math.round(2 * Math.sin(t));
                AffineTransform at = g.getTransform();
                if (shape.equals("hookL")) {
                    // Translating by w and then mirroring maps x to w - x, so hookL is hookR
                    // flipped within the same box.
                    g.translate(w, 0);
                    g.scale(-1, 1);
                }
                g.setStroke(new BasicStroke(2));
                g.drawLine(1 + dx, oy, w - 5 + dx, oy);
                g.drawArc(w - 9 + dx, oy - 4, 6, 8, 270, 180);
                g.fillPolygon(new int[]{w - 6 + dx, w - 2 + dx, w - 6 + dx}, new int[]{oy - 2, oy - 5, oy - 6}, 3);
                g.setTransform(at);
            }
            case "badge" -> {
                g.fillOval(1, 1, w - 2, h - 2);
                g.setColor(k % 2 == 0 ? Color.white : c.darker());
                g.drawOval(3, 3, w - 7, h - 7);
            }
            case "boat" -> {
                // The boat sinks one pixel per frame.
                int bob = k;
                g.setColor(new Color(0x885522));
                g.fillPolygon(new int[]{0, w - 1, w - 6, 5}, new int[]{h - 10 + bob, h - 10 + bob, h - 1, h - 1}, 4);
                g.setColor(c);
                g.fillRect(ox - 12, oy - 2 + bob, 10, h - 11 - oy + 2);
                g.setColor(new Color(0xf0c090));
                g.fillOval(ox - 12, oy - 10 + bob, 10, 9);
                g.setColor(c.darker());
                g.fillRect(ox - 13, oy - 11 + bob, 12, 3);
            }
            case "arm", "hand" -> {
                // angle 220 - k * 38 / (n - 1) on a 256-step turn, as Angler.setAngle picks it
                double a = (220 - k * 38.0 / (n - 1)) * 2 * Math.PI / 256;
                // The hand sits 8 px from the origin along the angle. Frame count n must be at
                // least 2, or frame 0 computes 0/0 and gets NaN.
                int ex = ox + (int) Math.round(8 * Math.cos(a)), ey = oy + (int) Math.round(8 * Math.sin(a));
                if (shape.equals("arm")) {
                    g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawLine(ox - 6, oy + 2, ex, ey);
                } else {
                    g.fillOval(ex - 2, ey - 2, 5, 5);
                }
            }
            case "fishL", "fishR" -> fish(g, ox, oy, w, h, shape.equals("fishR"), k, c);
            case "turnL", "turnR" -> {
                // the body narrows to nothing half way and widens again facing the other way
                double s = Math.cos(Math.PI * (k + 0.5) / n);
                boolean right = shape.equals("turnL") == (s > 0);
                // The width never drops below 2 px, so the middle frames still draw something.
                int fw = Math.max(2, (int) Math.round(w * Math.abs(s)));
                fish(g, ox, oy, fw, h, right, k, c);
            }
            case "hooked" -> {
                // mouth on the origin, body along -x, so a turn of 192 (Fish's pull) hangs it down
                fish(g, ox - w / 2 + 1, oy, w - 2, h, true, k, c);
            }
            default -> throw new IllegalArgumentException(shape);
        }
        g.dispose();
    }

    /** A fish of w x h centred on (cx, cy), head left unless right, tail swinging by frame k. */
    static void fish(Graphics2D g, int cx, int cy, int w, int h, boolean right, int k, Color c) {
        // The caller's transform is restored at the end, so the shift and mirror here do not leak
        // into later drawing.
        AffineTransform at = g.getTransform();
        g.translate(cx, cy);
        if (right) {
            g.scale(-1, 1);
        }
        // With w 40, the body spans -20..10 and the tail runs from 8 to the box edge at 20.
        int bw = w * 3 / 4;
        g.setColor(c);
        g.fillOval(-w / 2, -h / 2, bw, h);
        // The tail tips up on even frames and down on odd ones, by a sixth of the height.
        int swing = (k % 2 == 0 ? 1 : -1) * h / 6;
        int tx = -w / 2 + bw - 2;
        g.fillPolygon(new Polygon(new int[]{tx, w / 2, w / 2}, new int[]{0, -h / 2 + swing, h / 2 - 1 + swing}, 3));
        g.setColor(Color.white);
        int e = Math.max(2, h / 4);
        g.fillOval(-w / 2 + e, -h / 4, e, e);
        g.setColor(Color.black);
        g.fillRect(-w / 2 + e + e / 2, -h / 4 + e / 3, 1, 1);
        g.setTransform(at);
    }
}
