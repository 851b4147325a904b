import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class PauseTest {
    /** With the host's loop running: between two frames, focus item i of the current form and press fire. */
    private static void choose(DCHook h, Scene s, int i) {
        // callSerially runs the block on the display thread between two of the loop's frames, so
        // the focus change and the key press never land in the middle of a frame.
        Display.getDisplay(h).callSerially(() -> {
            s.dialog.navigate(i);
            AppUtil.canvas.keyPressed('5');
            AppUtil.canvas.keyReleased('5');
        });
    }

    /** In a match the pause soft key opens the pause menu, Resume returns to the match and Leave to the main menu; the host's pauseApp then startApp during a match comes back on the pause menu, and the loop goes on when the host pauses and resumes the MIDlet within a frame. */
    @Test(timeout = 60000)
    public void pauseMenuAndHostPause() throws Exception {
        Device.properties.put("DC-Opt-5", "http://127.0.0.1:8080/games?g=1");
        DCHook h = FlowTest.menu();
        FlowTest.match(h);
        assertEquals(1, FlowTest.key(h, 9, 3)); // pause
        assertEquals(40, FlowTest.pick(h, 0)); // resume
        assertEquals(1, FlowTest.key(h, 9, 3));
        assertEquals(0, FlowTest.pick(h, 4)); // leave the match
        FlowTest.match(h);
        h.startApp(); // the host's loop takes over; the host's calls come between its frames
        Thread.sleep(200);
        // Host calls are also queued through callSerially, so pauseApp and startApp come between
        // frames, as a host would make them; the sleeps let frames run in between.
        Display.getDisplay(h).callSerially(h::pauseApp);
        Thread.sleep(200);
        Display.getDisplay(h).callSerially(h::startApp);
        // Screen 1 is the pause menu, which a match resumes on after the host pauses it.
        assertEquals(1, FlowTest.waitFor(h, 1));
        // leave the match and open More games; the host pauses and resumes the MIDlet inside the link's request
        Scene s = FlowTest.scene(h);
        choose(h, s, 4);
        assertEquals(0, FlowTest.waitFor(h, 0));
        choose(h, s, 1);
        assertEquals(35, FlowTest.waitFor(h, 35));
        // The hook is set only now, so it runs inside the request the open key makes, not between
        // frames.
        Device.onRequest = () -> {
            h.pauseApp();
            h.startApp();
        };
        AppUtil.canvas.keyPressed(-6); // open
        assertEquals(0, FlowTest.waitFor(h, 0)); // the page closes: the loop went on
    }
}
