/**
 * Fixed-point arithmetic with 18 fraction bits: 262144 is 1.0.
 */
public final class FixedPoint {
    public static int toFixed(int i) {
        return i << 18;
    }

    public static int toInt(int f) {
        return f >> 18;
    }

    public static int mul(int a, int b) {
        // Widening to long keeps the full 36-bit product, so it cannot overflow before shifting
        // back.
        return (int) ((long) a * b >> 18);
    }

    /** b must not be 0. */
    public static int div(int a, int b) {
        return (int) (((long) a << 18) / b);
    }

    public static int square(int a) {
        return mul(a, a);
    }
}
