/*
 * Launches the whole MIDlet through MicroEmulator's headless entry point and polls its scene by
 * reflection until a screen is up. It captures logger events and everything printed to stdout and
 * stderr. The test fails if no scene appears, if the first screen is not 7, if no form is shown,
 * or if anything logged or printed mentions an exception.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class StartTest {
    private static Object get(Object o, String name) throws Exception {
        // Only the object's own class is searched, so a field declared in a superclass would throw
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** DCHook starts headless on a fresh record store and reaches its first screen, the language list. */
    @Test(timeout = 60000)
    public void startsToFirstScreen() throws Exception {
        final Vector errors = new Vector();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                String m = String.valueOf(e.getMessage());
                // Any event with a throwable, or whose message contains "Exception", counts as an
                // error.
                if (e.getThrowable() != null || m.indexOf("Exception") >= 0) errors.addElement(m + " " + e.getThrowable());
            }
        });
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams write into one buffer. The finally block restores them even if the launch
        // throws, so later output goes back to the console.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        Object scene = null;
        try {
            org.microemu.app.Headless.main(new String[] { "DCHook" });
            Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            assertEquals("DCHook", midlet.getClass().getName());
            // Polls every 50 ms for up to 30 s. If the deadline passes, the last scene read stays
            // in place and the assertions below fail on it.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                scene = get(midlet, "currentScene");
                if (scene != null && (Integer) get(scene, "state") == 0 && (Integer) get(scene, "currentScreen") != -1) break;
            }
            Thread.sleep(500); // a few more frames on the first screen
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertNotNull("no scene", scene);
        assertEquals(0, get(scene, "state"));
        assertEquals(7, get(scene, "currentScreen"));
        assertNotNull("no form", get(scene, "dialog"));
        assertTrue(errors.toString(), errors.isEmpty());
        assertFalse(printed.toString(), printed.toString().indexOf("Exception") >= 0);
    }
}
