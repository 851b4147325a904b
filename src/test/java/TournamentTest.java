import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class TournamentTest {
    static GameScreen2 screen() throws Exception {
        Device.start();
        AppUtil.writeRecord("settings", null, 1);
        Font2 f = new Font2(Font.getDefaultFont(), 0, -1);
        return new GameScreen2(null, f, f, f);
    }

    /** After the player's match the other pairs are played and the cards ranked by hits, then by weight. */
    @Test
    public void rankingByHitsThenWeight() throws Exception {
        GameScreen2 g = screen();
        GameScreen2.stage = 0;
        g.onItemChanged(0, 19); // new tournament
        GameScreen2.hitCounts = new int[] { 3, 3, 0, 0 };
        GameScreen2.scores = new int[] { 100, 200, 9000000, 0 };
        g.update(40, 20);
        GameScreen.state = 5; // the round result panel
        g.handleAction(40, 15, 3); // go on
        assertEquals(8, g.update(40, 20));
        int[] rank = (int[]) FlowTest.field(GameScreen2.class, "rankOrder").get(null);
        assertEquals(1, rank[0]); // equal hits: the heavier first
        assertEquals(0, rank[1]); // more hits before more weight
    }

    /** A new tournament holds distinct cards, the player's first, and over its rounds the player meets every other card. */
    @Test
    public void newTournamentPairing() throws Exception {
        GameScreen2 g = screen();
        GameScreen2.stage = 0;
        FlowTest.field(GameScreen2.class, "selectedSlot").set(null, new Integer(9));
        g.onItemChanged(0, 19); // new tournament
        int[] c = GameScreen2.cardIds;
        assertEquals(4, c.length);
        assertEquals(9, c[0]);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                assertTrue(c[i] != c[j] && c[i] < 16);
            }
        }
        int met = 0;
        for (GameScreen2.stepIndex = 0; GameScreen2.stepIndex < 3; GameScreen2.stepIndex++) {
            g.changeState(25, 65541, null); // the round set-up
            assertEquals(0, GameScreen2.pairOrder[0]);
            assertEquals(GameScreen2.pairOrder[1], GameScreen2.selectedIndex);
            assertEquals(c[GameScreen2.selectedIndex], FlowTest.field(GameScreen2.class, "selectedOption").get(null));
            met |= 1 << GameScreen2.selectedIndex;
        }
        assertEquals(14, met);
    }

    /** gamedata written after a round is read back at start, and "continue" resumes at the next round, or shows the result after the last. */
    @Test
    public void savedGameRoundTripAndContinue() throws Exception {
        GameScreen2 g = screen();
        AppUtil.getTrial().enabled = false; // this test's own call: the game writes no gamedata in trial mode
        try {
            GameScreen2.stage = 0;
            g.onItemChanged(0, 19); // new tournament
            int[] cards = GameScreen2.cardIds;
            for (int round = 0; round < 3; round += 2) {
                GameScreen2.stepIndex = round;
                GameScreen.countB = 1;
                GameScreen2.hitCounts[2] = 5;
                g.changeState(25, 65543, null); // the save screen after a round
                AppUtil.clearRecords(); // the stores, not the cache, are read next
                GameScreen2.stepIndex = 0;
                GameScreen2.cardIds = new int[0];
                GameScreen2.hitCounts = new int[0];
                GameScreen.countB = 0;
                g = screen();
                assertArrayEquals(cards, GameScreen2.cardIds);
                assertEquals(5, GameScreen2.hitCounts[2]);
                assertEquals(1, GameScreen.countB);
                Scene s = new Scene(65536, g);
                s.navigate(63); // tournament menu: continue
                assertEquals(round == 0 ? 65541 : 26, s.pendingScreen);
                assertEquals(round == 0 ? 1 : 0, GameScreen2.stepIndex);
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
        AppUtil.writeRecord("pc", new byte[] { (byte) (max - 1) }, 1);
        TrialManager t = new TrialManager();
        assertEquals(0, t.state);
        t = new TrialManager();
        assertEquals(1, t.state);
        assertEquals(max + 1, AppUtil.readRecord("pc")[0]);
        AppUtil.writeRecord("pc", new byte[] { (byte) (max + 128) }, 1); // 128 launches past the limit
        t = new TrialManager();
        assertEquals(1, t.state);
        assertEquals((byte) (max + 128), AppUtil.readRecord("pc")[0]);
        t.tick(0);
        assertEquals(24, t.menu.anchors[0]);
        assertEquals(6, t.menu.anchors[1]);
    }
}
