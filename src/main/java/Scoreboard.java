/*
 * Keeps the match HUD state for the current level in static fields: four slot scores with their
 * best single gains and a rank order, plus either a countdown or a lap count, chosen by the type
 * in GameTables.levelConfigs[levelIndex][0]. initStages must run before reset, because reset
 * animates the sprite it creates, and setScreen must supply the font before either draw method is
 * used. Each frame, tick either counts time down or consumes lapPending, and it reports the end of
 * the level. addScore re-sorts the ranks through sortScores. advance fills timeLeft in over 3000
 * ms, and dispose releases every loaded sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Scoreboard
{
    public static Font2 screen;
    public static int[] scores;
    private static int[] bestScores;
    /**
     * Holds slot indices ordered by descending score.
     */
    private static int[] rankOrder;
    public static int levelIndex;
    public static int loadedLevel;
    /**
     * In timed levels this is milliseconds remaining. In lap levels tick also decrements it once
     * per lap.
     */
    public static int timeLeft;
    private static AnimSprite currentStage;
    private static String[] labels;
    private static boolean timeWarned;
    private static int lapCount;
    public static boolean lapPending;
    private static int offsetY;
    private static int decayTimer;
    private static int penaltyRate;
    /**
     * Set to 600 whenever the rank order changes, then run down to zero by tick.
     */
    private static int cooldown = 0;
    private static Vector stages;

    /**
     * Milliseconds accumulated by advance, capped at 3000.
     */
    private static int elapsed = 0;

    private static Animator clock = new Animator();

    static
    {
        new Animator();
    }

    public static void initStages()
    {
        // The table is sparse: only the indices assigned below are filled, the rest stay null.
        labels = new String[22];
        labels[0] = AppUtil.getText(3);
        labels[1] = AppUtil.getText(4);
        labels[2] = AppUtil.getText(5);
        labels[3] = AppUtil.getText(6);
        labels[9] = AppUtil.getText(0x00E);
        labels[13] = AppUtil.getText(0x10035);
        labels[14] = AppUtil.getText(0x10036);
        labels[15] = AppUtil.getText(0x10037);
        labels[16] = AppUtil.getText(0x10038);
        labels[20] = AppUtil.getText(0x0016);
        labels[21] = AppUtil.getText(0x0017);
        int[] ai = {196620};
        Segment segment[] = Resources.loadSegments(ai);
        AnimSprite animsprite = new AnimSprite(segment, true);
        // Every sprite is kept here so dispose can release it; calling this again appends another
        // sprite.
        if(stages == null)
            stages = new Vector();
        stages.addElement(animsprite);
        currentStage = animsprite;
    }

    public static void reset()
    {
        currentStage.setFrame(0, 1, true);      //Set sprite animation by index...
        lapCount = 0;
        lapPending = false;
        // The arrays are allocated once and reused by later resets.
        if(scores == null)
        {
            scores = new int[4];
            bestScores = new int[4];
            rankOrder = new int[4];
        }
        cooldown = 0;
        scores[0] = bestScores[0] = 0;
        scores[1] = bestScores[1] = 0;
        scores[2] = bestScores[2] = 0;
        scores[3] = bestScores[3] = 0;
        // Starts the order as 3,2,1,0. With all scores zero, the strict comparison in sortScores
        // finds no swap, so this order survives.
        for(int i = 0; i < 4; i++)
            rankOrder[i] = 4 - i - 1;

        sortScores();
        timeLeft = 0;
        timeWarned = false;
        LastTickMark.reset();
    }

    /**
     * delta is elapsed milliseconds. A true flag skips the countdown. Returns 1 when the level is
     * finished (time out or last lap), otherwise -1.
     */
    public static int tick(int delta, boolean flag)
    {
        int result = -1;

        if (decayTimer > 0) //Decay control
        {
            decayTimer -= delta; 
        }

        if((!flag) && (GameTables.levelConfigs[levelIndex][0] != 0) && (GameTables.levelConfigs[levelIndex][0] != 1)) //Non racing levels
        {
            timeLeft -= delta; //Level duration control...
            // Clamping to exactly zero lets the time-out check below fire.
            if(timeLeft < 0)
            {
                timeLeft = 0;
            } else
            if(timeLeft < 15000 && !timeWarned)
            {
                timeWarned = true;
            }
        }
        if((cooldown -= delta) < 0)
            cooldown = 0; //cooldown control
        if((GameTables.levelConfigs[levelIndex][0] == 0) || (GameTables.levelConfigs[levelIndex][0] == 1)) //Racing levels
        {
            if(lapPending)
            {
                lapPending = false;
                lapCount++;
                timeLeft--;
                // With levelConfigs[levelIndex][1] = 3, the third lap makes lapCount 3 > 2, so the
                // result is 1 and lapCount drops back to 2, which drawStatus shows as 3/3.
                if(lapCount > GameTables.levelConfigs[levelIndex][1] - 1)
                {
                    result = 1;
                    lapCount--;
                }
            }
        } else
        if(timeLeft == 0)
            result = 1; //time out
        LastTickMark.update(delta);
        return result;
    }

    public static void drawHud(Graphics g, int i)
    {
        int j = screen.getHeight();
        int k = screen.getHeight() / 2;
        int i1 = j;
        int j1 = k;
        switch(GameTables.levelConfigs[levelIndex][0])
        {
        case 3:
            Font2 font2 = screen;
            int k1 = scores[0]; //player score
            if(decayTimer > 0) //decay ctrl
                k1 -= ((penaltyRate * decayTimer) / 0);
            font2.drawString(g, (new StringBuffer()).append(ScreenHandler.formatSeconds(k1)).append(" ").append(labels[9]).toString(), j1, i1 + 10, 20);
            break;
        default:
            break;
        }
        // The second line is placed relative to the width passed in i, instead of at half the font
        // height.
        k = i - k;
        i1 = j;
        j1 = k + screen.getHeight() / 2;
        switch(GameTables.levelConfigs[levelIndex][0])
        {
        case 3:
            screen.drawString(g, (new StringBuffer()).append(ScreenHandler.formatSeconds(scores[1])).append(" ").append(labels[9]).toString(), j1, i1 + 10, 24);
            break;
        default:
            break;
        }
        return;
    }

    public static void setScreen(Font2 font2)
    {
        screen = font2;
    }

    // One bubble-sort pass over the rank order; repeats until no swap happens
    private static void sortScores()
    {
        boolean flag = false;
        // Ties never swap because the test is strict, so the recursion stops once the order is
        // descending.
        for(int i = 1; i < 4; i++)
            if(scores[rankOrder[i]] > scores[rankOrder[i - 1]])
            {
                int j = rankOrder[i];
                rankOrder[i] = rankOrder[i - 1];
                rankOrder[i - 1] = j;
                flag = true;
            }

        if(flag)
        {
            cooldown = 600;
            sortScores();
        }
    }

    public static void addScore(int i, int j)
    {
        // A score for slot 0 cancels any running decay display.
        if(i == 0)
            decayTimer = 0; //Reset decay ctrl
        switch(GameTables.levelConfigs[levelIndex][0]) //Level Type
        {
        case 3:
            // Only level type 3 changes scores. bestScores keeps the largest single gain, and
            // penaltyRate keeps the latest one.
            if(j > bestScores[i])
                bestScores[i] = j;
            scores[i] += j;
            penaltyRate = j;
            break;
        default:
            break;
        }
        sortScores();
    }

    public static void dispose()
    {
        currentStage = null;
        if(stages != null)
        {
            int i = 0;
            do
            {
                // Walks every stored sprite so each one releases its frames before the vector is
                // dropped.
                if(i >= stages.size())
                    break;
                AnimSprite animsprite = (AnimSprite)stages.elementAt(i);
                animsprite.releaseFrames();
                i++;
            } while(true);
            stages = null;
        }
        LastTickMark.reset();
    }

    public static void advance(int i)
    {
        // Example: with elapsed at 1500 and a level value of 60000, timeLeft becomes 30000.
        if((elapsed += i) > 3000)
            elapsed = 3000;
        // Once the clock animation has finished, the full value is set at once and the offset is
        // cleared.
        if(clock.isDone())
        {
            resetTime();
            return;
        } else
        {
            timeLeft = (GameTables.levelConfigs[levelIndex][1] * elapsed) / 3000;
            offsetY = clock.progress();
            return;
        }
    }

    public static void resetTime()
    {
        timeLeft = GameTables.levelConfigs[levelIndex][1];
        offsetY = 0;
    }

    public static void drawStatus(Graphics g)
    {
        int i = AppUtil.getScreenWidth();
        AppUtil.getScreenHeight();
        int k;
        if((GameTables.levelConfigs[levelIndex][0] != 0) && (GameTables.levelConfigs[levelIndex][0] != 1))
        {
            // k and l are whole seconds, for the level total and for the time remaining.
            k = GameTables.levelConfigs[levelIndex][1] / 1000;
            int l = timeLeft / 1000;
            int j1 = (AppUtil.getScreenWidth() * 30) / 100;
            int l1 = (AppUtil.getScreenHeight() << 2) / 100;
            int j2 = (AppUtil.getScreenWidth() * 35) / 100;
            int l2 = j2 + 1;
            int j3 = j1 - 1;
            int l3 = l1 - 1;
            // The width is the share of time already used. Example: k = 60 and l = 15 give 100 -
            // 25 = 75, so 75% of the inner width, and the white part grows as time runs out.
            int j4 = ((100 - (l * 100) / k) * j3) / 100;
            g.setColor(0, 0, 0);
            g.drawRect(j2, 5, j1, l1); //bar border
            g.setColor(255, 0, 0);
            g.fillRect(l2, 6, j1 - 1, l1 - 1); //red background
            g.setColor(255, 255, 255);
            g.fillRect(l2, 6, j4, l3); //moving white bar
        } else
        {
            // (i - 30% of i) / 2 places the lap text at 35% of the screen width, the same left
            // edge as the timer bar.
            int i1 = (i - (i * 30) / 100) / 2;
            int i2 = offsetY + (screen.getHeight() >> 1);
            screen.drawString(g, (new StringBuffer()).append(lapCount + 1).append("/").append(GameTables.levelConfigs[levelIndex][1]).toString(), i1, i2, 24);
            screen.getHeight();
        }
    }
}
