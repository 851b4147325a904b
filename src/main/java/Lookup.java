/**
 * Trigonometry on a 256-step circle, scaled by 1024. The quarter-circle tables are filled from
 * resource 65537 by Battlefield.startBattle.
 */
public final class Lookup {
    public static short[] sinTable;
    public static short[] cosTable;
    public static short[] tanTable;

    public static int sin(int a) {
        // Angles wrap at 256, so negative angles work too: -1 is read as 255.
        a &= 255;
        int i = a & 63;
        // a >> 6 picks the quadrant, and i indexes the 64-entry quarter tables.
        switch (a >> 6) {
            case 0: return sinTable[i];
            case 1: return cosTable[i];
            case 2: return -sinTable[i];
            default: return -cosTable[i];
        }
    }

    public static int cos(int a) {
        // A quarter turn ahead: cos(0) is sin(64), which reads cosTable[0].
        return sin(a + 64);
    }
}
