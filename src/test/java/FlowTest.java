import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class FlowTest {
    /**
     * setAccessible lets the tests read private fields such as currentScene.
     */
    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Scene scene(DCHook h) throws Exception {
        return (Scene) field(DCHook.class, "currentScene").get(h);
    }

    /** A DCHook driven frame by frame on the test's thread (AppManager.run is not running). */
    static DCHook hook() throws Exception {
        Device.start();
        DCHook h = new DCHook();
        // frameTimes is replaced before the first tick, so each hook begins with a fresh
        // eight-entry array.
        field(AppManager.class, "frameTimes").set(h, new int[8]);
        return h;
    }

    /** Runs frames until the scene rests on a screen; returns that screen. */
    static int settle(DCHook h) throws Exception {
        // Runs at most 400 frames of 40 ms (16 s of game time); -1 means the scene never came to
        // rest. The 5 ms sleep lets work on other threads go on between frames.
        for (int i = 0; i < 400; i++) {
            h.tick(40);
            Scene s = scene(h);
            // At rest means state 0, no screen pending, and some screen current.
            if (s != null && s.state == 0 && s.pendingScreen == -1 && s.currentScreen != -1) {
                return s.currentScreen;
            }
            Thread.sleep(5);
        }
        return -1;
    }

    /** A key press (0) or soft-key command (3), then the frames it leads to. */
    static int key(DCHook h, int key, int type) throws Exception {
        h.tick(40); // a frame on the screen first (the trial form activates on its first)
        h.onKeyEvent(key, type);
        // A press (0) is followed by its release (1); commands (3) send no release.
        if (type == 0) {
            h.onKeyEvent(key, 1);
        }
        h.tick(40);
        return settle(h);
    }

    /** Focus item i of the current form and press fire. */
    static int pick(DCHook h, int i) throws Exception {
        // navigate moves the focus straight to item i, and '5' is fire.
        scene(h).dialog.navigate(i);
        return key(h, '5', 0);
    }

    /** From the first start, each screen's way forward, to the main menu. */
    static DCHook menu() throws Exception {
        DCHook h = hook();
        // At most six steps. Screen 7 takes fire, 37 takes command 1, and any other screen takes
        // command 14. Screen 0, the main menu, ends the walk.
        for (int i = 0, s = settle(h); i < 6 && s != 0; i++) {
            s = s == 7 ? key(h, '5', 0) : s == 37 ? key(h, 1, 3) : key(h, 14, 3);
        }
        return h;
    }

    /** Main menu: play, new tournament, the first stage, the first card, start; then frames until the play begins. */
    static void match(DCHook h) throws Exception {
        pick(h, 2);
        pick(h, 1);
        pick(h, 0);
        pick(h, 0);
        assertEquals(40, key(h, 32, 3));
        // Waits up to 100 frames (4 s) for state 3, the play. There is no assertion here; the
        // caller checks.
        for (int i = 0; i < 100 && GameScreen.state != 3; i++) {
            h.tick(40);
        }
    }

    /** Once the host's loop runs the DCHook: waits until its scene rests on the given screen; returns the screen. */
    static int waitFor(DCHook h, int screen) throws Exception {
        Scene s = scene(h);
        // Waits up to 300 sleeps of 20 ms (6 s). It returns whichever screen is current, so the
        // caller's comparison fails on timeout.
        for (int i = 0; i < 300 && !(s.state == 0 && s.pendingScreen == -1 && s.currentScreen == screen); i++) {
            Thread.sleep(20);
        }
        return s.currentScreen;
    }

    /** Once the host's loop runs the DCHook: waits until the MIDlet is destroyed; returns whether it is. */
    static boolean ended(DCHook h) throws Exception {
        // Waits up to 250 sleeps of 20 ms, which is 5 s.
        for (int i = 0; i < 250 && !h.destroyed; i++) {
            Thread.sleep(20);
        }
        return h.destroyed;
    }

    /** First start through the real flow data to the main menu, a condition taking both ways, and back. */
    @Test(timeout = 60000)
    public void firstStartToMenuBranchAndBack() throws Exception {
        DCHook h = hook();
        AppUtil.writeRecord("settings", null, 1); // no language chosen yet
        ScreenHandler.stepIndex = 0;
        for (int i = 0; i < 7; i++) {
            h.tick(40); // the start-up steps
        }
        assertEquals(0, Resources.getPendingCount()); // step 5 cut every image queued before it
        assertEquals(7, settle(h)); // no language chosen yet (condition 50)
        assertEquals(32, key(h, '5', 0)); // action 31 picks the language: the splash
        int frames = 0;
        // Counts frames, at most 400, until the splash asks for the next screen on its own.
        for (; frames < 400 && scene(h).pendingScreen == -1; frames++) {
            h.tick(40);
        }
        assertTrue(frames > 1); // it stays while it plays, then leaves on its own
        assertEquals(33, settle(h)); // condition 69 is true the first time: the text page
        assertEquals(37, key(h, 14, 3)); // the trial in force (condition 51): the trial notice
        assertEquals(0, key(h, 1, 3)); // OK: the main menu
        assertEquals(21, pick(h, 10)); // help: how to play
        assertEquals(0, key(h, 5, 3)); // back where it came from
        assertEquals(20, pick(h, 2)); // play
        assertEquals(65536, pick(h, 1)); // new tournament: the stage choice
        assertEquals(65537, pick(h, 1)); // condition 65547: a locked stage gives the notice
        assertEquals(65536, key(h, 1, 3));
        assertEquals(15, pick(h, 0)); // the same condition, the open stage: the card choice
        assertEquals(65536, key(h, 5, 3)); // back, back, back
        assertEquals(20, key(h, 5, 3));
        assertEquals(0, key(h, 5, 3));
    }

    /** With descriptor property 16, the key sequence on the main menu shows the notice; in the match that follows key 0 ends the round, won by the player. */
    @Test(timeout = 60000)
    public void keySequenceArmsTheWinKey() throws Exception {
        // properties is static and nothing here removes the entry, so it stays set for tests run
        // later in the same JVM.
        Device.properties.put("DC-Opt-16", "1");
        DCHook h = menu();
        String sequence = "267837660";
        for (int i = 0; i < sequence.length(); i++) {
            // The char widens to its code, so '2' is sent as key 50.
            key(h, sequence.charAt(i), 0);
        }
        assertNotNull(field(ScreenHandler.class, "popup").get(scene(h).screenHandler));
        // 60 frames of 40 ms (2.4 s) outlast the 2 s notice.
        for (int i = 0; i < 60; i++) {
            h.tick(40); // the notice's 2 s
        }
        match(h);
        key(h, '0', 0);
        for (int i = 0; i < 200 && GameScreen.state != 5; i++) {
            h.tick(40);
        }
        assertEquals(5, GameScreen.state); // the result
        assertTrue(GameScreen.lastRoundWonByPlayer);
    }

    /** More games: tabs from the link table and descriptor property 5; Open hands the host the tab's URL with its keys added; the "nolink" tab opens none. */
    @Test(timeout = 60000)
    public void linkPagesOpenTheirLinks() throws Exception {
        // Entries are separated by "!.!": three tabs, the last one without a URL.
        Device.properties.put("DC-Opt-5", "http://127.0.0.1:8080/games?g=1!.!http://127.0.0.1:8080/games?g=2!.!nolink");
        Device.properties.put("DC-Opt-2", "local");
        DCHook h = menu();
        assertEquals(35, pick(h, 1)); // more games, first visit
        assertEquals(3, MenuBuilder.pageButtons.length);
        assertEquals(0, key(h, 34, 3)); // open: the link goes to the host, the page closes
        // The sent URL gains aid, clk, car (property 2's "local") and lng (text 65724).
        assertEquals("http://127.0.0.1:8080/games?g=1&aid=4&clk=0&car=local&lng=" + AppUtil.getText(65724), Device.requested);
        Device.requested = null;
        assertEquals(36, pick(h, 8)); // more games, links seen
        // Each '6' moves one tab on.
        key(h, '6', 0);
        key(h, '6', 0); // the third tab
        key(h, 34, 3);
        assertNull(Device.requested);
        assertSame(MenuBuilder.helpButton, MenuBuilder.currentPage); // "This page has no link."
    }

    /** After a round won by the player the item screen offers the items; taking one raises its count, and My items shows it. */
    @Test(timeout = 60000)
    public void wonRoundGivesAnItem() throws Exception {
        DCHook h = menu();
        match(h);
        // Set directly instead of played: a score and no time left end the round within the next
        // frames.
        Scoreboard.scores[0] = 5000; // a catch, then the time is up
        Scoreboard.timeLeft = 0;
        for (int i = 0; i < 200 && GameScreen.state != 5; i++) {
            h.tick(40);
        }
        assertEquals(25, key(h, 15, 3)); // go on: the ranking
        assertEquals(24, key(h, 15, 3)); // go on: an item may be taken
        assertEquals(0, GameScreen.countC);
        assertEquals(65541, pick(h, 2)); // the rod, then the next round's set-up
        assertEquals(1, GameScreen.countC);
        assertEquals(23, key(h, 15, 3));
        assertEquals(20, key(h, 5, 3));
        assertEquals(31, pick(h, 3)); // my items
        assertEquals(AppUtil.getText(65579) + ": 1/1", scene(h).dialog.labels[2]);
    }
}
