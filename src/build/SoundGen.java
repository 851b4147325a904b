import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Build-time generator: a blank (silent) WAV placeholder, res/snd<id>.wav, for each sound id the game plays. */
public class SoundGen {
    // 25 an effect (Battlefield), 131072 the menu and round music, 65536 and 196608 the audio-mode flags
    static final int[] IDS = { 25, 65536, 131072, 196608 };

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        int samples = 800; // 0.1 s of 8 kHz, 8-bit mono silence
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        // The RIFF size is 36 + data bytes: 4 for WAVE, 24 for the fmt chunk and 8 for the data
        // header, e.g. 836. reverseBytes is needed because DataOutputStream is big-endian and WAV
        // fields are little-endian.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        // Byte rate = 8000 samples × 1 channel × 1 byte.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, so 128 is the silent midpoint.
            d.writeByte(128);
        }
        for (int id : IDS) {
            Files.write(new File(dir, "snd" + id + ".wav").toPath(), b.toByteArray());
        }
    }
}
