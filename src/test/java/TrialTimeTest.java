import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTimeTest {
    /** When the trial's play time runs out in a match, the host's loop brings up the trial form 38, and its Exit ends the MIDlet. */
    @Test(timeout = 60000)
    public void playTimeRunsOutInAMatch() throws Exception {
        DCHook h = FlowTest.menu();
        FlowTest.match(h);
        // Set before startApp so the play time is over on the first frames.
        AppUtil.getTrial().delayMs = 1; // text 11: a play time of 1 ms
        h.startApp();
        assertEquals(38, FlowTest.waitFor(h, 38));
        Thread.sleep(200); // the form's first frame
        // -7 is the emulator's right soft key.
        AppUtil.canvas.keyPressed(-7); // exit
        assertTrue(FlowTest.ended(h));
    }
}
