import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class PauseTest {
    /** In a match the pause soft key opens the pause menu, Resume returns to the match and Leave to the main menu; the host's pauseApp then startApp during a match comes back on the pause menu. */
    @Test(timeout = 60000)
    public void pauseMenuAndHostPause() throws Exception {
        DCHook h = FlowTest.menu();
        FlowTest.match(h);
        assertEquals(1, FlowTest.key(h, 9, 3)); // pause
        assertEquals(40, FlowTest.pick(h, 0)); // resume
        assertEquals(1, FlowTest.key(h, 9, 3));
        assertEquals(0, FlowTest.pick(h, 4)); // leave the match
        FlowTest.match(h);
        h.startApp(); // the host's loop takes over; the host's calls come between its frames
        Thread.sleep(200);
        Display.getDisplay(h).callSerially(h::pauseApp);
        Thread.sleep(200);
        Display.getDisplay(h).callSerially(h::startApp);
        assertEquals(1, FlowTest.waitFor(h, 1));
    }
}
