import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Segments, images and animations by resource id, reference counted. Segments are read at once;
 * the images their frames name are cut from their PNGs later, one per loadNext (or when first
 * drawn). An image handle stands for a cell of a PNG strip: resource resId cut into a number
 * of equal columns, one column of it, in grey when asked.
 */
public final class Resources {
    private static Hashtable segments;
    private static Hashtable sources;
    private static Hashtable imageKeys;
    private static Vector images;
    private static Vector specs;
    private static int[] imageRefs;
    private static Vector animations;
    private static int[] animationRefs;
    private static Vector pending;
    private static boolean releasing;
    // An id with no resource (such as -1) plays this: one looping second of nothing
    private static final byte[] NOTHING = {1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, -24, 0, 0, 0, 0, 0};

    public static void init() {
        segments = new Hashtable();
        sources = new Hashtable();
        imageKeys = new Hashtable();
        images = new Vector();
        specs = new Vector();
        imageRefs = new int[16];
        animations = new Vector();
        animationRefs = new int[8];
        pending = new Vector();
    }

    /** One Segment per id, in order; an id already loaded gives the same Segment. */
    public static Segment[] loadSegments(int[] ids) {
        Segment[] out = new Segment[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = loadSegment(ids[i], false);
        }
        return out;
    }

    private static Segment loadSegment(int id, boolean gray) {
        // Grey copies are kept under ~id, apart from the plain one: id 5 in grey is keyed -6.
        Integer key = new Integer(gray ? ~id : id);
        Segment s = (Segment) segments.get(key);
        if (s == null) {
            try {
                byte[] data = AppUtil.loadData(id);
                // A missing resource still yields a Segment, built from NOTHING.
                s = new Segment(key, data != null ? data : NOTHING, gray);
            } catch (IOException e) {
                throw new RuntimeException("segment " + id);
            }
            // The segment stays cached until a releaseUnused finds its refs at 0 or below.
            segments.put(key, s);
        }
        return s;
    }

    public static void retain(Segment s, int count) {
        // count may be negative to let go of a segment.
        s.refs += count;
    }

    /**
     * Frees every segment nobody holds, with the images and animations only its frames used, and
     * forgets the PNGs images were cut from.
     */
    public static void releaseUnused() {
        // A call made while a release is running returns at once.
        if (releasing) {
            return;
        }
        releasing = true;
        for (Enumeration e = segments.elements(); e.hasMoreElements(); ) {
            Segment s = (Segment) e.nextElement();
            if (s.refs > 0) {
                continue;
            }
            segments.remove(s.key);
            for (int i = s.getFrameCount(); --i >= 0; ) {
                SpriteFrame f = s.getFrame(i);
                f.releaseBounds();
                int[][] cmds = f.getCommands();
                for (int c = cmds.length; --c >= 0; ) {
                    // Command layout: the type at [0]; an image command (1) keeps its handle at
                    // [3], the others at [4].
                    int h = cmds[c][cmds[c][0] == 1 ? 3 : 4];
                    // Only types 1 and 9 hold counted handles. When the last user goes, the key is
                    // dropped too, so the same cell later gets a new handle.
                    if (cmds[c][0] == 1 && --imageRefs[h] == 0) {
                        // The slot stays in the vectors as null, so other handles keep their
                        // indices.
                        images.setElementAt(null, h);
                        int[] p = (int[]) specs.elementAt(h);
                        imageKeys.remove(imageKey(p[1], p[2], p[3], p[4] != 0));
                    } else if (cmds[c][0] == 9 && --animationRefs[h] == 0) {
                        ((AnimSprite) animations.elementAt(h)).releaseFrames();
                        animations.setElementAt(null, h);
                    }
                }
            }
            // Freed animations may have let go of more segments: start over
            e = segments.elements();
        }
        // PNGs are forgotten after every release; later cuts load them again.
        sources.clear();
        releasing = false;
    }

