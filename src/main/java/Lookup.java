/**
 * Trigonometry on a 256-step circle, scaled by 1024. The quarter-circle tables are filled from
 * resource 65537 by Battlefield.startBattle: first sine, second cosine, third tangent.
 */
public final class Lookup {
    public static short[] first;
    public static short[] second;
    public static short[] third;

    public static int sin(int a) {
        a &= 255;
        int i = a & 63;
        switch (a >> 6) {
            case 0: return first[i];
            case 1: return second[i];
            case 2: return -first[i];
            default: return -second[i];
        }
    }

    public static int cos(int a) {
        return sin(a + 64);
    }
}
