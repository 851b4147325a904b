import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    /** Main menu, Exit: the trial's exit form, then screen 47, on which the host's loop destroys the MIDlet. */
    @Test(timeout = 60000)
    public void exitDestroysTheMidlet() throws Exception {
        DCHook h = FlowTest.menu();
        assertEquals(42, FlowTest.pick(h, 12));
        assertEquals(47, FlowTest.key(h, 1, 3)); // OK
        assertFalse(h.destroyed);
        // destroyed stays false until the host's loop runs. startApp starts that loop, and ended
        // waits up to 5 s for the destroy.
        h.startApp();
        assertTrue(FlowTest.ended(h));
    }
}
