import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class TournamentTest {
    static ScreenHandler screen() throws Exception {
        Device.start();
        // Deleting "settings" starts each test from the defaults.
        AppUtil.writeRecord("settings", null, 1);
        Font2 f = new Font2(Font.getDefaultFont(), 0, -1);
        return new ScreenHandler(null, f, f, f);
    }

    /** After the player's match the other pairs are played and the cards ranked by hits, then by weight. */
    @Test
    public void rankingByHitsThenWeight() throws Exception {
        ScreenHandler g = screen();
        ScreenHandler.stage = 0;
        g.onItemChanged(0, 19); // new tournament
        // Cards 0 and 1 tie on 3 hits, so weight decides: 200 beats 100. Card 2 has the top weight
        // but 0 hits, so it ranks below both.
        ScreenHandler.hitCounts = new int[] { 3, 3, 0, 0 };
        ScreenHandler.scores = new int[] { 100, 200, 9000000, 0 };
        g.update(40, 20);
        GameScreen.state = 5; // the round result panel
        g.handleAction(40, 15, 3); // go on
        assertEquals(8, g.update(40, 20));
        int[] rank = (int[]) FlowTest.field(ScreenHandler.class, "rankOrder").get(null);
        assertEquals(1, rank[0]); // equal hits: the heavier first
        assertEquals(0, rank[1]); // more hits before more weight
    }

    /** A new tournament holds distinct cards, the player's first, and over its rounds the player meets every other card. */
    @Test
    public void newTournamentPairing() throws Exception {
        ScreenHandler g = screen();
        ScreenHandler.stage = 0;
        // Slot 9 becomes the player's card, c[0].
        FlowTest.field(ScreenHandler.class, "selectedSlot").set(null, new Integer(9));
        g.onItemChanged(0, 19); // new tournament
        int[] c = ScreenHandler.cardIds;
        assertEquals(4, c.length);
        assertEquals(9, c[0]);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                // Cards are distinct and below 16.
                assertTrue(c[i] != c[j] && c[i] < 16);
            }
        }
        int met = 0;
        for (ScreenHandler.stepIndex = 0; ScreenHandler.stepIndex < 3; ScreenHandler.stepIndex++) {
            g.changeState(25, 65541, null); // the round set-up
            assertEquals(0, ScreenHandler.pairOrder[0]);
            assertEquals(ScreenHandler.pairOrder[1], ScreenHandler.selectedIndex);
            assertEquals(c[ScreenHandler.selectedIndex], FlowTest.field(ScreenHandler.class, "selectedOption").get(null));
            // Bits 1, 2 and 3 give 2 + 4 + 8 = 14: each other card is met once, and the player's
            // own bit 0 never.
            met |= 1 << ScreenHandler.selectedIndex;
        }
        assertEquals(14, met);
    }

    /** gamedata written after a round is read back at start, and "continue" resumes at the next round, or shows the result after the last. */
    @Test
    public void savedGameRoundTripAndContinue() throws Exception {
        ScreenHandler g = screen();
        // The trial flag is static and shared, so the finally sets it back for other tests.
        AppUtil.getTrial().enabled = false; // this test's own call: the game writes no gamedata in trial mode
        try {
            ScreenHandler.stage = 0;
            g.onItemChanged(0, 19); // new tournament
            int[] cards = ScreenHandler.cardIds;
            // Rounds 0 and 2: after round 0 continue goes on to round 1 (screen 65541); after
            // round 2, the last of 3, it shows the result (screen 26) and stepIndex returns to 0.
            for (int round = 0; round < 3; round += 2) {
                ScreenHandler.stepIndex = round;
                GameScreen.countB = 1;
                ScreenHandler.hitCounts[2] = 5;
                g.changeState(25, 65543, null); // the save screen after a round
                AppUtil.clearRecords(); // the stores, not the cache, are read next
                // Cleared so the asserted values can only come from the stored gamedata.
                ScreenHandler.stepIndex = 0;
                ScreenHandler.cardIds = new int[0];
                ScreenHandler.hitCounts = new int[0];
                GameScreen.countB = 0;
                g = screen();
                assertArrayEquals(cards, ScreenHandler.cardIds);
                assertEquals(5, ScreenHandler.hitCounts[2]);
                assertEquals(1, GameScreen.countB);
                Scene s = new Scene(65536, g);
                s.navigate(63); // tournament menu: continue
                assertEquals(round == 0 ? 65541 : 26, s.pendingScreen);
                assertEquals(round == 0 ? 1 : 0, ScreenHandler.stepIndex);
            }
        } finally {
            AppUtil.getTrial().enabled = true;
        }
    }

    /** Each start counts a launch in "pc"; the limit itself is allowed, past it the expired form offers the link and exit, and the count stops. */
    @Test
    public void launchLimit() throws Exception {
        Device.start();
        int max = Integer.parseInt(AppUtil.getText(12));
        // Starting at max - 1, the first launch reaches max, which is still allowed (state 0); the
        // second reaches max + 1 and expires.
        AppUtil.writeRecord("pc", new byte[] { (byte) (max - 1) }, 1);
        TrialManager t = new TrialManager();
        assertEquals(0, t.state);
        t = new TrialManager();
        assertEquals(1, t.state);
        assertEquals(max + 1, AppUtil.readRecord("pc")[0]);
        // The cast wraps to max - 128; the assert below shows the count is not raised past this
        // point.
        AppUtil.writeRecord("pc", new byte[] { (byte) (max + 128) }, 1); // 128 launches past the limit
        t = new TrialManager();
        assertEquals(1, t.state);
        assertEquals((byte) (max + 128), AppUtil.readRecord("pc")[0]);
        // tick builds the expired form's menu.
        t.tick(0);
        assertEquals(24, t.menu.anchors[0]);
        assertEquals(6, t.menu.anchors[1]);
    }
}
