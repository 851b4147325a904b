/**
 * The view offset of the battle scene. follow jumps at once, moveTo eases a quarter of the way
 * per call.
 */
public final class Camera {
    public static int horizon;
    public int offsetX;
    public int offsetY;

    public final void follow(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void moveTo(int x, int y) {
        offsetX += (x - offsetX) / 4;
        offsetY += (y - offsetY) / 4;
    }
}
