/*
 * Runs one battle scene in which two Angler units cast, reel and strain physics-node ropes while a
 * pool of Fish reacts to them. Call advance with steps 0 to 6 in order to build the units, camera,
 * physics, layout and the level-0 Fish pool. startBattle then places each Fish and builds every
 * unit's 30-node rope. Each frame, update runs the per-unit state machine kept in extraMode,
 * snapshots the rope tips into arrays that Fish.update reads, and returns Scoreboard's tick
 * result. paint draws the layers back to front, and release drops the shared static objects so the
 * scene can be rebuilt from step 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Battlefield {
    /**
     * World origin set by setupLayout: originX is always 59 and originY copies Camera.horizon;
     * paint adds the camera offsets to it.
     */
    public static int originX;
    public static int originY;
    /**
     * Screen offset computed at the start of paint and subtracted from every world coordinate
     * drawn in that frame.
     */
    private static int screenX;
    private static int screenY;
    public static Camera camera;
    public static WaterRenderer terrain;
    public static Physics physics;
    public static Angler[] troops;
    private static boolean autoMode;
    /**
     * Initial camera target computed in startBattle; refreshView reuses it, and nothing in this
     * class changes it afterward.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Set to 2 in advance and startBattle, matching the two Angler objects created in step 0.
     */
    public static int unitCount;
    /**
     * Chosen by setupLayout from the screen's aspect ratio; this class only writes them.
     */
    public static int maxX;
    public static int maxY;
    /**
     * Number of Fish in the current level, summed from level config columns 25 to 44 with -1
     * entries skipped; it bounds every loop over projectiles.
     */
    private int activeCount;
    /**
     * Fish pool of activeCount slots, filled group by group in consecutive index ranges; an index
     * into it is what Angler.lastIndex and Fish.target link to.
     */
    private static Fish[] projectiles;
    private static Random random;
    /**
     * Play rectangle derived in startBattle; Fish spawn areas are given as percentages of it.
     */
    private static int leftEdge;
    private static int rightEdge;
    public static int topEdge;
    public static int bottomEdge;
    /**
     * Per-unit snapshot of rope tip, tip node and flags, refilled each frame and passed to
     * Fish.update; loadLevel sizes them to unitCount, so loadLevel must run before update.
     */
    private int[] unitX;
    private int[] unitY;
    private boolean[] retreating;
    private boolean[] idle;
    private boolean[] finished;
    private boolean[] pastWall;
    private int[] baseX;
    private int[] baseY;

    /**
     * A loadedLevel of -1 never matches a level index, so the first checkComplete after
     * construction reports that a load is needed.
     */
    public Battlefield() {
        Scoreboard.loadedLevel = -1;
        (random = new Random()).setSeed(System.currentTimeMillis());
    }

    /**
     * Each step depends on earlier ones: steps 1 and 2 need the Angler objects from step 0, and
     * step 6 loads level 0 with the levelIndex computed just before it. Any other step value does
     * nothing.
     */
    public final void advance(int step) {
        if (step == 0) {
            unitCount = 2;
            (troops = new Angler[2])[0] = new Angler(0);
            troops[1] = new Angler(1);
        } else if (step == 1) {
            troops[0].initLayers();
        } else if (step == 2) {
            troops[1].initLayers();
        } else if (step == 3) {
            camera = new Camera();
        } else if (step == 4) {
            physics = new Physics();
        } else if (step == 5) {
            Scoreboard.initStages();
            setupLayout();
        } else if (step == 6) {
            countWaveUnits();
            this.loadLevel(0);
        }
    }

    /**
     * Recomputes levelIndex and returns 1 when it differs from the level loadLevel last recorded,
     * meaning loadLevel must run again; returns 0 otherwise.
     */
    public static int checkComplete() {
        countWaveUnits();
        if (Scoreboard.loadedLevel != Scoreboard.levelIndex) {
            return 1;
        }
        return 0;
    }

    /**
     * Only level 0 does any work. It rebuilds the terrain, projectiles and per-unit snapshot
     * arrays for Scoreboard.levelIndex, and records that index in loadedLevel so checkComplete sees
     * the level as loaded.
     */
    public final void loadLevel(int level) {
        if (level == 0) {
            if (terrain != null) {
                terrain = null;
            }
            Fish.releaseAll();
            projectiles = null;
            // The old terrain and Fish are dropped before System.gc() so they can be reclaimed
            // before the new WaterRenderer is allocated.
            System.gc();
            terrain = new WaterRenderer();
            countWaveUnits();
            Scoreboard.loadedLevel = Scoreboard.levelIndex;
            this.activeCount = 0;
            // Columns 25 to 44 of the level row hold one Fish count per group, with -1 marking an
            // unused group; counts 3, 2 and -1 give activeCount 5.
            for (int group = 0; group < 20; ++group) {
                if (GameTables.levelConfigs[Scoreboard.levelIndex][group + 25] != -1) {
                    this.activeCount += GameTables.levelConfigs[Scoreboard.levelIndex][group + 25];
                }
            }
            if (projectiles != null) {
                Fish.releaseAll();
                projectiles = null;
            }
            projectiles = new Fish[this.activeCount];
            int next = 0;
            // The group's type from columns 5 to 24 selects a row here, so a type must be 0 or 1.
            int[][] spriteIds = new int[][]{{196629, 196628, 196625, 196631, 196630, 196626, 196627, 196632}, {196633, 196638, 196635, 196636, 196640, 196639, 196637, 196634}};

            // A group's slots are filled only when its type column isn't -1, and all Fish of a
            // group share one AnimSprite; next moves on by the group's count, so the next group
            // starts right after it.
            for (int group = 0; group < 20; ++group) {
                int type;
                if ((type = GameTables.levelConfigs[Scoreboard.levelIndex][group + 5]) != -1) {
                    AnimSprite sprite = Fish.createAnimation(spriteIds[type]);

                    for (int index = next; index < next + GameTables.levelConfigs[Scoreboard.levelIndex][group + 25]; ++index) {
                        projectiles[index] = new Fish();
                        projectiles[index].setAnimation(sprite);
                    }

                    next += GameTables.levelConfigs[Scoreboard.levelIndex][group + 25];
                }
            }

            // Snapshot arrays are reallocated on each load, one entry per unit.
            this.unitX = new int[unitCount];
            this.unitY = new int[unitCount];
            this.retreating = new boolean[unitCount];
            this.idle = new boolean[unitCount];
            this.finished = new boolean[unitCount];
            this.pastWall = new boolean[unitCount];
            this.baseX = new int[unitCount];
            this.baseY = new int[unitCount];
        }
    }

    /**
     * levelIndex is the sum of roundCounts over all earlier stages plus stepIndex; stage 2 with
     * roundCounts {3, 4, ...} and stepIndex 1 gives 3 + 4 + 1 = 8.
     */
    private static void countWaveUnits() {
        Scoreboard.levelIndex = 0;

        for (int i = 0; i < ScreenHandler.stage; ++i) {
            Scoreboard.levelIndex += ScreenHandler.roundCounts[i];
        }

        Scoreboard.levelIndex += ScreenHandler.stepIndex;
    }

    public final void startBattle() {
        countWaveUnits();
        unitCount = 2;
        // Clearing the first 100 node and link flags and zeroing both counts lets the addNode and
        // addLink calls below start again from the first slot.
        for (int i = 0; i < 100; ++i) {
            physics.active[i] = false;
        }
        physics.nodeCount = 0;
        for (int i = 0; i < 100; ++i) {
            physics.linked[i] = false;
        }
        physics.linkCount = 0;
        // The loaded block must hold at least 384 bytes, because the three tables start at byte
        // offsets 0, 128 and 256.
        byte[] data = AppUtil.loadData(65537);
        Lookup.sinTable = new short[64];
        Lookup.cosTable = new short[64];
        Lookup.tanTable = new short[64];

        // three big-endian tables of 64 shorts each
        for (int i = 0; i < 64; ++i) {
            Lookup.sinTable[i] = (short)((data[i << 1] & 255) << 8 | data[(i << 1) + 1] & 255);
            Lookup.cosTable[i] = (short)((data[128 + (i << 1)] & 255) << 8 | data[(i << 1) + 129] & 255);
            Lookup.tanTable[i] = (short)((data[(i << 1) + 256] & 255) << 8 | data[(i << 1) + 257] & 255);
        }

        setupLayout();
        // Unit 0 takes its three counts from GameScreen. Every other unit uses 2 * stage + 1 for
        // all three (stage 2 gives 5) and sits half a screen width plus 30 further right per
        // index.
        troops[0].setup(originX, originY, GameScreen.countA, GameScreen.countB, GameScreen.countC);
        int size = (ScreenHandler.stage << 1) + 1;
        for (int i = 1; i < unitCount; ++i) {
            troops[i].setup(originX + i * (AppUtil.getScreenWidth() / 2) + 30, originY, size, size, size);
        }

        troops[0].moveTo(originX, originY);

        for (int i = 1; i < unitCount; ++i) {
            troops[i].moveTo(originX + i * (AppUtil.getScreenWidth() / 2) + 30, originY);
        }

        terrain.reset(originY);
        // Recounted from the same columns loadLevel used to size projectiles, so the count only
        // matches the pool while loadedLevel equals levelIndex.
        this.activeCount = 0;

        for (int group = 0; group < 20; ++group) {
            if (GameTables.levelConfigs[Scoreboard.levelIndex][group + 25] != -1) {
                this.activeCount += GameTables.levelConfigs[Scoreboard.levelIndex][group + 25];
            }
        }

        // The rectangle starts at originX plus the width of unit 0's top layer and is 364 wide; it
        // starts 37 below terrain.offset and is 210 tall.
        leftEdge = originX + troops[0].topLayer.getBoundsWidth();
        rightEdge = leftEdge + 364;
        topEdge = terrain.offset + 37;
        bottomEdge = topEdge + 210;
        int next = 0;

        for (int group = 0; group < 20; ++group) {
            int type;
            if ((type = GameTables.levelConfigs[Scoreboard.levelIndex][group + 5]) != -1) {
                // Column 45 + group overrides the spawn area, and -1 falls back to column 4 of the
                // type's unitStats row.
                int area = GameTables.levelConfigs[Scoreboard.levelIndex][group + 45] == -1 ? GameTables.unitStats[type][4] : GameTables.levelConfigs[Scoreboard.levelIndex][group + 45];
                // A spriteRects entry holds left, top, right and bottom as percentages of the play
                // rectangle. With left 10 and right 50 over width 364, areaLeft is leftEdge + 36
                // and areaWidth is 40 * 364 / 100 = 145.
                int areaLeft = leftEdge + GameTables.spriteRects[area][0] * (rightEdge - leftEdge) / 100;
                int areaTop = topEdge + GameTables.spriteRects[area][1] * (bottomEdge - topEdge) / 100;
                int areaWidth = (GameTables.spriteRects[area][2] - GameTables.spriteRects[area][0]) * (rightEdge - leftEdge) / 100;
                int areaHeight = (GameTables.spriteRects[area][3] - GameTables.spriteRects[area][1]) * (bottomEdge - topEdge) / 100;

                for (int index = next; index < next + GameTables.levelConfigs[Scoreboard.levelIndex][group + 25]; ++index) {
                    // x starts at the area's centre. Areas 193 and above add a jitter whose sign
                    // follows nextInt, so it lies within about half the width either side.
                    int x = areaLeft + areaWidth / 2;
                    if (area >= 193) {
                        x += random.nextInt() % (areaWidth / 2);
                    }

                    // y falls in [areaTop, areaTop + areaHeight), so areaHeight must be positive.
                    int y = areaTop + Math.abs(random.nextInt()) % areaHeight;
                    // Weight and power are centred on unitStats columns 0 and 2 and spread by
                    // columns 1 and 3. A base of 1000 with spread 400 gives 1000 - 200 + [0, 399],
                    // which is 800 to 1199.
                    int weight = GameTables.unitStats[type][0] - GameTables.unitStats[type][1] / 2 + Math.abs(random.nextInt() % GameTables.unitStats[type][1]);
                    int power = GameTables.unitStats[type][2] - GameTables.unitStats[type][3] / 2 + Math.abs(random.nextInt() % GameTables.unitStats[type][3]);
                    // Length is column 5 plus a value in [0, column 6).
                    int length = GameTables.unitStats[type][5] + Math.abs(random.nextInt()) % GameTables.unitStats[type][6];
                    // halfLength is 6% of length. Length 500 gives 30, and tilt lies within ±7 (a
                    // value in -29..29, divided by 4).
                    int halfLength = length * 3 / 50;
                    int tilt = random.nextInt() % halfLength / 4;
                    // The two patrol endpoints mirror each other about (x, y), so the patrol line
                    // passes through the home point.
                    int lineStartX = x - halfLength;
                    int lineEndX = x + halfLength;
                    int lineStartY = y + tilt;
                    int lineEndY = y - tilt;
                    projectiles[index].init(index, weight, power);
                    projectiles[index].setHome(x, y);
                    projectiles[index].setPatrol(lineStartX, lineStartY, lineEndX, lineEndY);
                }

                next += GameTables.levelConfigs[Scoreboard.levelIndex][group + 25];
            }
        }

        Scoreboard.reset();

        for (int i = 0; i < unitCount; ++i) {
            Angler troop = troops[i];
            troop.resetState();
            troop.setFrame(0);
            troop.ready = false;
            troop.recording = true;
            troop.extraMode = -1;
            // baseStep is static, so each pass overwrites it and the last unit's level decides it.
            // It is the third addLink argument for every rope link after the first.
            Angler.baseStep = FixedPoint.toFixed(GameTables.upgradeTable[troop.level][0]) / 30;
            troop.position = 0;
            troop.count = 0;
            troop.stage = 0;

            // build a rope of 30 nodes; only the first segment starts active
            for (int node = 0; node < 30; ++node) {
                if (node == 0) {
                    // The first node is placed just below tipNode and linked to it, and count and
                    // stage start at 1. update walks only the first count nodes and paint draws
                    // only the first stage links, so the inactive nodes are ignored until those
                    // counters rise.
                    troop.nodeIds[node] = physics.addNode(physics.posX[troop.tipNode], physics.posY[troop.tipNode] + 262, 131072);
                    physics.active[troop.nodeIds[node]] = true;
                    troop.segmentIds[node] = physics.addLink(troop.tipNode, troop.nodeIds[node], FixedPoint.toFixed(1), 262144);
                    physics.linked[troop.segmentIds[node]] = true;
                    ++troop.count;
                    ++troop.stage;
                } else {
                    troop.nodeIds[node] = physics.addNode(0, 0, 13107);
                    physics.active[troop.nodeIds[node]] = false;
                    troop.segmentIds[node] = physics.addLink(troop.nodeIds[node - 1], troop.nodeIds[node], Angler.baseStep, 262144);
                    physics.linked[troop.segmentIds[node]] = false;
                }
            }
        }

        // The initial scroll puts unit 0's first rope node at half the screen width and one third
        // of its height, measured from the origin.
        scrollX = FixedPoint.toInt(physics.posX[troops[0].nodeIds[0]]) - originX - AppUtil.getScreenWidth() / 2;
        scrollY = FixedPoint.toInt(physics.posY[troops[0].nodeIds[0]]) - originY - AppUtil.getScreenHeight() / 3;
        moveCamera(scrollX, scrollY);
        terrain.resetAt(originX, originY);
    }

    /**
     * Portrait screens get horizon -30 and 120 by 128, wider ones horizon 16 and 160 by 120, and
     * square ones horizon 16 and 120 by 120.
     */
    private static void setupLayout() {
        originX = 59;
        if (AppUtil.getScreenWidth() < AppUtil.getScreenHeight()) {
            Camera.horizon = -30;
            maxX = 120;
            maxY = 128;
        } else {
            Camera.horizon = 16;
            if (AppUtil.getScreenWidth() > AppUtil.getScreenHeight()) {
                maxX = 160;
                maxY = 120;
            } else {
                maxX = 120;
                maxY = 120;
            }
        }

        originY = Camera.horizon;
    }

    public static void refreshView() {
        moveCamera(scrollX, scrollY);
    }

    private static void moveCamera(int x, int y) {
        camera.follow(x, y);
    }

    /**
     * Steps all units and Fish by delta. It returns Scoreboard.tick's result, except that in auto
     * mode any result other than 1 becomes -1; a result of 1 also calls finish on every Fish.
     */
    public final int update(int delta, boolean auto) {
        // Each active node with nonzero mass has its velY replaced, not increased, by gravity
        // times mass. Nodes whose mass was zeroed for a charge are left alone.
        int gravity = 2569011;
        for (int node = 0; node < 100; ++node) {
            if (physics.active[node] && physics.mass[node] != 0) {
                physics.velY[node] = FixedPoint.mul(gravity, physics.mass[node]);
            }
        }

        autoMode = auto;
        // In auto mode only ready and fast are cleared, and no unit's state machine, layers or
        // rope run. The Fish snapshot below still runs, using the previous rope positions.
        if (auto) {
            for (int i = 0; i < unitCount; ++i) {
                troops[i].ready = false;
                troops[i].fast = false;
            }
        } else {
            for (int i = 0; i < unitCount; ++i) {
                Angler troop = troops[i];
                // For units of nonzero kind, modes -1, 2, 4 and 5 force fast off, and mode 3 holds
                // it on while active. Otherwise delay accumulates delta and flips fast when it
                // reaches speed; with speed 500 and delta 50, fast flips every 10 frames.
                if (troop.kind != 0) {
                    switch (troop.mode) {
                        case -1:
                        case 2:
                        case 4:
                        case 5:
                            troop.fast = false;
                            break;
                        case 3:
                            if (troop.active) {
                                troop.fast = true;
                                break;
                            }
                            // otherwise toggles like the default case
                        default:
                            troop.delay += delta;
                            if (troop.delay < troop.speed) {
                                break;
                            }
                            troop.delay = 0;
                            troop.fast = !troop.fast;
                            break;
                    }
                }

                // extraMode steps through the cast. -1 waits until fast and ready are both off, 0
                // raises the angle until fast, and 1 charges while fast and launches on release. 2
                // follows the flight until the first node drops past terrain.offset - 37, 3 reels
                // and builds strain, 4 reels in a hooked Fish, 5 drops it, and 6 and 7 wait on the
                // pin layer.
                switch (troop.extraMode) {
                    case -1:
                        if (!troop.fast && !troop.ready) {
                            if (troop.kind != 0) {
                                troop.setMode(0);
                            }
                            troop.extraMode = 0;
                        }
                        break;
                    case 0:
                        // The angle rises 2 per frame and is clamped at 220.
                        if (troop.angle < 220) {
                            troop.setAngle(troop.angle + 2);
                        } else {
                            troop.angle = 220;
                            troop.setAngle(troop.angle);
                        }
                        if (troop.fast) {
                            troop.setMode(1);
                            // Zeroing these three masses keeps the gravity loop from touching them
                            // while the charge lasts; launch restores them.
                            physics.mass[troop.elbowNode] = 0;
                            physics.mass[troop.tipNode] = 0;
                            physics.mass[troop.nodeIds[0]] = 0;
                            troop.progress = 1;
                            troop.extraMode = 1;
                        }
                        break;
                    case 1: {
                        if (troop.fast) {
                            // waitTicks bounces between 100 and 1000, and progress gives the
                            // direction. The angle becomes 220 - 38 * waitTicks / 1000, so it
                            // swings between 217 and 182.
                            troop.waitTicks += delta * troop.progress;
                            if (troop.waitTicks > 1000) {
                                troop.waitTicks = 1000;
                                troop.progress = -1;
                            } else if (troop.waitTicks < 100) {
                                troop.waitTicks = 100;
                                troop.progress = 1;
                            }
                            troop.setAngle(220 - 38 * troop.waitTicks / 1000);
                            break;
                        }
                        troop.setMode(2);
                        // charge runs from 3 to 38 and interpolates the launch between
                        // upgradeTable columns 2 to 3 and 4 to 5. With column 2 at 10, column 3 at
                        // 48 and charge 19, launchX is 10 + 19 * 38 / 38 = 29.
                        int charge = 220 - troop.angle;
                        int launchX = GameTables.upgradeTable[troop.level][2] + charge * (GameTables.upgradeTable[troop.level][3] - GameTables.upgradeTable[troop.level][2]) / 38;
                        int launchY = GameTables.upgradeTable[troop.level][4] + charge * (GameTables.upgradeTable[troop.level][5] - GameTables.upgradeTable[troop.level][4]) / 38;
                        physics.setVelocity(troop.nodeIds[0], FixedPoint.toFixed(launchX), FixedPoint.toFixed(launchY));
                        troop.setFrame(1);
                        physics.mass[troop.elbowNode] = 262144;
                        physics.mass[troop.tipNode] = 262144;
                        physics.mass[troop.nodeIds[0]] = 262144;
                        troop.extraMode = 2;
                        if (troop.kind == 0) {
                            // For kind 0, a charge of 37 or more (angle 183 or lower) replaces the
                            // launch with horizontal speed times 133/100, sets recording and plays
                            // sound 25; any weaker charge clears recording.
                            if (charge >= 37) {
                                physics.setVelocity(troop.nodeIds[0], FixedPoint.toFixed(launchX * 133 / 100), FixedPoint.toFixed(launchY));
                                troop.recording = true;
                                AppUtil.playSound(25);
                                break;
                            }
                            troop.recording = false;
                        }
                        break;
                    }
                    case 2:
                        if (troop.angle < 220) {
                            troop.setAngle(troop.angle + delta / 2);
                        }
                        // During flight, position tracks the tip-to-first-node distance.
                        troop.setPosition(Physics.distance(physics.posX[troop.nodeIds[0]] - physics.posX[troop.tipNode], physics.posY[troop.nodeIds[0]] - physics.posY[troop.tipNode]));
                        if (FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) > terrain.offset - 37) {
                            troop.setMode(3);
                            troop.setFrame(2);
                            troop.extraMode = 3;
                        }
                        break;
                    case 3: {
                        // While a Fish is hooked and the first node is above terrain.offset,
                        // position is capped at 1.2 times the current tip distance. A distance of
                        // 1000 caps it at 1200, and a limit of 0 skips the cap.
                        if (!troop.paused && troop.lastIndex != -1 && FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) < terrain.offset) {
                            int length = Physics.distance(physics.posX[troop.nodeIds[0]] - physics.posX[troop.tipNode], physics.posY[troop.nodeIds[0]] - physics.posY[troop.tipNode]);
                            int limit;
                            if ((limit = length * 12 / 10) > 0 && troop.position > limit) {
                                troop.setPosition(limit);
                            }
                        }
                        // Reeling while fast below terrain.offset: an empty line shortens by 39321
                        // per delta unit. A hooked Fish over weight 2600 reels at 26214, under 600
                        // at 39321, and otherwise at 52428. Strain grows by power * delta / 100,
                        // halved for kind 1 in stage 2, and passing thresholds[maxLength] moves to
                        // state 5.
                        if (troop.fast) {
                            if (FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) > terrain.offset) {
                                if (troop.lastIndex == -1) {
                                    troop.setPosition(troop.position - 39321 * delta);
                                } else {
                                    int reel;
                                    if (projectiles[troop.lastIndex].weight > 2600) {
                                        reel = 26214;
                                    } else if (projectiles[troop.lastIndex].weight < 600) {
                                        reel = 39321;
                                    } else {
                                        reel = 52428;
                                    }
                                    troop.setPosition(troop.position - reel * delta);
                                    int strain = projectiles[troop.lastIndex].power * delta / 100;
                                    if (troop.kind == 1 && ScreenHandler.stage == 2) {
                                        strain /= 2;
                                    }
                                    troop.elapsed += strain;
                                    if (troop.elapsed > GameTables.thresholds[troop.maxLength]) {
                                        troop.extraMode = 5;
                                    } else if (troop.elapsed > GameTables.thresholds[troop.maxLength] * 60 / 100) {
                                    }
                                }
                            } else if (troop.lastIndex == -1) {
                                troop.setPosition(troop.position - 104857 * delta);
                                troop.elapsed -= delta << 1;
                                if (troop.elapsed < 0) {
                                    troop.elapsed = 0;
                                }
                            } else {
                                troop.setPosition(troop.position - delta * 26214);
                                if (projectiles[troop.lastIndex].state == 4) {
                                    troop.elapsed += projectiles[troop.lastIndex].power * delta / 100;
                                    if (troop.elapsed > GameTables.thresholds[troop.maxLength]) {
                                        troop.extraMode = 5;
                                    } else if (troop.elapsed > GameTables.thresholds[troop.maxLength] * 60 / 100) {
                                    }
                                } else {
                                    troop.elapsed -= delta << 1;
                                    if (troop.elapsed < 0) {
                                        troop.elapsed = 0;
                                    }
                                }
                            }
                        } else {
                            // When not fast, strain decays by delta, and an empty line below
                            // terrain.offset is let out to the tip distance plus 786432.
                            troop.elapsed -= delta;
                            if (troop.elapsed < 0) {
                                troop.elapsed = 0;
                            }
                            int dx = physics.posX[troop.nodeIds[0]] - physics.posX[troop.tipNode];
                            int dy = physics.posY[troop.nodeIds[0]] - physics.posY[troop.tipNode];
                            if (FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) > terrain.offset && troop.lastIndex == -1) {
                                troop.setPosition(Physics.distance(dx, dy) + 786432);
                            }
                        }
                        // A hooked Fish within half a baseStep of the tip moves the unit to state
                        // 4 and the Fish to state 9; this check comes before the end-of-cast
                        // check.
                        boolean nearlyReeled = troop.position <= Angler.baseStep / 2;
                        if (!troop.paused && troop.lastIndex != -1 && nearlyReeled) {
                            troop.extraMode = 4;
                            projectiles[troop.lastIndex].setState(9);
                            break;
                        }
                        // Position at or below 262144 ends the cast: a paused unit flags
                        // lapPending, and ready is set again only when level config column 0 is 0
                        // or 1.
                        if (troop.position <= 262144) {
                            if (troop.paused) {
                                Scoreboard.lapPending = true;
                            }
                            troop.resetState();
                            if (GameTables.levelConfigs[Scoreboard.levelIndex][0] == 0 || GameTables.levelConfigs[Scoreboard.levelIndex][0] == 1) {
                                troop.ready = true;
                            }
                            troop.extraMode = -1;
                        }
                        break;
                    }
                    case 4:
                        if (troop.position <= 262144) {
                            troop.resetState();
                            if (GameTables.levelConfigs[Scoreboard.levelIndex][0] == 0 || GameTables.levelConfigs[Scoreboard.levelIndex][0] == 1) {
                                troop.ready = true;
                            }
                            troop.fast = false;
                        }
                        if (troop.position > 262144) {
                            troop.setPosition(FixedPoint.toInt(troop.position) - delta * 26214);
                            troop.elapsed = 0;
                        }
                        break;
                    case 5:
                        // Drops the hooked Fish through lastIndex before clearing it, so lastIndex
                        // must still be valid on entry, and pauses the unit.
                        troop.extraMode = 6;
                        troop.fast = false;
                        troop.paused = true;
                        projectiles[troop.lastIndex].drop();
                        troop.lastIndex = -1;
                        break;
                    case 6:
                        // Reels in by 104857 per delta unit and switches to frame 3 on the frame
                        // position crosses 262144. After that it waits for the pin layer to finish
                        // or for fast, then flags lapPending and returns to -1.
                        if (troop.position > 262144) {
                            troop.setPosition(troop.position - delta * 104857);
                            if (troop.position <= 262144) {
                                troop.setFrame(3);
                            }
                            break;
                        }
                        if (!troop.pinLayer.isFinished() && !troop.fast) {
                            break;
                        }
                        troop.setFrame(0);
                        Scoreboard.lapPending = true;
                        troop.resetState();
                        troop.extraMode = -1;
                        break;
                    case 7:
                        if (!troop.pinLayer.isFinished() && !troop.fast) {
                            break;
                        }
                        troop.setFrame(0);
                        troop.resetState();
                        troop.extraMode = -1;
                        break;
                    default:
                        break;
                }

                // cancelled is true while the first node is below terrain.offset; the following if
                // copies it into done whenever they differ, so done always equals cancelled
                // afterward.
                troop.cancelled = FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) > terrain.offset;
                if (troop.cancelled && !troop.done || !troop.cancelled && troop.done) {
                    troop.done = troop.cancelled;
                }

                troop.topLayer.advance(delta);
                troop.bottomLayer.advance(delta);
                // Pin and shadow layers animate only in frames 3 and 4.
                if (troop.frame == 4 || troop.frame == 3) {
                    troop.pinLayer.advance(delta);
                    troop.shadowLayer.advance(delta);
                }

                // The root node is moved to the unit's cursor each frame, so the arm follows the
                // cursor.
                physics.moveNode(troop.rootNode, FixedPoint.toFixed(troop.cursorX), FixedPoint.toFixed(troop.cursorY));
                int screenSize = 320;
                if (AppUtil.getScreenHeight() <= AppUtil.getScreenWidth()) {
                    screenSize = 240;
                }

                // The floor sits at the origin plus horizon plus 95% of 320 on portrait screens or
                // of 240 otherwise; 240 gives 228.
                int floorOffset = screenSize * 95 / 100;
                int floor = FixedPoint.toFixed(originY + Camera.horizon + floorOffset);

                // keep rope nodes above the floor and damp them more under water
                for (int node = 0; node < troop.count; ++node) {
                    // A clamped node gets prev set equal to pos, so the pos minus prev difference,
                    // also read as movement in the Fish pull below, becomes zero.
                    if (physics.posY[troop.nodeIds[node]] > floor) {
                        physics.posY[troop.nodeIds[node]] = floor;
                        physics.prevY[troop.nodeIds[node]] = physics.posY[troop.nodeIds[node]];
                        physics.prevX[troop.nodeIds[node]] = physics.posX[troop.nodeIds[node]];
                    } else if (FixedPoint.toInt(physics.posY[troop.nodeIds[node]]) > terrain.offset) {
                        // Below terrain.offset the first node gets the same damping value on both
                        // axes and the other nodes a different second value; above it every node
                        // uses the smaller pair.
                        if (node == 0) {
                            physics.setDamping(troop.nodeIds[node], 157286, 157286);
                        } else {
                            physics.setDamping(troop.nodeIds[node], 157286, 262142);
                        }
                    } else {
                        physics.setDamping(troop.nodeIds[node], 20971, 20971);
                    }
                }

                // active is cleared after each frame, so mode 3's hold on fast lasts only while
                // something sets active again before the next update.
                troops[i].active = false;
            }
        }

        // Fish are stepped only while GameScreen.state is 3 or less. A return other than -1 is the
        // index of the unit that hooked the Fish, stored as that unit's lastIndex.
        if (GameScreen.state <= 3) {
            for (int i = 0; i < unitCount; ++i) {
                this.unitX[i] = FixedPoint.toInt(physics.posX[troops[i].nodeIds[0]]);
                this.unitY[i] = FixedPoint.toInt(physics.posY[troops[i].nodeIds[0]]);
                this.retreating[i] = troops[i].fast;
                this.idle[i] = troops[i].lastIndex == -1;
                this.finished[i] = troops[i].paused;
                this.pastWall[i] = troops[i].cancelled;
                this.baseX[i] = FixedPoint.toInt(physics.posX[troops[i].tipNode]);
                this.baseY[i] = FixedPoint.toInt(physics.posY[troops[i].tipNode]);
            }

            for (int i = 0; i < this.activeCount; ++i) {
                int hooked;
                if ((hooked = projectiles[i].update(delta, this.unitX, this.unitY, this.retreating, this.idle, this.finished, this.pastWall, this.baseX, this.baseY)) != -1) {
                    troops[hooked].lastIndex = i;
                }

                // A Fish in state 6 or 10 with nonzero speed pulls its target's first node by
                // shifting prev. If the unit is fast, the pull gains -445644 in x and 183500 in y
                // unless the node is already moving at least that much that way, and each axis is
                // clamped to ±3932160.
                if ((projectiles[i].state == 6 || projectiles[i].state == 10) && (projectiles[i].speedX != 0 || projectiles[i].speedY != 0)) {
                    int moveX = physics.posX[troops[projectiles[i].target].nodeIds[0]] - physics.prevX[troops[projectiles[i].target].nodeIds[0]];
                    int moveY = physics.posY[troops[projectiles[i].target].nodeIds[0]] - physics.prevY[troops[projectiles[i].target].nodeIds[0]];
                    if (troops[projectiles[i].target].fast) {
                        if (moveX > -445644) {
                            projectiles[i].speedX -= 445644;
                        }

                        if (moveY < 183500) {
                            projectiles[i].speedY += 183500;
                        }
                    }

                    if (projectiles[i].speedX > 3932160) {
                        projectiles[i].speedX = 3932160;
                    }

                    if (projectiles[i].speedX < -3932160) {
                        projectiles[i].speedX = -3932160;
                    }

                    if (projectiles[i].speedY > 3932160) {
                        projectiles[i].speedY = 3932160;
                    }

                    if (projectiles[i].speedY < -3932160) {
                        projectiles[i].speedY = -3932160;
                    }

                    physics.prevX[troops[projectiles[i].target].nodeIds[0]] += projectiles[i].speedX;
                    physics.prevY[troops[projectiles[i].target].nodeIds[0]] += projectiles[i].speedY;
                    // The pull's size is added to the target's strain and the speeds are zeroed,
                    // so each pull counts once; passing thresholds[maxLength] moves the unit to
                    // state 5.
                    troops[projectiles[i].target].elapsed += Math.abs(FixedPoint.toInt(projectiles[i].speedY / 2 << 2));
                    troops[projectiles[i].target].elapsed += Math.abs(FixedPoint.toInt(projectiles[i].speedX / 2 << 2));
                    projectiles[i].speedX = 0;
                    projectiles[i].speedY = 0;
                    if (troops[projectiles[i].target].elapsed > GameTables.thresholds[troops[projectiles[i].target].maxLength]) {
                        troops[projectiles[i].target].extraMode = 5;
                    }
                }
            }
        }

        int result;
        if ((result = Scoreboard.tick(delta, autoMode)) == 1) {
            for (int i = 0; i < this.activeCount; ++i) {
                projectiles[i].finish();
            }
        } else if (autoMode) {
            result = -1;
        }

        return result;
    }

    /**
     * Draws back to front: terrain layer 0, both units' back parts, all Fish, both units' front
     * parts, ropes, unit 0's hooked Fish again on top, terrain layer 1, then the HUD.
     */
    public final void paint(Graphics graphics) {
        screenX = originX + camera.offsetX;
        screenY = originY + camera.offsetY;
        int width = AppUtil.getScreenWidth();
        int height = AppUtil.getScreenHeight();
        terrain.paintBars(graphics, originY, screenX, screenY, 0);
        troops[0].draw(graphics, screenX, screenY, false);
        troops[1].draw(graphics, screenX, screenY, false);

        for (int i = 0; i < this.activeCount; ++i) {
            projectiles[i].paint(graphics, screenX, screenY, width, height);
        }

        troops[0].draw(graphics, screenX, screenY, true);
        troops[1].draw(graphics, screenX, screenY, true);

        for (int i = 0; i < unitCount; ++i) {
            Angler troop = troops[i];
            if (!GameScreen.transitioning) {
                // rope fades from white to red as strain builds up
                int color;
                if (troop.paused) {
                    color = 16711680;
                } else {
                    // Green and blue each equal 255 - 255 * elapsed / threshold; strain at half
                    // the threshold gives 0xff8080. A paused unit is drawn pure red.
                    color = 0xff0000 | (255 - 255 * troop.elapsed / GameTables.thresholds[troop.maxLength]) << 8 | 255 - 255 * troop.elapsed / GameTables.thresholds[troop.maxLength];
                }
                graphics.setColor(color);
                // Only the first stage links are drawn, from bodyA to bodyB, each coordinate
                // passed through scaleHalf.
                for (int segment = 0; segment < troop.stage; ++segment) {
                    graphics.drawLine(ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posX[physics.bodyA[troop.segmentIds[segment]]]) - screenX),
                            ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posY[physics.bodyA[troop.segmentIds[segment]]]) - screenY),
                            ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posX[physics.bodyB[troop.segmentIds[segment]]]) - screenX),
                            ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posY[physics.bodyB[troop.segmentIds[segment]]]) - screenY));
                }
                // A 5 by 5 square centred on the first rope node marks the line's end, coloured by
                // colors[minLength].
                graphics.setColor(GameTables.colors[troop.minLength]);
                graphics.fillRect(ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posX[troop.nodeIds[0]]) - screenX) - 2,
                        ScreenHandler.scaleHalf(FixedPoint.toInt(physics.posY[troop.nodeIds[0]]) - screenY) - 2, 5, 5);
            }
        }

        if (troops[0].lastIndex != -1) {
            projectiles[troops[0].lastIndex].paint(graphics, screenX, screenY, width, height);
        }

        terrain.paintBars(graphics, originY, screenX, screenY, 1);
        Scoreboard.drawHud(graphics, width);
        Scoreboard.drawStatus(graphics);
    }

    /**
     * Multiplies by 50/3 with integer division at the end; 3 gives 50 and 6 gives 100.
     */
    public static int scaleDelay(int value) {
        return value * 50 / 3;
    }

    /**
     * After this, camera, terrain, physics, projectiles and troops are null, so advance must run
     * again from step 0 before update or paint.
     */
    public final void release() {
        camera = null;
        terrain = null;
        Fish.releaseAll();
        projectiles = null;
        physics = null;
        if (Angler.allAnimations != null) {
            for (int i = 0; i < Angler.allAnimations.size(); ++i) {
                ((AnimSprite) Angler.allAnimations.elementAt(i)).releaseFrames();
            }

            Angler.allAnimations = null;
        }

        troops = null;
        Scoreboard.dispose();
        System.gc();
    }
}
