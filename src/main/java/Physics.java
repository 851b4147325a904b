/**
 * Verlet nodes and the links between them, 100 of each, in fixed point (262144 = 1.0). The
 * integrator and the link solver are in GameScreen.stepBattle. A node added with mass 0 has
 * invMass 0 and is fixed. mass is what gravity acts on (Battlefield.update, 0 = none), velX/velY
 * are the force terms, accelX/accelY the damping against the motion.
 */
public final class Physics {
    public int[] posX = new int[100];
    public int[] posY = new int[100];
    public int[] prevX = new int[100];
    public int[] prevY = new int[100];
    public int[] velX = new int[100];
    public int[] velY = new int[100];
    public int[] accelX = new int[100];
    public int[] accelY = new int[100];
    public int[] invMass = new int[100];
    public int[] mass = new int[100];
    public boolean[] active = new boolean[100];
    public int nodeCount;
    public int[] bodyA = new int[100];
    public int[] bodyB = new int[100];
    public int[] restLen = new int[100];
    public int[] stiffness = new int[100];
    public boolean[] linked = new boolean[100];
    public int linkCount;

    public final int addNode(int x, int y, int m) {
        // At most 100 nodes fit; nodeCount is never lowered here, so a slot is never reused.
        int i = nodeCount++;
        moveNode(i, x, y);
        mass[i] = m;
        // Mass 0 skips the division and leaves invMass 0, which marks the node fixed.
        invMass[i] = m == 0 ? 0 : FixedPoint.div(262144, m);
        velX[i] = velY[i] = accelX[i] = accelY[i] = 0;
        active[i] = true;
        return i;
    }

    public final int addLink(int a, int b, int len, int stiff) {
        // Links share the same 100-slot limit and are never removed here.
        int i = linkCount++;
        bodyA[i] = a;
        bodyB[i] = b;
        restLen[i] = len;
        stiffness[i] = stiff;
        linked[i] = true;
        return i;
    }

    /** Places a node with no speed. */
    public final void moveNode(int i, int x, int y) {
        posX[i] = prevX[i] = x;
        posY[i] = prevY[i] = y;
    }

    /** Places a node and keeps its last position, so the move becomes speed. */
    public final void setPosition(int i, int x, int y) {
        posX[i] = x;
        posY[i] = y;
    }

    /** Gives a node a speed of vx, vy per step. */
    public final void setVelocity(int i, int vx, int vy) {
        // The next step reads speed as pos - prev: vx 10 at posX 100 sets prevX to 90.
        prevX[i] = posX[i] - vx;
        prevY[i] = posY[i] - vy;
    }

    public final void setDamping(int i, int dx, int dy) {
        accelX[i] = dx;
        accelY[i] = dy;
    }

    public static int distance(int dx, int dy) {
        // Doubles keep the squares from overflowing int: 1.0 squared is already 262144 * 262144,
        // past 2^31.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // The order of the points only sets the sign of dx and dy, which squaring drops.
        return distance(x2 - x1, y2 - y1);
    }
}
