import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Build-time generator: writes resource 65537, the lookup tables Battlefield.startBattle reads.
 * Three tables of 64 big-endian shorts: sine, cosine and tangent of the first quarter of a
 * 256-step circle, scaled by 1024; the tangent is capped to a short.
 * Usage: java src/build/TableGen.java target/classes/res
 */
public class TableGen {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "65537")))) {
            for (int t = 0; t < 3; t++) {
                for (int i = 0; i < 64; i++) {
                    double a = i * 2 * Math.PI / 256;
                    double v = t == 0 ? Math.sin(a) : t == 1 ? Math.cos(a) : Math.tan(a);
                    // Near a quarter turn the tangent outgrows a short: at i 63 it is about 40.7,
                    // ×1024 ≈ 41700, so it is capped at 32767.
                    out.writeShort((int) Math.min(Short.MAX_VALUE, Math.round(v * 1024)));
                }
            }
        }
    }
}
