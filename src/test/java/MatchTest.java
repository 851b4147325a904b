import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest {
    GameScreen gs;

    /** Loads and starts a match of stage 0, round 0, as screen 40 does, and plays it to state 3. */
    void start() {
        Device.start();
        Resources2.init();
        gs = new GameScreen(null, null, null, null);
        for (int i = 0; i < 7; i++) {
            GameScreen.game.advance(i);
        }
        GameScreen2.stage = GameScreen2.stepIndex = 0;
        gs.show();
        play(100);
        assertEquals(3, GameScreen.state);
    }

    void play(int ms) {
        for (; ms > 0; ms -= 20) {
            GameClock.totalTime += 20;
            gs.tick(20);
        }
    }

    @Test
    public void explore() throws Exception {
        start();
        Physics p = Battlefield.physics;
        Animation t = Battlefield.troops[0];
        int h = t.nodeIds[0];
        System.out.println("hook " + p.posX[h] / 262144 + "," + p.posY[h] / 262144 + " tip " + p.posX[t.tipNode] / 262144 + " offset " + Battlefield.terrain.offset + " origin " + Battlefield.originX + " top " + Battlefield.topEdge + " mode " + t.extraMode);
        gs.onKeyEvent(53, 0);
        for (int i = 0; i < 60; i++) { play(20); if (i % 6 == 0) System.out.println("charging " + t.extraMode + " angle " + t.angle); }
        gs.onKeyEvent(53, 1);
        for (int i = 0; i < 200 && t.extraMode != 3; i++) { play(20); if (i % 3 == 0) System.out.println("fly " + t.extraMode + " hook " + p.posX[h] / 262144 + "," + p.posY[h] / 262144); }
        int l = (Integer) FlowTest.field(Battlefield.class, "leftEdge").get(null), r = (Integer) FlowTest.field(Battlefield.class, "rightEdge").get(null);
        for (int i = 0; i < 100 && !t.cancelled; i++) play(20);
        System.out.println("water " + t.cancelled + " " + l + ".." + r + " hook " + p.posX[h] / 262144 + "," + p.posY[h] / 262144);
        Projectile[] f = (Projectile[]) FlowTest.field(Battlefield.class, "projectiles").get(null);
        int k = 0;
        while (f[k].state != 0) k++;
        f[k].target = 0; f[k].setState(6); t.lastIndex = k;
        gs.onKeyEvent(53, 0);
        for (int i = 0; i < 400 && t.extraMode != 7; i++) { play(20); if (i % 10 == 0) System.out.println("reel " + t.extraMode + " fish " + f[k].state + " strain " + t.elapsed + " pos " + t.position/262144 + " hook " + p.posX[h] / 262144 + "," + p.posY[h] / 262144 + " score " + Scoreboard.scores[0] + " lane " + f[k].lane); }
        System.out.println("end " + Scoreboard.scores[0] + " " + f[k].lane + " " + f[k].state + " " + t.extraMode + " hook " + p.posX[h] / 262144 + "," + p.posY[h] / 262144);
    }
}
