/*
 * Builds and drives an articulated arm made of physics nodes, plus its sprite layers. It sits on
 * the shared Battlefield.physics solver. initLayers must run before setup, because setup sets
 * frames on the layers. setup creates a four-node chain rooted at a start point. moveTo and
 * setAngle then reposition the root and the nodes after it. setPosition grows or shrinks an extra
 * chain of nodes hanging from the tip, one segment per call. draw paints either the shadow pair or
 * the top pair plus lines joining the four chain nodes, and setMode picks a speed from the mode
 * and ScreenHandler.stage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Angler {
    public AnimSprite topLayer;
    public AnimSprite bottomLayer;
    AnimSprite pinLayer;
    AnimSprite shadowLayer;
    public int frame;
    public int cursorX;
    public int cursorY;
    public int angle;
    public int rootNode;
    private int midNode;
    public int elbowNode;
    public int tipNode;
    public int lastIndex;
    /**
     * Link handles from setup: index 0 is root to mid, 4 is mid to elbow, 6 is elbow to tip; the
     * three bracing links are not kept here.
     */
    private int[] segmentIndices;
    public Animator timer;
    public boolean active;
    public int minLength;
    public int maxLength;
    public int level;
    public int kind;
    /**
     * Length of one extension segment, shared by all instances; setPosition multiplies it by 25/10
     * for kind 0 while recording.
     */
    public static int baseStep;
    public int count;
    /**
     * Number of extension segments in use; setPosition indexes segmentIds[stage - 1], so it must
     * be at least 1 there.
     */
    public int stage;
    public int position;
    /**
     * Node and link handles for the extension chain, capped at 30 each; entry stage - 1 is the one
     * nearest the tip.
     */
    public int[] nodeIds;
    public int[] segmentIds;
    public int extraMode;
    public boolean fast;
    int waitTicks;
    int progress;
    int elapsed;
    public boolean paused;
    public boolean recording;
    public boolean ready;
    public boolean done;
    public boolean cancelled;
    int delay;
    int speed;
    int mode;
    static Vector allAnimations;

    public Angler(int kind) {
        segmentIndices = new int[7];
        timer = new Animator();
        nodeIds = new int[30];
        segmentIds = new int[30];
        this.kind = kind;
    }

    public final void initLayers() {
        // Only kind 0 loads sprites; any other kind copies the four layer references from
        // troops[0] into troops[1], so troops[0] must be set up first and both troops then share
        // the same sprite objects.
        if (kind == 0) {
            topLayer = createLayerFromId(196623);
            bottomLayer = createLayerFromId(196623);
            int[] respHeavy = {196621, 196621, 196621, 196621, 196621};
            pinLayer = createLayer(respHeavy, false);
            int[] respLight = {196624, 196624, 196624, 196624, 196624};
            shadowLayer = createLayer(respLight, false);
        } else {
            Battlefield.troops[1].topLayer = Battlefield.troops[0].topLayer;
            Battlefield.troops[1].bottomLayer = Battlefield.troops[0].bottomLayer;
            Battlefield.troops[1].pinLayer = Battlefield.troops[0].pinLayer;
            Battlefield.troops[1].shadowLayer = Battlefield.troops[0].shadowLayer;
        }
    }

    public final void setup(int startX, int startY, int minLength, int maxLength, int level) {
        topLayer.setFrame(0, -1, true);
        bottomLayer.setFrame(0, -1, true);
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.level = level;
        // The root starts 20 above the start point, but moveTo below snaps it back to the start
        // point.
        timer.start(4, 500, true, 3);
        rootNode = Battlefield.physics.addNode(FixedPoint.toFixed(startX), FixedPoint.toFixed(startY - 20), 0);
        midNode = Battlefield.physics.addNode(FixedPoint.toFixed(startX), FixedPoint.toFixed(startY), 0);
        angle = 220;
        // moveTo also runs setAngle, which places midNode 40 units out along the clamped angle, so
        // the elbow below is measured from the moved mid.
        moveTo(startX, startY);
        // The elbow goes half of 50 (25 units) past mid along the angle, and the tip goes a third
        // of 50 (16 units, by integer division) past the elbow; the lookup value is shifted right
        // by 10, which divides it by 1024.
        int midPosX = Battlefield.physics.posX[midNode] + FixedPoint.toFixed(Lookup.cos(angle) * 50 / 2 >> 10);
        int midPosY = Battlefield.physics.posY[midNode] + FixedPoint.toFixed(Lookup.sin(angle) * 50 / 2 >> 10);
        elbowNode = Battlefield.physics.addNode(midPosX, midPosY, 262144);
        int elbowPosX = Battlefield.physics.posX[elbowNode] + FixedPoint.toFixed(Lookup.cos(angle) * 50 / 3 >> 10);
        int elbowPosY = Battlefield.physics.posY[elbowNode] + FixedPoint.toFixed(Lookup.sin(angle) * 50 / 3 >> 10);
        tipNode = Battlefield.physics.addNode(elbowPosX, elbowPosY, 262144);
        // Rest lengths are taken from the positions as they now stand, so the arm starts with
        // every link at rest.
        int len0 = Physics.distance(Battlefield.physics.posX[rootNode], Battlefield.physics.posY[rootNode], Battlefield.physics.posX[midNode], Battlefield.physics.posY[midNode]);
        int len1 = Physics.distance(Battlefield.physics.posX[midNode], Battlefield.physics.posY[midNode], Battlefield.physics.posX[elbowNode], Battlefield.physics.posY[elbowNode]);
        int len2 = Physics.distance(Battlefield.physics.posX[elbowNode], Battlefield.physics.posY[elbowNode], Battlefield.physics.posX[tipNode], Battlefield.physics.posY[tipNode]);
        int len3 = Physics.distance(Battlefield.physics.posX[rootNode], Battlefield.physics.posY[rootNode], Battlefield.physics.posX[elbowNode], Battlefield.physics.posY[elbowNode]);
        int len4 = Physics.distance(Battlefield.physics.posX[rootNode], Battlefield.physics.posY[rootNode], Battlefield.physics.posX[tipNode], Battlefield.physics.posY[tipNode]);
        int len5 = Physics.distance(Battlefield.physics.posX[midNode], Battlefield.physics.posY[midNode], Battlefield.physics.posX[tipNode], Battlefield.physics.posY[tipNode]);
        segmentIndices[0] = Battlefield.physics.addLink(rootNode, midNode, len0, 262144);
        segmentIndices[4] = Battlefield.physics.addLink(midNode, elbowNode, len1, 262144);
        segmentIndices[6] = Battlefield.physics.addLink(elbowNode, tipNode, len2, 262144);
        // These three cross links from root and mid to the far nodes keep the arm from folding at
        // its joints.
        Battlefield.physics.addLink(rootNode, elbowNode, len3, 262144);
        Battlefield.physics.addLink(rootNode, tipNode, len4, 262144);
        Battlefield.physics.addLink(midNode, tipNode, len5, 262144);
        int[] chain = {rootNode, midNode, elbowNode, tipNode};
    }

    /**
     * Stores the unconverted coordinates for draw, pins the root in fixed point, then re-applies
     * the current angle so the mid node follows the root.
     */
    public final void moveTo(int cursorX, int cursorY) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        Battlefield.physics.moveNode(rootNode, FixedPoint.toFixed(cursorX), FixedPoint.toFixed(cursorY));
        setAngle(angle);
    }

    public final void draw(Graphics g, int camX, int camY, boolean shadowOnly) {
        int tick = timer.progress();
        int screenX = ScreenHandler.scaleHalf(cursorX - camX);
        // The vertical draw position also adds the timer's progress value, which the horizontal
        // one does not.
        int screenY = ScreenHandler.scaleHalf(cursorY + timer.progress() - camY);
        int[] chain = {rootNode, midNode, elbowNode, tipNode};

        // Nothing is drawn while the game screen is transitioning.
        if (GameScreen.transitioning) {
            return;
        }

        if (shadowOnly) {
            shadowLayer.paintAt(g, screenX, screenY);
            bottomLayer.paintAt(g, screenX, screenY);
        } else {
            topLayer.paintAt(g, screenX, screenY);
            pinLayer.paintAt(g, screenX, screenY);
            // The line colour comes from column 1 of the upgrade table for this level.
            g.setColor(GameTables.upgradeTable[level][1]);

            // Draws three lines, root to mid, mid to elbow and elbow to tip, each node converted
            // to an int, made camera-relative, then scaled.
            for (int seg = 0; seg < chain.length - 1; seg++) {
                g.drawLine(
                        ScreenHandler.scaleHalf(FixedPoint.toInt(Battlefield.physics.posX[chain[seg]]) - camX),
                        ScreenHandler.scaleHalf(FixedPoint.toInt(Battlefield.physics.posY[chain[seg]]) - camY),
                        ScreenHandler.scaleHalf(FixedPoint.toInt(Battlefield.physics.posX[chain[seg + 1]]) - camX),
                        ScreenHandler.scaleHalf(FixedPoint.toInt(Battlefield.physics.posY[chain[seg + 1]]) - camY));
            }
        }
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        pinLayer.setFrame(frame, 1, true);
        shadowLayer.setFrame(frame, 1, true);
    }

    /**
     * Clamps the angle to 182..220, moves mid to 40 units from the root, and in extraMode 1 also
     * lays out the elbow, tip and first extension node along slightly bent angles.
     */
    public final void setAngle(int newAngle) {
        if (newAngle < 182) {
            angle = 182;
        } else if (newAngle > 220) {
            angle = 220;
        } else {
            angle = newAngle;
        }

        int x = Battlefield.physics.posX[rootNode] + FixedPoint.toFixed(Lookup.cos(angle) * 40 >> 10);
        int y = Battlefield.physics.posY[rootNode] + FixedPoint.toFixed(Lookup.sin(angle) * 40 >> 10);
        Battlefield.physics.moveNode(midNode, x, y);

        if (extraMode == 1) {
            // The elbow is bent 5 past the angle and the tip 10 past it, using the same 25 and 16
            // unit offsets as setup.
            int elbowX = Battlefield.physics.posX[midNode] + FixedPoint.toFixed(Lookup.cos(angle + 5) * 50 / 2 >> 10);
            int elbowY = Battlefield.physics.posY[midNode] + FixedPoint.toFixed(Lookup.sin(angle + 5) * 50 / 2 >> 10);
            Battlefield.physics.moveNode(elbowNode, elbowX, elbowY);
            int tipX = Battlefield.physics.posX[elbowNode] + FixedPoint.toFixed(Lookup.cos(angle + 10) * 50 / 3 >> 10);
            int tipY = Battlefield.physics.posY[elbowNode] + FixedPoint.toFixed(Lookup.sin(angle + 10) * 50 / 3 >> 10);
            Battlefield.physics.moveNode(tipNode, tipX, tipY);
            Battlefield.physics.moveNode(nodeIds[0], Battlefield.physics.posX[tipNode], Battlefield.physics.posY[tipNode]);
        }

        if (angle > 220) {
            angle = 220;
        } else if (angle < 182) {
            angle = 182;
        }

        // Maps the 38-wide angle range onto sub-frames in reverse; with 5 sub-frames, angle 182
        // gives index 0 and frame 4, 201 gives (19*4)/38 = 2 and frame 2, and 220 gives 4 and
        // frame 0.
        int frameIndex = (angle - 182) * (pinLayer.getSubFrameCount() - 1) / 38;
        int reversed = pinLayer.getSubFrameCount() - 1 - frameIndex;
        pinLayer.reset(reversed);
        shadowLayer.reset(reversed);
    }

    /**
     * Changes the extension length. The last segment is stretched or shrunk within its span
     * [start, end], where start is end minus step and end is stage * step. Crossing either bound
     * adds or removes one segment per call, so a large jump needs several calls to settle.
     */
    public final void setPosition(int position) {
        if (position > FixedPoint.toFixed(GameTables.upgradeTable[level][0])) {
            position = FixedPoint.toFixed(GameTables.upgradeTable[level][0]);
        }
        if (position < 0) {
            // A negative position becomes 262, the same length a new segment starts at.
            position = 262;
        }
        int step = baseStep;
        if (kind == 0 && recording) {
            step = step * 25 / 10;
            this.position = Math.max(this.position, position);
        }
        this.position = position;
        int end;
        // With step 1000 and stage 3: start 2000, end 3000, so position 2500 sets the last rest
        // length to 500.
        int start = (end = stage * step) - step;
        if (position < end) {
            // Shrinking past the current segment's start drops the last node and segment
            if (position <= start && stage > 1) {
                Battlefield.physics.active[nodeIds[stage - 1]] = false;
                Battlefield.physics.linked[segmentIds[stage - 1]] = false;
                Battlefield.physics.bodyA[segmentIds[stage - 2]] = tipNode;
                // The now-last segment is re-anchored to the tip and takes the leftover length;
                // for example, position 1800 with start 2000 and step 1000 gives 800.
                Battlefield.physics.restLen[segmentIds[stage - 2]] = position - start + step;
                stage--;
                count--;
                return;
            }
            Battlefield.physics.restLen[segmentIds[stage - 1]] = position - start;
            return;
        }
        if (position > end) {
            // Growing past the current segment's end appends a new node and segment at the tip
            Battlefield.physics.restLen[segmentIds[stage - 1]] = step;
            stage++;
            count++;
            Battlefield.physics.active[nodeIds[stage - 1]] = true;
            Battlefield.physics.linked[segmentIds[stage - 1]] = true;
            // The new node appears at the tip, takes the tip side of the new segment, and becomes
            // the head of the previous segment, so the chain stays joined.
            Battlefield.physics.moveNode(nodeIds[stage - 1], Battlefield.physics.posX[tipNode], Battlefield.physics.posY[tipNode]);
            Battlefield.physics.bodyA[segmentIds[stage - 1]] = tipNode;
            Battlefield.physics.bodyB[segmentIds[stage - 1]] = nodeIds[stage - 1];
            Battlefield.physics.bodyA[segmentIds[stage - 2]] = nodeIds[stage - 1];
            Battlefield.physics.restLen[segmentIds[stage - 1]] = 262;
            return;
        }
        Battlefield.physics.restLen[segmentIds[stage - 1]] = position - start;
    }

    /**
     * Clears the run flags and counters; lastIndex -1 marks no entry yet.
     */
    public final void resetState() {
        done = false;
        cancelled = false;
        waitTicks = 0;
        lastIndex = -1;
        paused = false;
        elapsed = 0;
    }

    /**
     * Speed depends on both mode and ScreenHandler.stage. Other modes or stages leave speed
     * unchanged, and delay is always reset.
     */
    final void setMode(int newMode) {
        delay = 0;
        mode = newMode;
        switch (mode) {
            case 0:
                switch (ScreenHandler.stage) {
                    case 0: speed = 2000; return;
                    case 1: speed = 1000; return;
                    case 2: speed = 500; return;
                }
                return;
            case 1:
                switch (ScreenHandler.stage) {
                    case 0: speed = 600; return;
                    case 1: speed = 700; return;
                    case 2: speed = 900; return;
                }
                return;
            case 3:
                // With fast set, speed falls as the stage rises (6000, 4000, 2000); otherwise it
                // rises (4500, 6500, 8500).
                if (fast) {
                    switch (ScreenHandler.stage) {
                        case 0: speed = 6000; return;
                        case 1: speed = 4000; return;
                        case 2: speed = 2000; return;
                    }
                } else {
                    switch (ScreenHandler.stage) {
                        case 0: speed = 4500; return;
                        case 1: speed = 6500; return;
                        case 2: speed = 8500; return;
                    }
                }
                return;
        }
    }

    /**
     * Loads the segments for the given ids into a new sprite and registers it in the shared
     * allAnimations list, which is created on first use.
     */
    private static AnimSprite createLayer(int[] ids, boolean flag) {
        Segment[] segments = Resources.loadSegments(ids);
        AnimSprite layer = new AnimSprite(segments, false);
        if (allAnimations == null) {
            allAnimations = new Vector();
        }
        allAnimations.addElement(layer);
        return layer;
    }

    private static AnimSprite createLayerFromId(int id) {
        int[] ids = {id};
        return createLayer(ids, false);
    }
}
