/** Starts MicroEmulator's headless device once, so that images, fonts and record stores work in a test. */
final class Device {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
    }
}
