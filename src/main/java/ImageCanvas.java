import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an Image and can report a smaller logical size through clipWidth and clipHeight.
 */
public final class ImageCanvas {

    Image image;
    Graphics graphics;
    int[] buffer;
    int[][] tiles;
    int offsetY;
    int offsetX;
    int clipWidth;
    int clipHeight;
    // True while the pixels hold a drawing that RenderContext.isCached may reuse; setClip clears it.
    boolean cached;

    public ImageCanvas(Image image) {
        this.image = image;
        // Immutable images have no Graphics, so graphics stays null and every later drawing path
        // must check isMutable first.
        if (image.isMutable()) {
            graphics = image.getGraphics();
        }
    }

    public ImageCanvas(int width, int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
        // A mutable canvas is an off-screen buffer: its ARGB pixels live in buffer, not in image.
        buffer = new int[width * height];
    }

    public ImageCanvas(int id) {
        this(AppUtil.loadImage(id));
    }

    /**
     * Resets both offsets. A width or height of zero turns the clip off, and the full image bounds
     * are used again.
     */
    public final void setClip(int y, int width, int height) {
        offsetY = 0;
        offsetX = 0;
        cached = false;
        clipWidth = width;
        clipHeight = height;
        // Only a mutable image has a Graphics to clip.
        if (image.isMutable()) {
            if (hasClip()) {
                graphics.setClip(0, 0, clipWidth, clipHeight);
            } else {
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    /**
     * Both dimensions must be non-zero; one zero means no clip.
     */
    public final boolean hasClip() {
        return clipWidth != 0 && clipHeight != 0;
    }

    /**
     * Falls back to the real image size whenever the clip height is zero. getWidth does the same
     * for width.
     */
    public final int getHeight() {
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    public final void getRgb(int[] buf, int offset, int scanLength, int x, int y, int w, int h) {
        if (hasClip()) {
        }

        image.getRGB(buf, offset, scanLength, x, y, w, h);
    }

    public final int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }

    /**
     * The ARGB pixels, one row per image width. An image read from a resource is copied out once.
     */
    final int[] getPixels() {
        if (buffer == null) {
            int w = image.getWidth();
            buffer = new int[w * image.getHeight()];
            image.getRGB(buffer, 0, w, 0, 0, w, image.getHeight());
        }
        return buffer;
    }
}
