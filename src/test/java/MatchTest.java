import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest {
    GameScreen gs;

    /** Loads a match (stage 0, round 0) as screen 40 does and plays it into state 3. */
    Physics start() {
        Device.start();
        Resources.init();
        gs = new GameScreen(null, null, null, null);
        // Runs the seven start-up steps of game in order, 0 to 6.
        for (int i = 0; i < 7; i++) {
            GameScreen.game.advance(i);
        }
        ScreenHandler.stage = ScreenHandler.stepIndex = 0;
        gs.show();
        play(200);
        assertEquals(3, GameScreen.state);
        return Battlefield.physics;
    }

    void play(int ms) {
        for (; ms > 0; ms -= 20) {
            // No host loop runs, so the clock is moved by hand, 20 ms per tick, in step with each
            // tick.
            GameClock.totalTime += 20;
            gs.tick(20);
        }
    }

    static int get(String f) throws Exception {
        return ((Integer) FlowTest.field(Battlefield.class, f).get(null)).intValue();
    }

    /** Through stepBattle's steps a free node falls faster and faster, and a stretched link between unequal masses goes back to its length. */
    @Test
    public void physicsStep() {
        Physics p = start();
        int y = FixedPoint.toFixed(-300), len = FixedPoint.toFixed(10);
        // The nodes start two link lengths apart, so the link begins stretched; the second node
        // gets twice the first's mass argument.
        int a = p.addNode(0, y, 262144), b = p.addNode(2 * len, y, 524288);
        p.addLink(a, b, len, 262144);
        play(600); // ten 60 ms steps
        assertTrue(p.posY[a] - y > FixedPoint.toFixed(25));
        // The tolerance is 2000 in fixed-point units.
        assertEquals(len, Physics.distance(p.posX[a], p.posY[a], p.posX[b], p.posY[b]), 2000);
    }

    /** A charged cast flies out over the water and sinks; a hooked fish reeled in lands and adds its weight through Scoreboard. */
    @Test
    public void castAndCatch() throws Exception {
        Physics p = start();
        Angler t = Battlefield.troops[0];
        int h = t.nodeIds[0];
        // 53 is the code of '5', the fire key.
        gs.onKeyEvent(53, 0); // hold fire: charge nearly full
        play(900);
        gs.onKeyEvent(53, 1); // release: cast
        for (int i = 0; i < 200 && !t.cancelled; i++) {
            play(20);
        }
        assertEquals(3, t.extraMode); // in the water
        assertTrue(t.cancelled); // the hook is below the surface
        int x = FixedPoint.toInt(p.posX[h]);
        // Checks that the hook landed more than 100 px past the left edge and short of the right
        // edge.
        assertTrue(x > get("leftEdge") + 100 && x < get("rightEdge"));
        Fish[] fish = (Fish[]) FlowTest.field(Battlefield.class, "projectiles").get(null);
        int k = 0;
        while (fish[k].state != 0) {
            k++;
        }
        fish[k].target = 0; // the bite, as Fish state 5 and Battlefield.update leave it
        fish[k].setState(6);
        t.lastIndex = k;
        gs.onKeyEvent(53, 0); // reel
        for (int i = 0; i < 400 && t.extraMode != 7; i++) {
            play(20);
        }
        assertEquals(7, fish[k].state);
        assertEquals(fish[k].weight, Scoreboard.scores[0]);
    }

    /** Time runs out after the level's 60 s: the hint, then the result, the winner counted in the tournament. */
    @Test
    public void roundEndsOnTime() {
        start();
        // Fresh arrays, so the tally starts at zero.
        ScreenHandler.hitCounts = new int[4];
        ScreenHandler.scores = new int[4];
        ScreenHandler.selectedIndex = 1;
        Scoreboard.scores[0] = 9000007; // the player's catch so far
        // With start's 200 ms, the round is still playing at 59.2 s. 1.3 s later comes the hint
        // (state 4), and 2 s after that the result (state 5).
        play(59000);
        assertEquals(3, GameScreen.state);
        play(1300);
        assertEquals(4, GameScreen.state);
        play(2000);
        assertEquals(5, GameScreen.state);
        assertTrue(GameScreen.lastRoundWonByPlayer);
        assertEquals(1, ScreenHandler.hitCounts[0]);
        assertEquals(9000000, ScreenHandler.scores[0]);
    }
}
