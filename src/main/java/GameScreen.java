/*
 * Runs one fishing-style battle round on top of Battlefield, driving its physics and game logic at
 * a fixed step and drawing result panels over the scene. The screen handler calls show, then tick
 * and paint each frame, and onKeyEvent for input. tick first applies any queued state change from
 * nextState, then handles soft keys, then advances the current state. The states run 1 (one
 * automatic step), 3 (live play), 4 (hint panel), 5 (result and score tally) and 7 (result shown),
 * with state 6 as a separate panel. Fixed-step timing, fonts, labels and round results are static,
 * so they are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Set each time state 5 is entered, and true only when the player's round score is strictly
     * higher than the opponent's.
     */
    public static boolean lastRoundWonByPlayer;

    /**
     * Simulation clock in ms, shared by every call of stepBattle. lastTickMark trails it by whole
     * tickMs steps, so time not yet simulated stays banked.
     */
    private static int elapsedTicks = 0;
    private static int lastTickMark = 0;
    /**
     * Length of one physics step in ms.
     */
    private static int tickMs = 60;
    public static Battlefield game;

    // Sprites created for the scene; dispose releases them
    private static Vector animators;
    /**
     * Set when live play ends in state 3. It picks the won or lost text in the result panel.
     */
    private static boolean playerWonRound;

    // Fonts shared with the screen handler, handed in by the constructor
    private static Font2 fontLarge;
    private static Font2 fontMain;
    private static Font2 fontAccent;
    private static String[] labels;
    /**
     * Drives the fade drawn at the end of paint and the timing of the state 5 sub-states. It is
     * started with start(...) and flagged stopped once done, at the end of tick.
     */
    private Animator roundTimer = new Animator();

    // Bit mask of the keys held now
    private int heldKeys;
    // Bit mask of the keys pressed since the last tick (a press is seen even if released before it)
    private int releasedKeys;
    /**
     * Countdown in ms for the timed overlay phases, run down by updateOverlayTimer. A value of 1
     * ends it on the next step.
     */
    private int overlayTimer;
    /**
     * Inner padding of the panels in pixels. It is 0 until command action 4 sets it to 12.
     */
    private int padding;

    public static int leftKeyCode;
    public static int rightKeyCode;
    // Debug switch: when on, key 0 wins the round at once
    private boolean cheatEnabled;
    public static boolean scoreLocked;
    /**
     * Sub-state of state 5. Soft key 14 in state 1 sets it to 3, which ends state 5 at once.
     */
    private int subState;
    public static int pendingKeyCode;
    // Items taken in the tournament: the player's colour, line and rod (Battlefield.startBattle).
    public static int countA, countB, countC;
    // Set by ScreenHandler on the first tick after a resume: lay out the soft keys, redraw the result.
    public static boolean pendingLayout, pendingRefresh;
    private Animator overlayDelayTimer = new Animator();
    /**
     * Soft-key command queued when the fire key is pressed. It is -1 when the state has none.
     */
    private int pendingAction = -1;
    /**
     * State to switch to on the next tick. -1 means no change is queued.
     */
    private int nextState;
    // Current game state
    public static int state;
    /**
     * Chooses which panel paint draws over the battle. 0 draws none.
     */
    private int overlayPhase;
    /**
     * Frame time in ms gathered until at least 16 ms are pending.
     */
    private int accumulator;
    private static Animator playerTimer = new Animator();
    // Set to true on a restart, cleared once the battle starts
    public static boolean transitioning = false;
    private int pendingSoftKey = -1;
    private static Animator cooldownTimer = new Animator();

    /**
     * Loaded once, on the first entry to overlay phase 4. dispose keeps these, so later rounds
     * reuse them.
     */
    private static String[] roundLabels;
    public static boolean hintShown;
    private static boolean restartPending;
    private boolean needsRedraw;
    private ScreenHandler display;

    public GameScreen(ScreenHandler display, Font2 large, Font2 accent, Font2 main) {
        this.display = display;
        GameScreen.fontLarge = large;
        GameScreen.fontMain = main;
        GameScreen.fontAccent = accent;
        Scoreboard.setScreen(main);
        GameScreen.game = new Battlefield();
        // A new battle is started by the first show.
        restartPending = true;
    }

    /** Handles the game's own commands */
    public final void handleCommand(int commandId) {
        // Ids from 8 up are handled here as local actions (id - 8). Lower ids are passed to the
        // battle.
        if (commandId >= 8) {
            int action = commandId - 8;
            if (action == 0) {
                createSprite(196623, false);
                createSprite(196622, false);
                return;
            }
            if (action == 1 || action == 2) {
                return;
            }
            if (action == 3) {
                AppUtil.getText(65563);
                return;
            }
            if (action == 4) {
                // Panel padding for the hint and result panels. It also shrinks the text width by
                // twice this value.
                padding = 12;
                return;
            }
            if (action != 5) {
                return;
            }
            // With no state queued and state -1, tick idles, and the next show starts a fresh
            // battle.
            nextState = -1;
            state = -1;
            return;
        }
        GameScreen.game.advance(commandId);
    }

    /**
     * Frees the registered sprites, the unused resources, the labels and the battle's data.
     * roundLabels is not freed.
     */
    public final void dispose() {
        if (animators != null) {
            for (int i = 0; i < animators.size(); i++) {
                ((AnimSprite) animators.elementAt(i)).releaseFrames();
            }
            animators = null;
        }
        Resources.releaseUnused();
        labels = null;
        GameScreen.game.release();
    }

    public final void show() {
        // A restart is due after the constructor, pause, restart or command action 5. It queues
        // state 1 for the next tick.
        if (restartPending || state == -1) {
            restartPending = false;
            GameScreen.game.startBattle();
            nextState = 1;
            transitioning = true;
            setOverlayPhase(0);
        }
        labels = new String[3];
        labels[0] = AppUtil.getText(65570);
        labels[1] = AppUtil.getText(65571);
        labels[2] = AppUtil.getText(14);
        // clearInput must run before updateSoftKeys, since it also clears pendingAction, which
        // updateSoftKeys then sets again.
        clearInput();
        updateSoftKeys();
    }

    /**
     * Returns 0 normally, 1 when soft key 9 is taken, and 2 when the player leaves from state 5, 6
     * or 7. A tick that applies a queued state does nothing else and returns 0.
     */
    public final int tick(int deltaTime) {
        if (nextState != -1) {
            setOverlayPhase(0);
            switch (nextState) {
                case 4:
                    setOverlayPhase(3);
                    break;
                case 5:
                    // Entering state 5 tallies the round. A higher player score adds a win to
                    // hitCounts[0]. A lower one adds a win to the selected opponent's slot. A tie
                    // adds nothing, and both round scores are always added to the running totals.
                    lastRoundWonByPlayer = false;
                    int targetPhoto;
                    if (Scoreboard.scores[0] > Scoreboard.scores[1]) {
                        targetPhoto = 0;
                        lastRoundWonByPlayer = true;
                    } else if (Scoreboard.scores[0] == Scoreboard.scores[1]) {
                        targetPhoto = 2;
                    } else {
                        targetPhoto = 1;
                    }
                    if (targetPhoto == 0) {
                        ScreenHandler.hitCounts[0]++;
                    } else if (targetPhoto == 1) {
                        ScreenHandler.hitCounts[ScreenHandler.selectedIndex]++;
                    }
                    ScreenHandler.scores[0] += Scoreboard.scores[0];
                    ScreenHandler.scores[ScreenHandler.selectedIndex] += Scoreboard.scores[1];
                    // Falls through to case 7
                case 7:
                    setOverlayPhase(4);
                    break;
                case 6:
                    setOverlayPhase(6);
                    break;
            }
            // The old overlay phase has been reset to 0 above, so a state with no case here shows
            // no panel.
            state = nextState;
            nextState = -1;
            // Clearing lastMode makes the sound check below play again even if the same sound was
            // playing.
            if (scoreLocked && state == 1) {
                scoreLocked = false;
                ScreenHandler.lastMode = -1;
            }
            switch (state) {
                case 1:
                    int screenFlag = GameScreen.getScreenFlag();
                    if (ScreenHandler.lastMode != screenFlag) {
                        ScreenHandler.lastMode = screenFlag;
                        AppUtil.playSound(screenFlag, -1);
                        break;
                    }
                    break;
                case 5:
                    int screenFlag2 = GameScreen.getScreenFlag();
                    if (ScreenHandler.lastMode != screenFlag2) {
                        ScreenHandler.lastMode = screenFlag2;
                        AppUtil.playSound(screenFlag2, 1);
                        break;
                    }
                    break;
            }
            // Held keys and queued keys from before the change are dropped, and the soft keys are
            // set for the new state.
            clearInput();
            updateSoftKeys();
            return 0;
        }
        // Set after a resume or restart, so the soft keys are laid out again on the first normal
        // tick.
        if (needsRedraw || pendingLayout) {
            updateSoftKeys();
            needsRedraw = pendingLayout = false;
        }
        if (pendingRefresh) {
            pendingRefresh = false;
            setOverlayPhase(4);
        }
        if (pendingSoftKey != -1) {
            int key = pendingSoftKey;
            // From here on pendingAction is -1 until updateSoftKeys runs again, so the fire key
            // queues nothing in the meantime.
            clearInput();
            if (key == 9) {
                return 1;
            }
            if (GameScreen.state == 4 && key == 14) {
                // Sets the hint countdown to 1 ms, so it ends on the next step and moves the game
                // to state 5.
                overlayTimer = 1;
            }
            if (GameScreen.state == 6 && key == 15) {
                nextState = state = -1;
                return 2;
            }
            if ((GameScreen.state == 5 || GameScreen.state == 7) && key == 15) {
                nextState = state = -1;
                return 2;
            }
            if (GameScreen.state == 1 && key == 14) {
                subState = 3;
            }
            if (GameScreen.state == 2 && key == 14) {
                overlayTimer = 1;
            }
        }
        // At least 16 ms must gather before any step. A long frame is capped at 333 ms. For
        // example, 10 ms returns at once, 20 ms more gives a step of 30 ms, and a pause of 900 ms
        // is cut to 333 ms.
        accumulator += deltaTime;
        if (accumulator < 16) {
            return 0;
        }
        int step = accumulator;
        if (step > 333) {
            step = 333;
        }
        accumulator = 0;
        // Each axis keeps at most one latched press per tick. On the vertical axis, bit 4 wins
        // over bit 8, and a latched press is cleared once it has been seen.
        if ((heldKeys & 4) == 0 && (releasedKeys & 4) == 0) {
            if ((heldKeys & 8) != 0 || (releasedKeys & 8) != 0) {
                releasedKeys &= -9;
            }
        } else {
            releasedKeys &= -5;
        }
        // Same rule for the horizontal axis: bit 1 wins over bit 2.
        if ((heldKeys & 1) == 0 && (releasedKeys & 1) == 0) {
            if ((heldKeys & 2) != 0 || (releasedKeys & 2) != 0) {
                releasedKeys &= -3;
            }
        } else {
            releasedKeys &= -2;
        }
        // The fire bit (16) drives troops[0].fast directly. Its latch is cleared after one tick,
        // so a tap still counts for one frame.
        if ((heldKeys & 16) != 0 || (releasedKeys & 16) != 0) {
            Battlefield.troops[0].fast = true;
            releasedKeys &= -17;
        } else {
            Battlefield.troops[0].fast = false;
        }
        switch (state) {
            case 0:
                nextState = 1;
                break;
            // Runs one automatic physics step so the scene settles. Then it resets the clock and
            // hands over to live play.
            case 1:
                Scoreboard.advance(step);
                stepBattle(step, true);
                transitioning = false;
                Scoreboard.resetTime();
                nextState = 3;
                break;
            case 3:
                // stepBattle returns the battle's update result. A result of 1 ends the round.
                switch (stepBattle(step, false)) {
                    case 1:
                        ScreenHandler.hasPlayed = true;
                        // Round scores are cut down to whole tens before they are compared. For
                        // example, 127 against 123 becomes 120 against 120, which is not a player
                        // win.
                        Scoreboard.scores[0] -= Scoreboard.scores[0] % 10;
                        Scoreboard.scores[1] -= Scoreboard.scores[1] % 10;
                        if (Scoreboard.scores[0] > Scoreboard.scores[1]) {
                            playerWonRound = true;
                        } else {
                            playerWonRound = false;
                        }
                        nextState = 4;
                }
                break;
            case 4:
                stepBattle(step, true);
                // The hint stays up for 2000 ms of game time, or until soft key 14 cuts it short.
                // Then state 5 follows.
                if (updateOverlayTimer(step)) {
                    nextState = 5;
                }
                break;
            case 5:
                stepBattle(step, true);
                updateOverlayTimer(step);
                boolean roundsComplete = false;
                switch (subState) {
                    case 0:
                        // Once cooldownTimer and playerTimer are both done, a fade is started.
                        // cooldownTimer is reset while playerTimer still runs, so the wait goes
                        // on.
                        if (cooldownTimer.isDone()) {
                            if (playerTimer.isDone()) {
                                if (!roundTimer.running) {
                                    roundTimer.start(1000, 500, true, 1);
                                }
                            } else {
                                cooldownTimer.reset();
                            }
                        }
                        // When the first fade finishes, a second one starts and the result moves
                        // to state 7.
                        if (roundTimer.running && roundTimer.isDone()) {
                            roundTimer.start(1000, 500, false, 2);
                            roundsComplete = true;
                        }
                        break;
                    case 1:
                        // Waits for the fade, then refreshes the view. It starts playerTimer with
                        // a duration of ten times the screen width and moves to sub-state 2 with a
                        // new fade.
                        if (roundTimer.isDone()) {
                            Battlefield.refreshView();
                            int orbitsPerSec = AppUtil.getScreenWidth() * 10;
                            playerTimer.start(orbitsPerSec, 15000, true, 1);
                            subState = 2;
                            roundTimer.start(1000, 500, false, 2);
                        }
                        break;
                    case 2:
                        if (cooldownTimer.isDone()) {
                            if (playerTimer.isDone()) {
                                // Completes only after the fade has stopped, which the check at
                                // the end of tick does.
                                roundsComplete = !roundTimer.running;
                            } else {
                                cooldownTimer.reset();
                            }
                        }
                        break;
                    case 3:
                        roundsComplete = true;
                        break;
                }
                if (roundsComplete) {
                    nextState = 7;
                }
                break;
            case 6:
                stepBattle(step, true);
                updateOverlayTimer(step);
                break;
            case 7:
                stepBattle(step, true);
                updateOverlayTimer(step);
                break;
        }
        // A fade that has finished is flagged as stopped here, so paint stops drawing it and the
        // sub-state checks see it as idle.
        if (roundTimer.running && roundTimer.isDone()) {
            roundTimer.running = false;
        }
        return 0;
    }

    /**
     * Advances the simulation by at most one tickMs step per call and returns the battle's update
     * result, or 0 if no step was due. For example, with a backlog of 0 and a delta of 333 ms, 5
     * steps are owed but only one runs. lastTickMark moves by 60, so 273 ms stay banked for later
     * calls.
     */
    private static int stepBattle(int deltaTime, boolean auto) {
        int result = 0;
        elapsedTicks += deltaTime;
        int steps = (elapsedTicks - lastTickMark) / tickMs;
        if (steps != 0) {
            if (steps > 1) {
                steps = 1;
            }
            while (steps > 0) {
                lastTickMark += tickMs;
                Physics physics = Battlefield.physics;
                // The square of a fixed constant. It scales the force term into a position change
                // for one step.
                int deltaTimeSquared = FixedPoint.square(78643);
                for (int i = 0; i < 100; i++) {
                    // Bodies with zero inverse mass are pinned. They are not moved here, only used
                    // as anchors below.
                    if (physics.active[i] && physics.invMass[i] != 0) {
                        int prevPosX = physics.posX[i];
                        int prevPosY = physics.posY[i];
                        // The implied velocity (pos - prev) times accel divided by invMass gives a
                        // term that opposes motion. It is added to velX and velY as the force for
                        // this step.
                        int impulseX = -FixedPoint.mul(physics.posX[i] - physics.prevX[i], FixedPoint.div(physics.accelX[i], physics.invMass[i]));
                        int impulseY = -FixedPoint.mul(physics.posY[i] - physics.prevY[i], FixedPoint.div(physics.accelY[i], physics.invMass[i]));
                        int totalForceX = physics.velX[i] + FixedPoint.div(impulseX, deltaTimeSquared);
                        int totalForceY = physics.velY[i] + FixedPoint.div(impulseY, deltaTimeSquared);
                        int deltaX = FixedPoint.mul(totalForceX, physics.invMass[i]);
                        int deltaY = FixedPoint.mul(totalForceY, physics.invMass[i]);
                        // Verlet step: new position = pos + (pos - prev) + force * invMass *
                        // dtSquared. The old position is saved first so it can become prev.
                        physics.posX[i] += physics.posX[i] - physics.prevX[i] + FixedPoint.mul(deltaX, deltaTimeSquared);
                        physics.posY[i] += physics.posY[i] - physics.prevY[i] + FixedPoint.mul(deltaY, deltaTimeSquared);
                        physics.prevX[i] = prevPosX;
                        physics.prevY[i] = prevPosY;
                    }
                }
                // steps is 1 here, so the battle logic always gets exactly tickMs.
                int subDt = tickMs / steps;
                result = GameScreen.game.update(subDt, auto);
                Physics physics2 = Battlefield.physics;
                // 15 relaxation passes over all 100 links, after the battle logic has moved
                // things. The direction alternates each pass, with even passes running from 99
                // down to 0, so no link is always solved last.
                for (int iter = 0; iter < 15; iter++) {
                    int start = 0, end = 100, dir = 1;
                    if (iter % 2 == 0) {
                        start = 99; end = -1; dir = -1;
                    }
                    for (int li = start; li != end; li += dir) {
                        if (!physics2.linked[li]) continue;
                        int pa = physics2.bodyA[li];
                        int pb = physics2.bodyB[li];
                        if (!physics2.active[pa] || !physics2.active[pb]) continue;
                        // A link with both ends pinned cannot be corrected, so it is skipped.
                        if (physics2.invMass[pa] == 0 && physics2.invMass[pb] == 0) continue;
                        int tmpdx = physics2.posX[pb] - physics2.posX[pa];
                        int tmpdy = physics2.posY[pb] - physics2.posY[pa];
                        int dist = Physics.distance(tmpdx, tmpdy);
                        int tmpdx0 = 0, tmpdy0 = 0;
                        // Two bodies at the same spot give a zero direction. A pinned link then
                        // snaps the free end onto the anchor.
                        if (dist != 0) {
                            tmpdx0 = FixedPoint.div(tmpdx, dist);
                            tmpdy0 = FixedPoint.div(tmpdy, dist);
                        }
                        // One end pinned: the free end is placed at exactly restLen along the
                        // current direction from the anchor.
                        if (physics2.invMass[pa] == 0) {
                            physics2.setPosition(pb,
                                physics2.posX[pa] + FixedPoint.mul(tmpdx0, physics2.restLen[li]),
                                physics2.posY[pa] + FixedPoint.mul(tmpdy0, physics2.restLen[li]));
                        } else if (physics2.invMass[pb] == 0) {
                            physics2.setPosition(pa,
                                physics2.posX[pb] - FixedPoint.mul(tmpdx0, physics2.restLen[li]),
                                physics2.posY[pb] - FixedPoint.mul(tmpdy0, physics2.restLen[li]));
                        } else {
                            // Both free: half the stretch, scaled by stiffness, is split by
                            // inverse mass. The lighter body (larger invMass) moves more. With
                            // equal inverse masses the two shares are equal, and both ends move
                            // toward each other when the link is stretched.
                            int diff = (dist - physics2.restLen[li]) / 2;
                            int corrX = FixedPoint.mul(FixedPoint.mul(tmpdx0, diff), physics2.stiffness[li]);
                            int corrY = FixedPoint.mul(FixedPoint.mul(tmpdy0, diff), physics2.stiffness[li]);
                            int springRatioA = FixedPoint.div(physics2.invMass[pa], physics2.invMass[pa] + physics2.invMass[pb]);
                            // Complement of springRatioA against 262144, so the two bodies' shares
                            // together make up that value.
                            int rb = 262144 - springRatioA;
                            physics2.setPosition(pa,
                                physics2.posX[pa] + FixedPoint.mul(corrX, springRatioA),
                                physics2.posY[pa] + FixedPoint.mul(corrY, springRatioA));
                            physics2.setPosition(pb,
                                physics2.posX[pb] - FixedPoint.mul(corrX, rb),
                                physics2.posY[pb] - FixedPoint.mul(corrY, rb));
                        }
                    }
                }
                steps -= 1;
            }
            // The camera follows the first node of the player's troop unless its mode is 3. It
            // moves only on calls that ran a step.
            int worldX = FixedPoint.toInt(Battlefield.physics.posX[Battlefield.troops[0].nodeIds[0]]);
            int worldY = FixedPoint.toInt(Battlefield.physics.posY[Battlefield.troops[0].nodeIds[0]]);
            if (Battlefield.troops[0].mode != 3) {
                Battlefield.camera.moveTo(
                    worldX - Battlefield.originX - Battlefield.maxX,
                    worldY - Battlefield.originY - Battlefield.maxY);
            }
        }
        return result;
    }

    /**
     * The battle is drawn first, then the panel for overlayPhase, then the white fade while
     * roundTimer runs.
     */
    public final void paint(Graphics g) {
        AppUtil.getScreenWidth();
        AppUtil.getScreenHeight();
        GameScreen.game.paint(g);
        int result;
        switch (overlayPhase) {
            case 3:
                result = padding;
                int appW = AppUtil.getScreenWidth();
                int lineIndex = 12 * appW / 240; // margin, scaled from 12 px at a 240 px width
                // Panel width is the screen width minus both margins. Text width then also takes
                // off twice the padding. At 240 px with padding 12, the box is 216 px and the text
                // is 192 px.
                int boxW = appW - (lineIndex << 1);
                int textW = boxW - (result << 1);
                String htmlText = AppUtil.getText(13);
                String[] regionPtr = Form.wrapText(htmlText, fontMain, textW);
                // Box height is the number of wrapped lines times the font height, plus padding on
                // both sides. The box is centred vertically.
                int boxH = fontMain.getHeight() * regionPtr.length + (result << 1);
                int regionTop = (AppUtil.getScreenHeight() - boxH) >> 1;
                MathUtil.drawPanel(g, lineIndex, regionTop, boxW, boxH);
                int centerY = regionTop + (boxH >> 1);
                Counters.drawLines(g, regionPtr, fontMain, AppUtil.getScreenWidth() >> 1, centerY, 3);
                break;
            case 4:
                // The result panel appears only in state 7, or in state 5 once sub-state 2 is
                // reached.
                if (GameScreen.state == 7 || (GameScreen.state == 5 && subState == 2)) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                    int resultId = playerWonRound ? 0 : 1;
                    int paddingVal = padding;
                    int y = fontMain.getHeight() + (fontLarge.getHeight() >> 1);
                    int appW2 = AppUtil.getScreenWidth();
                    int lineIndex2 = 12 * appW2 / 240; // margin, scaled from 12 px at a 240 px width
                    int boxW2 = appW2 - (lineIndex2 << 1);
                    // Height allows a title, the result line, three score lines and padding, less
                    // the inset. A round that is not won gets one line more, computed while
                    // resultId is still 0 or 1, so a tie also gets it.
                    int boxH2 = (fontMain.getHeight() << 1) + y + (fontMain.getHeight() << 1) + (paddingVal << 1) - AppUtil.getInset();
                    if (resultId != 0) {
                        boxH2 += fontMain.getHeight();
                    }
                    int regionTop2 = (AppUtil.getScreenHeight() - boxH2) >> 1;
                    MathUtil.drawPanel(g, lineIndex2, regionTop2, boxW2, boxH2);
                    int textY = regionTop2 + paddingVal / 2;
                    String title = AppUtil.getText(65564);
                    Counters.drawText(g, title, fontLarge, AppUtil.getScreenWidth() >> 1, textY);
                    textY += fontLarge.getHeight();
                    Font2 accentRef = fontAccent;
                    // A tie replaces the lost label with the third round label. It still counts as
                    // not won for the extra line below.
                    if (Scoreboard.scores[0] == Scoreboard.scores[1]) {
                        resultId = 2;
                    }
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append(AppUtil.getText(ScreenHandler.textIds[ScreenHandler.cardIds[ScreenHandler.pairOrder[0]]])).append(" ");
                    sb1.append(roundLabels[resultId]);
                    Counters.drawWrapped(g, sb1.toString(), accentRef, lineIndex2 + paddingVal, textY, boxW2 - (paddingVal << 1), accentRef.getHeight(), true);
                    textY += fontMain.getHeight();
                    // One more line when the round is not won (lost or drawn)
                    if (resultId != 0) {
                        Counters.drawText(g, AppUtil.getText(65569), fontMain, lineIndex2 + (boxW2 >> 1), textY);
                        textY += fontMain.getHeight();
                    }
                    // Shows the round score, then the running total from ScreenHandler.scores[0],
                    // then the number of rounds the player has won. Each is formatted with the
                    // labels built in show.
                    String timeStr = ScreenHandler.formatSeconds(Scoreboard.scores[0]);
                    accentRef.setText(timeStr + " " + labels[2] + "  ");
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(AppUtil.getText(65568)).append("  ");
                    sb2.append(ScreenHandler.formatSeconds(Scoreboard.scores[0]));
                    sb2.append(" ");
                    sb2.append(labels[2]);
                    Counters.drawWrapped(g, sb2.toString(), accentRef, lineIndex2 + paddingVal, textY, boxW2 - (paddingVal << 1), fontLarge.getHeight(), true);
                    textY += accentRef.getHeight();
                    StringBuffer sb3 = new StringBuffer();
                    sb3.append(labels[0]).append(" ");
                    sb3.append(ScreenHandler.formatSeconds(ScreenHandler.scores[0]));
                    sb3.append(" ");
                    sb3.append(labels[2]).append("  ");
                    Counters.drawWrapped(g, sb3.toString(), fontAccent, lineIndex2 + paddingVal, textY, boxW2 - (paddingVal << 1), fontLarge.getHeight(), true);
                    StringBuffer sb4 = new StringBuffer();
                    sb4.append(labels[1]).append("  ");
                    sb4.append(ScreenHandler.hitCounts[0]).append(" ");
                    Counters.drawWrapped(g, sb4.toString(), fontAccent, lineIndex2 + paddingVal, textY + fontAccent.getHeight(), boxW2 - (paddingVal << 1), fontLarge.getHeight(), true);
                }
                break;
            case 5:
                if (GameScreen.state == 7 || (GameScreen.state == 5 && subState == 2)) {
                }
                break;
            case 6:
                // Same centred panel layout as phase 3: margin, padded text width, wrapped line
                // count times font height.
                int nn = padding; // inner padding
                int nt = AppUtil.getScreenWidth();
                int no = 12 * nt / 240; // panel margin: 12 * viewW / 240
                int neo = nt - (no << 1);
                int ner1 = neo - (nn << 1); // usable text width
                String[] nr1 = Form.wrapText(null, fontMain, ner1);
                int nt3 = fontMain.getHeight() * nr1.length + (nn << 1);
                int nv6 = (AppUtil.getScreenHeight() - nt3) >> 1;
                MathUtil.drawPanel(g, no, nv6, neo, nt3);
                Counters.drawLines(g, nr1, fontMain, AppUtil.getScreenWidth() >> 1, nv6 + (nt3 >> 1), 3);
                break;
            case 1:
                if (GameScreen.state == 1) {
                }
                break;
        }
        // Fades to white (16777215) using the timer's progress and value.
        if (roundTimer.running) {
            display.paintFade(16777215, roundTimer.progress(),
                    roundTimer.value,
                    g);
        }
    }

    /** Handles key events */
    public final void onKeyEvent(int keyCode, int action) {
        // Actions 0 and 1 are the press and release of a game key. Action 3 passes a soft-key
        // command id directly.
        if (action == 0 || action == 1) {
            int keys = AppUtil.normalizeKey(keyCode);
            int mask = 0;
            switch (keys) {
                case 50: // '2'
                    mask = 4;
                    break;
                case 52: // '4'
                    mask = 1;
                    break;
                case 53: // '5'
                    mask = 16;
                    break;
                case 54: // '6'
                    mask = 2;
                    break;
                case 56: // '8'
                    mask = 8;
                    break;
            }
            // A press sets both the held bit and the latch. A release clears only the held bit, so
            // a tap shorter than a tick is still seen once.
            if (action == 0) {
                heldKeys |= mask;
                releasedKeys |= mask;
            } else {
                heldKeys &= ~mask;
            }
            // The centre key '5' also fires the state's soft-key command, such as 14 in state 4 or
            // 15 in states 5 to 7.
            if (action == 0 && AppUtil.normalizeKey(keyCode) == 53) {
                pendingSoftKey = pendingAction;
            }
            // Compares the raw key code, not the normalized one. The cheat ends the round's time
            // and puts the player 1000 points ahead.
            if (cheatEnabled && action == 0 && keyCode == 48) {
                Scoreboard.timeLeft = 0;
                Scoreboard.scores[0] = Scoreboard.scores[1] + 1000;
            }
            return;
        }
        if (action == 3) {
            pendingSoftKey = keyCode;
        }
    }

    /**
     * Always returns the same sound id. The sound is therefore replayed only after lastMode has
     * been changed elsewhere or cleared by scoreLocked.
     */
    public static int getScreenFlag() {
        return 131072;
    }

    public final void enableCheat() {
        cheatEnabled = true;
    }

    public final void resume() {
        // Input is cleared and the soft keys are laid out again on the next tick.
        clearInput();
        needsRedraw = true;
        AppManager.getInstance().resume();
    }

    /** Leaving the match: the next show starts a new battle. */
    public final void pause() {
        clearInput();
        restartPending = true;
    }

    public final void restart() {
        needsRedraw = true;
        restartPending = true;
    }

    /**
     * Drops queued soft keys, held keys and latches. pendingAction is cleared too, until
     * updateSoftKeys sets it again.
     */
    private void clearInput() {
        pendingSoftKey = pendingAction = -1;
        heldKeys = releasedKeys = 0;
    }

    /** Sets the soft-key labels and commands for the state */
    private void updateSoftKeys() {
        // Only states 4 to 7 give the fire key a command. State 3 shows command 9 without linking
        // it to the fire key.
        pendingAction = -1;
        AppUtil.clearSoftKeys();
        switch (state) {
            case 1:
            case 2:
                break;
            case 3:
                AppUtil.addSoftKey(9, 0);
                break;
            case 4:
                pendingAction = 14;
                AppUtil.addSoftKey(pendingAction, 0);
                break;
            case 5:
                // fallthrough
            case 7:
                pendingAction = 15;
                AppUtil.addSoftKey(pendingAction, 1);
                break;
            case 6:
                pendingAction = 15;
                AppUtil.addSoftKey(pendingAction, 0);
                break;
        }
    }

    /** Sets the overlay phase, and starts the timer for the phases that need one */
    private void setOverlayPhase(int phase) {
        overlayPhase = phase;
        if (overlayPhase == 1) {
            int overlayDelayMs = AppUtil.getScreenWidth();
            overlayDelayTimer.start(overlayDelayMs, 500, false, 2);
            return;
        }
        if (overlayPhase == 3) {
            // The hint countdown is 2000 ms, run down by updateOverlayTimer in state 4.
            overlayTimer = 2000;
            hintShown = false;
            return;
        }
        if (overlayPhase == 4) {
            // The three result texts are indexed by resultId: 0 won, 1 lost, 2 tie.
            if (roundLabels == null) {
                roundLabels = new String[3];
                roundLabels[0] = AppUtil.getText(65565);
                roundLabels[1] = AppUtil.getText(65566);
                roundLabels[2] = AppUtil.getText(65567);
            }
            return;
        }
        if (overlayPhase == 2) {
            overlayTimer = 1649;
            return;
        }
        if (overlayPhase == 5 && nextState == 5) {
            return;
        }
        if (overlayPhase == 6) {
            // Plays the sound only if the hint was seen after phase 3 last reset hintShown.
            if (hintShown) {
                AppUtil.playSound(131072, 1);
                return;
            }
            return;
        }
    }

    /** Advances the overlay timer; when it runs out, the phase is reset */
    private boolean updateOverlayTimer(int deltaTime) {
        // Returns true once, on the step that takes the countdown to 0 or below, and clears the
        // panel. For example, 2000 with steps of 333 ms leaves 2 after six steps, and the seventh
        // returns true. A countdown already at 0 returns false.
        if (overlayTimer > 0) {
            overlayTimer -= deltaTime;
            if (overlayTimer <= 0) {
                overlayTimer = 0;
                overlayPhase = 0;
                return true;
            }
        }
        return false;
    }

    /** Creates a sprite by resource id and registers it, so dispose releases it */
    private static AnimSprite createSprite(int spriteId, boolean flag) {
        // Loads the segments for the single id and wraps them in a sprite. It is added to a list
        // made on first use, which dispose empties.
        int[] ids = {spriteId};
        Segment[] frames = Resources.loadSegments(ids);
        AnimSprite sprite = new AnimSprite(frames, false);
        if (animators == null) {
            animators = new Vector();
        }
        animators.addElement(sprite);
        return sprite;
    }
}