    /** The PNG at /res/id as an Image, kept until the next releaseUnused. */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) sources.get(key);
        if (img == null) {
            img = AppUtil.loadImage(id);
            sources.put(key, img);
        }
        return img;
    }

    /**
     * Finds or queues the image for cell column of resId cut into columns; out[0] receives its
     * handle and out[1] the draw transform from flags (1 flips vertically, 2 horizontally).
     */
    public static void resolveImage(int resId, int column, int flags, int columns, boolean gray, int[] out) {
        String key = imageKey(resId, column, columns, gray);
        Integer handle = (Integer) imageKeys.get(key);
        if (handle == null) {
            // Handles are indices into images and specs, handed out in order and never reused.
            handle = new Integer(images.size());
            imageKeys.put(key, handle);
            int[] spec = {handle.intValue(), resId, column, columns, gray ? 1 : 0};
            images.addElement(null);
            specs.addElement(spec);
            pending.addElement(spec);
            // Handles grow by one at a time, so a single doubling always makes room.
            imageRefs = grow(imageRefs, handle.intValue());
        }
        // The first resolve counts too: a new handle starts at 1.
        imageRefs[handle.intValue()]++;
        out[0] = handle.intValue();
        // Only the two flip bits pass through as the transform.
        out[1] = flags & 3;
    }

    public static ImageCanvas getImage(int handle) {
        if (images.elementAt(handle) == null) {
            // Cut now, ahead of its turn; loadNext later finds the image there and skips it.
            cut((int[]) specs.elementAt(handle));
        }
        return (ImageCanvas) images.elementAt(handle);
    }

    public static int getPendingCount() {
        return pending.size();
    }

    /** Cuts the next queued image out of its PNG; nothing when the queue is empty. */
    public static void loadNext() {
        if (pending.isEmpty()) {
            return;
        }
        int[] p = (int[]) pending.elementAt(0);
        pending.removeElementAt(0);
        // Skipped when every user has gone or getImage already cut it.
        if (imageRefs[p[0]] > 0 && images.elementAt(p[0]) == null) {
            cut(p);
        }
    }

    private static void cut(int[] p) {
        Image src = loadImage(p[1]);
        // Cells have equal width and integer division drops the rest: 100 px in 3 columns gives 33
        // px cells.
        int w = src.getWidth() / p[3];
        int h = src.getHeight();
        Image img = Image.createImage(src, p[2] * w, 0, w, h, 0);
        if (p[4] != 0) {
            // Grey keeps alpha and takes the mean of the three channels
            int[] px = new int[w * h];
            img.getRGB(px, 0, w, 0, 0, w, h);
            for (int i = px.length; --i >= 0; ) {
                int c = px[i];
                // The truncated mean of the channels: (30, 60, 91) gives 60.
                int m = (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255)) / 3;
                px[i] = (c & 0xff000000) | m << 16 | m << 8 | m;
            }
            img = Image.createRGBImage(px, w, h, true);
        }
        images.setElementAt(new ImageCanvas(img), p[0]);
    }

    /** An animation playing segment id, shared by every frame that names it; returns its handle. */
    public static int loadAnimation(int id, boolean gray) {
        Segment s = loadSegment(id, gray);
        // loadSegment hands back the cached Segment, so comparing by identity finds an animation
        // already playing it; freed slots are null and skipped.
        for (int h = animations.size(); --h >= 0; ) {
            AnimSprite a = (AnimSprite) animations.elementAt(h);
            if (a != null && a.getCurrentSprite() == s) {
                animationRefs[h]++;
                return h;
            }
        }
        int h = animations.size();
        animations.addElement(new AnimSprite(s));
        animationRefs = grow(animationRefs, h);
        animationRefs[h] = 1;
        return h;
    }

    private static String imageKey(int resId, int column, int columns, boolean gray) {
        // The slashes keep ids apart: resId 1 column 23 and resId 12 column 3 give different keys.
        return resId + "/" + column + "/" + columns + (gray ? "g" : "");
    }

    /** refs, or a copy twice as long when index i does not fit. */
    private static int[] grow(int[] refs, int i) {
        if (i < refs.length) {
            return refs;
        }
        // Doubling needs a length above 0; init starts the arrays at 16 and 8.
        int[] more = new int[refs.length * 2];
        System.arraycopy(refs, 0, more, 0, refs.length);
        return more;
    }

    public static AnimSprite getAnimation(int handle) {
        return (AnimSprite) animations.elementAt(handle);
    }
}
