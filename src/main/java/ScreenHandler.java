/*
 * Drives every screen of a small tournament game: the host calls update and paintScreen each tick
 * with a screen id, changeState on each transition, handleAction for key events, checkCondition
 * when a flow branches, and the form hooks (configureForm, addLabelItem, addChoiceList,
 * addRangeItem, initForm, getLabel) while menus are built. Tournament progress is held in static
 * fields shared with GameScreen: stage, levelIndex, stepIndex and the parallel per-competitor
 * arrays cardIds, hitCounts, scores, rankOrder and pairOrder. saveGameData and writeState store it
 * in the "gamedata" record, and the constructor restores it through readState. Language, audio
 * mode and the more-games flag go to a four-byte "settings" record. The link menu screens 34, 35,
 * 36 and 41 are set up by setupScreen, which parses a "!.!"-separated link list, and are then run
 * through MenuBuilder state in update and handleAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves the host, but much of its state is static, so the values are shared with
 * GameScreen and Battlefield and survive when a new instance is built.
 */
public final class ScreenHandler {
    /**
     * Highest level unlocked so far. Condition 65 raises it, up to levelCount - 1, and the cheat
     * sets it to that limit directly.
     */
    private static int levelIndex = 0;
    /**
     * Index of the level being played. It selects rows in levelSizes, roundCounts, titleIds,
     * shuffleTables and the GameTables arrays, so it must stay below levelCount.
     */
    public static int stage = 0;
    /**
     * Zero-based round within the current stage. Condition 60 advances it and wraps it to 0 when
     * it reaches roundCounts[stage].
     */
    public static int stepIndex = 0;
    /**
     * Item chosen on screen 15. When a new tournament starts (action 19), this card is placed at
     * competitor 0, the player.
     */
    private static int selectedSlot;
    private static int selectedOption;
    /**
     * Competitor index of the player's opponent in the current round, always pairOrder[1].
     */
    public static int selectedIndex;
    private static int score;
    /**
     * First-completion marks, one per level, set by condition 65. Only flags[0] is saved and
     * restored.
     */
    private static boolean[] flags = new boolean[3];
    /**
     * Item picked on screen 65536. Condition 65547 uses it as a requested stage, and screen 65537
     * uses it to pick a message.
     */
    private static int lastChoice;
    private boolean textPageSeen;
    private boolean gameOver;
    public static boolean hasPlayed;
    private boolean firstVisit;
    /**
     * Pairing orders indexed [stage][stepIndex]. Each row lists competitor indices, and
     * consecutive entries (0-1, 2-3) meet in that round. Stage 0 has three rows, one for each of
     * roundCounts[0] = 3 rounds.
     */
    private static int[][][] shuffleTables = new int[][][] { { { 0, 1, 2, 3 }, { 0, 2, 1, 3 }, { 0, 3, 1, 2 } } };
    /**
     * Title text id for each stage.
     */
    private static int[] titleIds = new int[] { 65542 };
    /**
     * Display text id for each card id 0 to 15. Card ids are drawn with nextRandom(16), so they
     * index this table directly.
     */
    public static final int[] textIds = new int[] { 65626, 65633, 65636, 65637, 65629, 65627, 65634, 65638, 65632, 65631, 65639, 65635, 65625, 65630, 65628, 65640 };
    /**
     * Four looping sprites, created by loadResource(4, 7) and advanced at the end of every update
     * tick.
     */
    private static AnimSprite[] overlays;
    /**
     * Bonus items taken on screen 24, saved with the game. Condition 61 compares it against
     * per-stage thresholds.
     */
    private static int totalHits;
    private DCHook host;
    private GameScreen game;
    private AnimSprite mainPanel;
    private String[] pageLines;
    /**
     * Countdown in milliseconds for screen 33. update leaves that screen once it drops below zero.
     */
    private int timer = 5000;
    /**
     * Set by a softkey press on screens 32 and 33 so that the next update leaves the screen early.
     */
    private boolean inputLocked;
    private Form currentForm;
    private boolean resumed;
    /**
     * Last value passed to setScreenFlags. Setting it to -1 makes the next updateMusic call apply
     * its mode even when the mode is unchanged.
     */
    public static int lastMode = -1;
    /**
     * True when the link menu closed because a URL was opened. While it is set, music is left
     * alone around screen 36.
     */
    private boolean linkOpened;
    private boolean moreGamesVisited;
    private int lastScreen;
    private int language = -1;
    /**
     * Key-action sequence that screen 0 compares against the most recent key actions, in order
     * from oldest to newest.
     */
    private static final int[] checkSequence = new int[] { 50, 54, 55, 56, 51, 55, 54, 54, 48 };
    private boolean cheatDone;
    /**
     * Ring buffer of recent key actions on screen 0, as long as checkSequence. historyPos counts
     * the writes into it.
     */
    private int[] history;
    private int historyPos;
    private Form popup;
    /**
     * Milliseconds left before the cheat popup is dismissed. update counts it down.
     */
    private int popupTimer;
    private boolean hasLinks;
    private boolean hasAdLink;
    private boolean showHelp = false;
    private TrialManager menuState;
    /**
     * True while a match screen (40 or 48) is active. update then skips AppManager.ensureReady.
     */
    private boolean inMatch;
    private boolean canContinue;
    private boolean ignoreNextKey;
    private Font2 titleFont;
    private Font2 textRenderer;
    private Font2 highlightFont;
    private Font2 normalFont;
    private static boolean fontsLoaded = false;
    /**
     * Pixel tile for paintFade, allocated on first use and sized from the screen at that time.
     */
    private int[] fadeBuffer;
    private int fadeTileW;
    private int fadeTileH;
    /**
     * Number of playable levels. It limits levelIndex and the stage values that condition 65547
     * will accept.
     */
    private static int levelCount = 1;
    /**
     * Competitors per stage. The matching roundCounts entry is one less, which gives a round
     * robin: 4 competitors play 3 rounds.
     */
    private static int[] levelSizes = new int[] { 4, 10, 16 };
    public static final int[] roundCounts = new int[] { 3, 9, 15 };
    public static int[] cardIds;
    /**
     * The five per-competitor arrays always share one length: levelSizes[stage] after action 19,
     * or the stored length after readState. Index 0 is always the player.
     */
    public static int[] hitCounts;
    public static int[] scores;
    /**
     * Competitor indices ordered by hits, highest first, with ties broken by the higher score. The
     * round simulation in update fills it.
     */
    private static int[] rankOrder;
    /**
     * Pairings for the current round. Entries 0 and 1 are the player's own match, and later pairs
     * are simulated by update.
     */
    public static int[] pairOrder;

    /**
     * The constructor wires up GameScreen and the fonts, reads trial state, restores progress from
     * "gamedata", then picks the language from the optional entries and finally from the
     * "settings" record, which wins when present.
     */
    public ScreenHandler(DCHook host, Font2 titleFont2, Font2 smallFont, Font2 mediumFont) {
        this.host = host;
        game = new GameScreen(this, titleFont2, smallFont, mediumFont);
        normalFont = mediumFont;
        textRenderer = titleFont2;
        hasAdLink = AppUtil.getOptional(5) != null;
        hasLinks = AppUtil.getOptional(23) != null;
        menuState = AppUtil.getTrial();
        // In trial mode 4 the main menu shows its help label. getLabel and addLabelItem read
        // showHelp.
        showHelp = menuState.getMode() == 4;
        canContinue = menuState.handleCommand(2);
        try {
            // If this Font2 cannot be built, titleFont stays null, and initForm passes that
            // null to setFonts.
            titleFont = new Font2(Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException roi) {
        }
        mediumFont.setTag("i");
        // The fields must be read in exactly the order saveGameData writes them. A short or
        // malformed record throws, and the catch then starts over with fresh game data.
        byte[] m = AppUtil.readRecord("gamedata");
        if (m != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(m);
                DataInputStream dis = new DataInputStream(bais);
                textPageSeen = dis.readBoolean();
                gameOver = dis.readBoolean();
                hasPlayed = dis.readBoolean();
                score = dis.readInt();
                flags[0] = dis.readBoolean();
                GameScreen.countC = dis.readInt();
                GameScreen.countA = dis.readInt();
                GameScreen.countB = dis.readInt();
                totalHits = dis.readInt();
                // readState reallocates all five competitor arrays at the stored length. A
                // negative stored length throws, which also ends in resetGameData.
                readState(dis);
            } catch (Exception e) {
                resetGameData();
            }
        }
        // Forces the first updateMusic call to apply its mode.
        lastMode = -1;
        // When optional entry 7 exists, the stored mode becomes the language. With a single entry
        // the language is 0. Otherwise it stays -1, and condition 50 reports it as unchosen.
        if (AppUtil.getOptional(7) != null) {
            language = AppUtil.getStoredMode();
        } else if (AppUtil.getEntries().length == 1) {
            language = 0;
        }
        // Layout of "settings": byte 0 is language, byte 1 is the audio mode, byte 2 is
        // unused, byte 3 is the more-games flag. A stored -1 survives the trip because Java bytes
        // are signed.
        m = AppUtil.readRecord("settings");
        if (m != null) {
            language = m[0];
            this.host.setLanguage(language);
            AppUtil.setAudioMode(m[1]);
            moreGamesVisited = m[3] == 1;
        }
    }

    /**
     * Marks that the next update call is the first after a resume. That call then re-applies
     * music and asks GameScreen to lay out again.
     */
    public final void onResume() {
        resumed = true;
        lastMode = -1;
    }

    /**
     * Per-tick update for the current screen, screenId, with deltaMs the elapsed
     * time. Returning -1 means stay; the other values are passed back to the caller as they stand.
     */
    public final int update(int screenId, int deltaMs) {
        if (!inMatch) {
            AppManager.ensureReady();
        }
        // Swallows exactly one tick after setIgnoreNextKey and returns 0 for it, skipping every
        // timer.
        if (ignoreNextKey) {
            ignoreNextKey = false;
            return 0;
        }
        if (resumed) {
            resumed = false;
            // A resume during a match whose GameScreen.state is 3 or below returns 7 instead of
            // resuming the match. The music and layout refresh below are skipped in that case.
            if ((screenId == 40 || screenId == 48) && GameScreen.state <= 3) {
                return 7;
            }
            updateMusic(screenId);
            if (GameScreen.state == 5 || GameScreen.state == 7) {
                GameScreen.pendingRefresh = true;
            }
            GameScreen.pendingLayout = true;
        }
        Counters.total = Counters.total + deltaMs;
        int w = 0;
        switch (screenId) {
            case 32:
                // The splash screen leaves with -2 once its animation finishes or a softkey sets
                // inputLocked. inputLocked is cleared so that it does not carry over.
                if (inputLocked || mainPanel.isFinished()) {
                    inputLocked = false;
                    return -2;
                }
                mainPanel.advance(deltaMs);
                break;
            case 33:
                if (inputLocked) {
                    return -2;
                }
                timer -= deltaMs;
                if (timer < 0) {
                    return -2;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 41: {
                AppManager.ensureReady();
                // closeMode is 0 to stay, 1 when a URL was opened, and 2 when the menu was closed.
                // An empty page list closes at once with 2.
                int closeMode = 0;
                MenuBuilder.menuIndex += deltaMs;
                int outcome;
                if (MenuBuilder.pageTitles.length == 0) {
                    outcome = 2;
                } else {
                    // loadState picks the page that should be shown: 0 or more is a tab page, -1
                    // is the back page, -2 is the help page. Other negative values leave target
                    // null.
                    Form target = null;
                    if (MenuBuilder.loadState >= 0) {
                        target = MenuBuilder.pageButtons[MenuBuilder.loadState];
                    } else if (MenuBuilder.loadState == -1) {
                        target = MenuBuilder.backButton;
                    } else if (MenuBuilder.loadState == -2) {
                        target = MenuBuilder.helpButton;
                    }
                    // If the wanted page is already current it gets the update. Otherwise it is
                    // activated and becomes current, so a switch takes one tick before the page
                    // receives updates.
                    if (MenuBuilder.currentPage != null && MenuBuilder.currentPage == target) {
                        int[] selection = MenuBuilder.currentPage.update(deltaMs);
                        if (selection != null) {
                            // A selection on the help page (pageIndex -2) returns to the tab saved
                            // in MenuBuilder.selection. A selection on the back page closes the
                            // menu.
                            if (MenuBuilder.pageIndex < 0) {
                                if (MenuBuilder.pageIndex == -2) {
                                    MenuBuilder.loadState = MenuBuilder.selection;
                                } else {
                                    closeMode = 2;
                                }
                            } else if (selection[1] == MenuBuilder.linkItem) {
                                MenuBuilder.pageName = MenuBuilder.pageTitles[MenuBuilder.pageIndex];
                                if (MenuBuilder.pageName.equals("nolink")) {
                                    MenuBuilder.selection = MenuBuilder.pageIndex;
                                    MenuBuilder.loadState = -2;
                                } else if (AppManager.openUrl(MenuBuilder.pageName)) {
                                    closeMode = 1;
                                } else {
                                    MenuBuilder.loadState = -1;
                                }
                            } else {
                                closeMode = 2;
                            }
                        }
                    } else {
                        MenuBuilder.pageIndex = MenuBuilder.loadState;
                        MenuBuilder.currentPage = target;
                        target.activate();
                    }
                    if (closeMode != 0) {
                        // leaving the link menu: drop its pages and icons
                        MenuBuilder.pageIndex = 0;
                        MenuBuilder.loadState = 0;
                        AppUtil.cleanup();
                        MenuBuilder.currentPage = null;
                        MenuBuilder.pageButtons = null;
                        MenuBuilder.backButton = null;
                        MenuBuilder.helpButton = null;
                        MenuBuilder.leftIcon = null;
                        MenuBuilder.rightIcon = null;
                    }
                    outcome = closeMode;
                }
                // Any close returns -3. linkOpened records whether a URL was opened, so that
                // changeState and updateMusic leave the music untouched when leaving screen 36.
                if (outcome != 0) {
                    linkOpened = outcome == 1;
                    return -3;
                }
                break;
            }
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
                // A nonzero result from the trial menu leaves the screen. Result 4 turns on
                // showHelp, and screen 39 leaves with -3 instead of -2.
                w = menuState.tick(deltaMs);
                if (w != 0) {
                    showHelp = w == 4;
                    if (screenId == 39) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 40:
                w = game.tick(deltaMs);
                // Result 1 from the match leaves with 7. Result 2 means the player's match is
                // over; the other pairs of the round are then simulated and the standings ranked
                // before returning 8.
                if (w == 1) {
                    return 7;
                }
                if (w == 2) {
                    // Starts at pair index 2 because entries 0 and 1 are the player's match, which
                    // GameScreen settles. Each side scores costs[stage] plus nextRandom(2 * bonus)
                    // minus bonus. With cost 100 and bonus 20, the score is 100 + nextRandom(40) -
                    // 20. The higher score earns a hit, and a tie earns none.
                    for (int oh = 2; oh < pairOrder.length; oh = oh + 2) {
                        int pi = pairOrder[oh];
                        int oi = pairOrder[oh + 1];
                        int ps = GameTables.costs[stage] + MathUtil.nextRandom(GameTables.bonuses[stage] << 1) - GameTables.bonuses[stage];
                        int os = GameTables.costs[stage] + MathUtil.nextRandom(GameTables.bonuses[stage] << 1) - GameTables.bonuses[stage];
                        scores[pi] = scores[pi] + ps;
                        scores[oi] = scores[oi] + os;
                        if (ps > os) {
                            hitCounts[pi] = hitCounts[pi] + 1;
                        } else if (ps < os) {
                            hitCounts[oi] = hitCounts[oi] + 1;
                        }
                    }
                    // Rebuilds rankOrder from the identity, then bubble-sorts it so that hitCounts
                    // run in descending order. The sort repeats passes until a pass makes no swap.
                    for (int index = 0; index < rankOrder.length; index++) {
                        rankOrder[index] = index;
                    }
                    boolean mod = true;
                    while (true) {
                        if (!mod) {
                            break;
                        }
                        mod = false;
                        for (int i = 0; i < rankOrder.length - 1; i++) {
                            int ia = rankOrder[i];
                            int ib = rankOrder[i + 1];
                            if (hitCounts[ia] < hitCounts[ib]) {
                                int tmper = rankOrder[i];
                                rankOrder[i] = rankOrder[i + 1];
                                rankOrder[i + 1] = tmper;
                                mod = true;
                            }
                        }
                    }
                    // The second pass swaps only neighbours with equal hits, so the order by hits
                    // is kept and ties are settled by score. Example: hits {2, 2, 1} with scores
                    // {5, 9, 7} gives the order 1, 0, 2.
                    boolean mod2 = true;
                    while (true) {
                        if (!mod2) {
                            break;
                        }
                        mod2 = false;
                        for (int i = 0; i < rankOrder.length - 1; i++) {
                            int ia = rankOrder[i];
                            int ib = rankOrder[i + 1];
                            if (hitCounts[ia] == hitCounts[ib] && scores[ia] < scores[ib]) {
                                int tmper = rankOrder[i];
                                rankOrder[i] = rankOrder[i + 1];
                                rankOrder[i + 1] = tmper;
                                mod2 = true;
                            }
                        }
                    }
                    return 8;
                }
                break;
            case 44:
            case 45:
            case 46:
            case 65539:
                return -1;
            case 48:
                // Results 1, 15 and 17 from the match on screen 48 are returned as 16, 15 and 17.
                // Any other result stays on the screen.
                w = game.tick(deltaMs);
                if (w == 1) {
                    return 16;
                }
                if (w == 15) {
                    return 15;
                }
                if (w == 17) {
                    return 17;
                }
                break;
            case 49:
                return -1;
            case 65538:
                return -1;
            case 65540:
                return -1;
            case 65541:
                return -1;
            case 65542:
                return -1;
            case 65543:
                return -1;
            case 65544:
                return -1;
            case 65545:
            case 65546:
                return -1;
            default:
                break;
        }
        // The cheat popup stays for popupTimer milliseconds and is then dismissed and dropped.
        if (popupTimer > 0) {
            popupTimer = popupTimer - deltaMs;
            if (popupTimer <= 0 && popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
        // Overlays exist only after loadResource(4, 7) has built all four.
        if (overlays != null) {
            overlays[0].advance(deltaMs);
            overlays[1].advance(deltaMs);
            overlays[2].advance(deltaMs);
            overlays[3].advance(deltaMs);
        }
        return -1;
    }

    /**
     * Paints the custom screens by screenId. Form-based screens are painted by paintWithOverlay
     * instead.
     */
    public final void paintScreen(int screenId, Graphics g) {
        switch (screenId) {
            case 32: {
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                g.setColor(16777215);
                g.fillRect(0, 0, w, h);
                // The splash sprite is drawn at the screen centre over a plain fill.
                mainPanel.paintAt(g, w >> 1, h >> 1);
                return;
            }
            case 33: {
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                g.setColor(9215204);
                g.fillRect(0, 0, w, h);
                int spacing = textRenderer.getHeight();
                int totalHeight = pageLines.length * spacing;
                // Centres the text block vertically: the subtraction happens before the shift. For
                // example, h 320 with 10 lines of 16 pixels gives y = (320 - 160) >> 1 = 80. Lines
                // are then placed spacing + 1 apart.
                int y = h - totalHeight >> 1;
                for (int i = 0; i < pageLines.length; i++) {
                    textRenderer.drawString(g, pageLines[i], w >> 1, y + i * (spacing + 1), 17);
                }
                return;
            }
            case 34:
            case 35:
            case 36:
            case 41: {
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                Form.drawBackdrop(g, 0, 0, w, h, 2725350, 71489, 3);
                int offset = 0;
                if (MenuBuilder.pageIndex < 0) {
                    if (MenuBuilder.pageIndex == -1) {
                        MenuBuilder.backButton.paintAt(g, 0, 0);
                    }
                    if (MenuBuilder.pageIndex == -2) {
                        MenuBuilder.helpButton.paintAt(g, 0, 0);
                    }
                } else if (MenuBuilder.currentPage != null) {
                    // With more than one tab, the page is shifted right by the arrow icon width
                    // plus 5, which leaves room for the left arrow.
                    if (MenuBuilder.tabCount > 1) {
                        offset = MenuBuilder.rightIcon.getWidth() + 5;
                    }
                    MenuBuilder.currentPage.paintAt(g, offset, 0);
                    if (MenuBuilder.pageIndex > -1 && MenuBuilder.tabCount > 1) {
                        // wobble steps through 0 to 4, changing every 120 ms of
                        // MenuBuilder.menuIndex time. The left arrow moves left and the right
                        // arrow moves right by the same amount.
                        int wobble = MenuBuilder.menuIndex / 120 % 5;
                        AppUtil.drawIcon(g, MenuBuilder.leftIcon, 5 - wobble, AppUtil.getScreenHeight() / 2, 6);
                        AppUtil.drawIcon(g, MenuBuilder.rightIcon, AppUtil.getScreenWidth() - 5 + wobble, AppUtil.getScreenHeight() / 2, 10);
                    }
                }
                return;
            }
            case 37:
            case 38:
            case 39:
            case 42:
            case 43: {
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                Form.drawBackdrop(g, 0, 0, w, h, 2725350, 71489, 3);
                if (menuState.enabled && menuState.menu != null) {
                    menuState.menu.paintAt(g, 0, 0);
                }
                return;
            }
            case 40:
                game.paint(g);
                return;
            case 44:
            case 45:
            case 46:
            // Screens 44 to 47 are filled with black only.
            case 47: {
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                return;
            }
            case 48:
                game.paint(g);
                return;
            default:
                return;
        }
    }

    /**
     * Called on every transition. It prepares the form of the target screen, marks entering or
     * leaving a match, saves settings after the options screens, and updates the music unless the
     * link menu just opened a URL.
     */
    public final void changeState(int fromScreen, int toScreen, Form form) {
        // Counters.total measures time on the new screen, because update adds deltaMs to it on
        // each tick.
        Counters.total = 0;
        switch (toScreen) {
            case 0:
                inMatch = false;
                if (fromScreen == 36) {
                    form.navigate(8);
                }
                break;
            case 3:
                // Falls through to case 9 on purpose, so inMatch is cleared for screen 3 as well.
                if (fromScreen == 16) {
                    form.navigate(5);
                }
            case 9:
                inMatch = false;
                break;
            // Pre-round screen: loadLevel picks this round's pairOrder, and the form lists one row
            // per pair under a round label and a blank row.
            case 23: {
                loadLevel();
                form.setGrid(1, 2 + (pairOrder.length >> 1), 3);
                form.setHeader(AppUtil.getText(titleIds[stage]), null, 1);
                String roundLabel;
                // The final round gets its own text. Otherwise the label reads "n/total":
                // stepIndex 1 in a stage of 3 rounds gives "2/3".
                if (stepIndex + 1 == roundCounts[stage]) {
                    roundLabel = AppUtil.getText(65562);
                } else {
                    roundLabel = AppUtil.format(AppUtil.getText(65561), new String[] { new StringBuffer().append(stepIndex + 1).append("/").append(roundCounts[stage]).toString() });
                }
                int row = 0;
                form.addItem(row++, 1, roundLabel, 0);
                form.addItem(row++, 1, " ", 0);
                int pairNum = 0;
                for (int i = 0; i < pairOrder.length; i = i + 2) {
                    String line = new StringBuffer().append(++pairNum).append(". ").append(AppUtil.getText(textIds[cardIds[pairOrder[i]]])).append(" ").append(AppUtil.getText(65563)).append(" ").append(AppUtil.getText(textIds[cardIds[pairOrder[i + 1]]])).toString();
                    form.addItem(row++, 1, line, 0);
                }
                // The margin is one eighth of the width on every side, and the softkey height is
                // also taken from the bottom.
                int m = AppUtil.getScreenWidth() / 8;
                form.setBounds(m, m, AppUtil.getScreenWidth() - (m << 1), AppUtil.getScreenHeight() - (m << 1) - AppUtil.softkeyHeight());
                form.anchors[0] = 32;
                break;
            }
            case 24: {
                // Each bonus count is shown out of a fixed maximum of 1, which matches the cap in
                // onItemChanged.
                form.labels[0] = new StringBuffer().append(AppUtil.getText(65575)).append(": ").append(GameScreen.countA).append("/").append(1).toString();
                form.labels[1] = new StringBuffer().append(AppUtil.getText(65577)).append(": ").append(GameScreen.countB).append("/").append(1).toString();
                form.labels[2] = new StringBuffer().append(AppUtil.getText(65579)).append(": ").append(GameScreen.countC).append("/").append(1).toString();
                int m = AppUtil.getScreenWidth() / 32;
                form.setBounds(m, m, AppUtil.getScreenWidth() - (m << 1), AppUtil.getScreenHeight() - (m << 1) - AppUtil.softkeyHeight());
                break;
            }
            // Results screen for the round that was just simulated.
            case 25: {
                // Saves with stepIndex already advanced, so a reload resumes at the next round,
                // then restores it for the labels below.
                stepIndex++;
                saveGameData();
                stepIndex--;
                // The shift binds after the addition, so the row count is (2 + n) << 2. For 4
                // competitors that is 24 rows, enough for the 2 + 4 * 4 = 18 rows added below.
                form.setGrid(1, 2 + rankOrder.length << 2, 3);
                form.setHeader(AppUtil.getText(65584), null, 1);
                String roundLabel;
                if (stepIndex + 1 == roundCounts[stage]) {
                    roundLabel = AppUtil.getText(65562);
                } else {
                    roundLabel = AppUtil.format(AppUtil.getText(65561), new String[] { new StringBuffer().append(stepIndex + 1).append("/").append(roundCounts[stage]).toString() });
                }
                int row = 0;
                form.addItem(row++, 1, roundLabel, 0);
                form.addItem(row++, 1, " ", 0);
                for (int i = 0; i < rankOrder.length; i++) {
                    String line1 = new StringBuffer().append(i + 1).append(" - ").append(AppUtil.getText(textIds[cardIds[rankOrder[i]]])).append(",").toString();
                    form.addItem(row++, 1, line1, 0);
                    String line2 = new StringBuffer().append(" ").append(AppUtil.getText(65606)).append(" ").append(hitCounts[rankOrder[i]]).append(",").toString();
                    form.addItem(row++, 1, line2, 0);
                    // Scores are shown through formatSeconds, which reads them as milliseconds.
                    String line3 = new StringBuffer().append(" ").append(AppUtil.getText(65607)).append(" ").append(formatSeconds(scores[rankOrder[i]])).append(" ").append(AppUtil.getText(14)).toString();
                    form.addItem(row++, 1, line3, 0);
                    form.addItem(row++, 1, "----", 0);
                }
                form.anchors[0] = 32;
                int m = AppUtil.getScreenWidth() / 32;
                form.setBounds(m, m, AppUtil.getScreenWidth() - (m << 1), AppUtil.getScreenHeight() - (m << 1) - AppUtil.softkeyHeight());
                form.anchors[0] = 15;
                form.anchors[1] = 13;
                break;
            }
            // Final standings screen. findCurrentIndex gives the player's rank position, which
            // selects the title text and, scaled by the stage size, the second message. The
            // player's own hits and score follow.
            case 26: {
                form.setGrid(1, 6, 3);
                form.setHeader(AppUtil.getText(titleIds[stage]), null, 1);
                int[] roundIds = { 65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604 };
                String title = AppUtil.format(AppUtil.getText(65585), new String[] { AppUtil.getText(roundIds[findCurrentIndex()]) });
                int[] absentIds = { 6, 65586, 65587, 65588 };
                String absent = AppUtil.getText(absentIds[MathUtil.scaledDivide(findCurrentIndex(), levelSizes[stage])]);
                form.addItem(0, 1, title, 0);
                form.addItem(1, 1, " ", 0);
                form.addItem(2, 1, absent, 0);
                form.addItem(3, 1, " ", 0);
                form.addItem(4, 1, new StringBuffer().append(AppUtil.getText(65571)).append(" ").append(hitCounts[0]).toString(), 0);
                form.addItem(5, 1, new StringBuffer().append(AppUtil.getText(65570)).append(" ").append(formatSeconds(scores[0])).append(" ").append(AppUtil.getText(14)).toString(), 0);
                int m = AppUtil.getScreenWidth() / 32;
                form.setBounds(m, m, AppUtil.getScreenWidth() - (m << 1), AppUtil.getScreenHeight() - (m << 1) - AppUtil.softkeyHeight());
                form.anchors[0] = 15;
                break;
            }
            case 31: {
                form.labels[0] = new StringBuffer().append(AppUtil.getText(65575)).append(": ").append(GameScreen.countA).append("/").append(1).toString();
                form.labels[1] = new StringBuffer().append(AppUtil.getText(65577)).append(": ").append(GameScreen.countB).append("/").append(1).toString();
                form.labels[2] = new StringBuffer().append(AppUtil.getText(65579)).append(": ").append(GameScreen.countC).append("/").append(1).toString();
                int m = AppUtil.getScreenWidth() / 32;
                form.setBounds(m, m, AppUtil.getScreenWidth() - (m << 1), AppUtil.getScreenHeight() - (m << 1) - AppUtil.softkeyHeight());
                break;
            }
            // Entering a match turns on inMatch, so update stops calling ensureReady until screen
            // 0, 3 or 9 clears it.
            case 40:
            case 48:
                inMatch = true;
                game.show();
                break;
            case 47:
                AppManager.getInstance().exitRequested = true;
                break;
            case 65537: {
                // The message is chosen by lastChoice. Index 0 maps to text id -1.
                int[] relationIds = { -1, 65554, 65555 };
                form.addItem(0, 1, AppUtil.getText(relationIds[lastChoice]), 0);
                int w = AppUtil.getScreenWidth();
                int h = AppUtil.getScreenHeight();
                int sc = 12;
                // sc * w / w is 12 for any nonzero width, so the side and top padding is fixed at
                // 12 pixels. The reserved bottom space is the larger of the softkey height and 12,
                // plus 12.
                int px = sc * w / w;
                int py = sc * h / h;
                int sw = w - (px << 1);
                int sh = Math.max(AppUtil.softkeyHeight(), py) + py;
                int availH = h - sh;
                int fw = form.measureWidth(sw);
                int fh = form.measureHeight(fw, availH);
                int sx = w - fw >> 1;
                int sy = h - fh >> 1;
                form.setBounds(sx, sy, fw, fh);
                break;
            }
            case 65541:
                loadLevel();
                break;
            // The same save-ahead as in case 25: the saved stepIndex points at the next round.
            case 65543:
                stepIndex++;
                saveGameData();
                stepIndex--;
                break;
        }
        // Screens 3 and 9 hold the options, so leaving either writes the settings record.
        if (fromScreen == 3 || fromScreen == 9) {
            saveSettings();
        }
        lastScreen = fromScreen;
        // After a URL is opened from screen 36, leaving it does not touch the music.
        if (!linkOpened || fromScreen != 36) {
            updateMusic(toScreen);
        }
        currentForm = form;
    }

    /**
     * Routes key events by screenId. softkey is true for a press (eventType 0) mapped to action
     * 53, or for eventType 3 on a key whose action type is 0.
     */
    public final void handleAction(int screenId, int keyCode, int eventType) {
        boolean softkey = false;
        int action = AppUtil.keyToAction(keyCode);
        if (eventType == 0 && action == 53 || eventType == 3 && AppUtil.getActionType(keyCode) == 0) {
            softkey = true;
        }
        switch (screenId) {
            case 0:
                // Checked only for presses, and only when optional entry 16 is present.
                if (eventType == 0 && AppUtil.getOptional(16) != null) {
                    if (history == null) {
                        history = new int[checkSequence.length];
                    }
                    // Each press overwrites the oldest slot. The check then reads slots historyPos
                    // + 1 through historyPos + n modulo n, oldest first. With n = 9 and historyPos
                    // 8, it reads slots 0 to 8, so the newest action must match checkSequence[8].
                    history[historyPos % checkSequence.length] = action;
                    boolean fail = false;
                    for (int i = 0; i < checkSequence.length && !fail; i++) {
                        if (history[(historyPos + i + 1) % checkSequence.length] != checkSequence[i]) {
                            fail = true;
                        }
                    }
                    if (!fail) {
                        // After this, saveGameData never writes again for this instance, key 0
                        // in a match wins the round, and levelIndex jumps to the last level.
                        cheatDone = true;
                        game.enableCheat();
                        levelIndex = levelCount - 1;
                        // The popup covers three quarters of the width and of the height above the
                        // softkeys, centred, and shows for 2000 ms.
                        int cw = AppUtil.getScreenWidth() - (AppUtil.getScreenWidth() >> 2);
                        int ch = AppUtil.getScreenHeight() - (AppUtil.getScreenHeight() >> 2) - AppUtil.softkeyHeight();
                        int cx = AppUtil.getScreenWidth() - cw >> 1;
                        int cy = AppUtil.getScreenHeight() - ch >> 1;
                        popupTimer = 2000;
                        popup = new Form();
                        popup.setGrid(1, 1, 3);
                        popup.addItem(0, 1, AppUtil.getText(57), -1);
                        popup.anchors[0] = 1;
                        popup.setStyle(4);
                        popup.setBounds(cx, cy, cw, ch);
                    }
                    historyPos++;
                }
                break;
            case 7:
                // Actions 50 and 56 launch the entry selected in the form, using its second field.
                if (eventType == 0 && (action == 50 || action == 56)) {
                    int chosen = currentForm.selectedItem;
                    AppUtil.launchEntry(AppUtil.getEntries()[chosen][1]);
                    return;
                }
                break;
            case 32:
            case 33:
                if (softkey) {
                    inputLocked = true;
                    return;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 41:
                if (MenuBuilder.currentPage != null) {
                    if (MenuBuilder.pageButtons != null) {
                        // Only presses move between tabs: action 52 steps back and 54 steps
                        // forward, wrapping at both ends. update activates the new page on the
                        // next tick, and the key also goes to the current page.
                        int pressedAction = 0;
                        if (eventType == 0) {
                            pressedAction = AppUtil.keyToAction(keyCode);
                        }
                        if (MenuBuilder.pageIndex >= 0) {
                            if (pressedAction == 52) {
                                MenuBuilder.loadState--;
                                if (MenuBuilder.loadState < 0) {
                                    MenuBuilder.loadState = MenuBuilder.pageButtons.length - 1;
                                }
                            } else if (pressedAction == 54) {
                                MenuBuilder.loadState++;
                                if (MenuBuilder.loadState > MenuBuilder.pageButtons.length - 1) {
                                    MenuBuilder.loadState = 0;
                                }
                            }
                        }
                    }
                    MenuBuilder.currentPage.handleInput(keyCode, eventType);
                }
                return;
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
                TrialManager ms = menuState;
                int et = eventType;
                int ek = keyCode;
                // Keys go to the trial menu only while it is enabled and not finished.
                if (menuState.enabled && !ms.finished) {
                    if (ms.menu != null) {
                        ms.menu.handleInput(ek, et);
                    }
                }
                return;
            case 40:
            case 44:
            case 45:
            case 46:
            case 48:
                game.onKeyEvent(keyCode, eventType);
                return;
            default:
                break;
        }
    }

    /**
     * Answers branch questions from the screen flow by conditionId. Some cases also change state
     * (60, 65, 69, 65547), so they must be called only once per decision.
     */
    public final boolean checkCondition(int conditionId) {
        boolean result = false;
        switch (conditionId) {
            case 50:
                result = language == -1;
                break;
            case 51:
                result = canContinue;
                break;
            case 52:
                result = true;
                break;
            case 53:
                result = false;
                break;
            case 54:
                result = menuState.handleCommand(3);
                break;
            case 55:
                result = menuState.handleCommand(5);
                break;
            case 56:
                result = false;
                break;
            case 57:
                result = false;
                break;
            case 58:
                result = true;
                break;
            case 59:
                result = false;
                break;
            case 60:
                // Advances the round and returns true once the stage is over, wrapping to 0. With
                // roundCounts[0] = 3, the calls go 0→1 false, 1→2 false, 2→3 true and reset to 0.
                stepIndex++;
                if (stepIndex < roundCounts[stage]) {
                    result = false;
                } else {
                    stepIndex = 0;
                    result = true;
                }
                break;
            case 61:
                // After a round the player won, the result is true while totalHits is below 3. On
                // stage 1 with levelIndex at least 1 the limit is 12, and past both 1 the limit is
                // 15. After a loss the result is always false.
                if (GameScreen.lastRoundWonByPlayer) {
                    result = totalHits < 3;
                    if (levelIndex >= 1 && stage == 1 && totalHits < 12) {
                        result = true;
                    }
                    if (levelIndex > 1 && stage > 1 && totalHits < 15) {
                        result = true;
                    }
                } else {
                    result = false;
                }
                break;
            case 62:
                result = true;
                break;
            case 63:
                result = false;
                if (stepIndex > 0) {
                    result = true;
                }
                break;
            case 65:
                firstVisit = false;
                // Succeeds only when the player finished first on the highest unlocked stage. The
                // level's flag is marked, firstVisit records whether this was the first such
                // finish, and the next level is unlocked if one exists. With levelCount 1 the
                // result is false.
                if (levelIndex == stage && findCurrentIndex() == 0) {
                    firstVisit = !flags[levelIndex];
                    flags[levelIndex] = true;
                    if (levelIndex < levelCount - 1) {
                        stage = ++levelIndex;
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                break;
            case 69:
                // Returns true only on the first call. After that, textPageSeen stays set and is
                // saved with the game data.
                result = !textPageSeen;
                textPageSeen = true;
                break;
            case 70:
                result = !textPageSeen;
                break;
            case 72:
                result = false;
                // True only right after a first-time win recorded by condition 65, and only while
                // the game is not over.
                if (!gameOver && firstVisit) {
                    result = true;
                }
                break;
            case 65547:
                // A choice at or below levelIndex becomes the stage and returns false. A locked
                // choice returns true.
                if (lastChoice <= levelIndex) {
                    stage = lastChoice;
                    result = false;
                } else {
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Paints a form screen. Normal layouts get the gradient backdrop once fonts are loaded and a
     * plain fill before that; popup layouts always get the plain fill. The cheat popup is drawn on
     * top of screen 0.
     */
    public final void paintWithOverlay(int screenId, Graphics g, Form form) {
        if (!isPopupLayout(form)) {
            if (fontsLoaded) {
                Form.drawBackdrop(g, 0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight(), 2725350, 71489, 3);
            } else {
                g.setColor(16777215);
                g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }
        form.paint(g);
        if (screenId == 0 && popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Applies a form action by actionId, then stores the selection that certain screens need. One
     * event can do both.
     */
    public final void onItemChanged(int screenId, int actionId) {
        switch (actionId) {
            case 2:
                moreGamesVisited = true;
                break;
            case 5:
                // Undoes one step of stepIndex. Conditions 60 and 63 and the round labels all read
                // it.
                stepIndex--;
                break;
            case 6:
            case 18:
                game.resume();
                break;
            case 9:
                game.pause();
                break;
            case 10:
            case 11:
            case 23:
            case 24:
                // Action 24 reads choice item 1 and the others read item 2. These are the slots
                // that initForm fills with the audio mode on forms 3 and 9.
                int groupIndex = actionId == 24 ? 1 : 2;
                int value = currentForm.choiceValues[groupIndex];
                AppUtil.setAudioMode(value);
                saveSettings();
                // Reapplies the screen flags so that the new audio mode takes effect at once.
                AppUtil.setScreenFlags(65536 | 131072, 1);
                break;
            case 12:
            case 13:
            case 25:
            case 26:
            case 28:
                resetGameData();
                break;
            // Starts a new tournament: all five arrays are sized to levelSizes[stage] and set to
            // the identity. The player's chosen card goes to slot 0, either by a swap or by a
            // direct write, so cardIds[0] always equals selectedSlot.
            case 19:
                stepIndex = 0;
                int level = levelSizes[stage];
                cardIds = new int[level];
                hitCounts = new int[level];
                scores = new int[level];
                rankOrder = new int[level];
                pairOrder = new int[level];
                for (int t = 0; t < cardIds.length; t++) {
                    cardIds[t] = t;
                    rankOrder[t] = t;
                    pairOrder[t] = t;
                }
                if (selectedSlot < 4) {
                    int swap = cardIds[selectedSlot];
                    cardIds[selectedSlot] = cardIds[0];
                    cardIds[0] = swap;
                } else {
                    cardIds[0] = selectedSlot;
                }
                // fill the remaining slots with distinct random cards
                for (int t2 = 1; t2 < cardIds.length; t2++) {
                    int candidate = MathUtil.nextRandom(16);
                    boolean unique = true;
                    for (int j = 0; j < t2; j++) {
                        if (cardIds[j] == candidate) {
                            unique = false;
                            break;
                        }
                    }
                    if (unique) {
                        cardIds[t2] = candidate;
                    } else {
                        t2--;
                    }
                }
                // The identity pairOrder makes competitor 1 the first opponent.
                selectedIndex = pairOrder[1];
                selectedOption = cardIds[selectedIndex];
                break;
            case 20:
                stepIndex++;
                break;
            case 21:
                stepIndex = 0;
                break;
            case 27:
                // The language is applied and saved only when it differs from the stored mode.
                // Action 31 below always applies and saves it.
                language = currentForm.selectedItem;
                if (language != AppUtil.getStoredMode()) {
                    host.setLanguage(language);
                    saveSettings();
                }
                break;
            case 29:
                setSoundOption(true);
                break;
            case 30:
                setSoundOption(false);
                break;
            case 31:
                language = currentForm.selectedItem;
                host.setLanguage(language);
                saveSettings();
                break;
        }
        switch (screenId) {
            case 15:
                selectedSlot = currentForm.selectedItem;
                break;
            case 24:
                // Each bonus on screen 24 can be taken once: its count stops at 1, and each take
                // also raises totalHits.
                switch (currentForm.selectedItem) {
                    case 0:
                        if (GameScreen.countA < 1) {
                            GameScreen.countA++;
                            totalHits++;
                        }
                        break;
                    case 1:
                        if (GameScreen.countB < 1) {
                            GameScreen.countB++;
                            totalHits++;
                        }
                        break;
                    case 2:
                        if (GameScreen.countC < 1) {
                            GameScreen.countC++;
                            totalHits++;
                        }
                        break;
                }
                break;
            case 65536:
                lastChoice = currentForm.selectedItem;
                break;
        }
    }

    /**
     * Text for a form item. It substitutes the help label, the trial button label, a player-name
     * or fixed-value format, and returns null when the text is empty.
     */
    public final String getLabel(int screenId, int itemId, int paramId) {
        if (screenId == 2) {
            if (paramId == 0 && showHelp) {
                itemId = 54;
            }
        } else if (screenId == 0) {
            if (paramId == 0) {
                return menuState.getButtonLabel();
            }
        } else if (itemId != 92 || (screenId != 3 || paramId != 3) && (screenId != 9 || paramId != 3)) {
            if (itemId == 93) {
                if (hasLinks) {
                    return AppUtil.format(AppUtil.getText(itemId), new String[] { AppUtil.getPlayerName() });
                }
            } else if (screenId == 21 && itemId == 65608) {
                return AppUtil.format(AppUtil.getText(itemId), new String[] { "65" });
            }
        }
        String label = AppUtil.getText(itemId);
        // Empty texts come back as null, not as an empty string.
        if (label != null && label.length() == 0) {
            return null;
        }
        return label;
    }

    /**
     * Phase 1 sets fonts on forms 6 and 7, where titleFont may be null. Phase 2 copies the current
     * audio mode into the choice item that onItemChanged reads back for forms 3 and 9.
     */
    public final void initForm(int formId, Form form, int phase) {
        if (phase == 1) {
            switch (formId) {
                case 6:
                case 7:
                    form.setFonts(null, titleFont, titleFont);
                    break;
                default:
                    break;
            }
        } else if (phase == 2) {
            int v0 = AppUtil.getAudioMode();
            switch (formId) {
                case 3:
                    form.choiceValues[1] = v0;
                    break;
                case 9:
                    form.choiceValues[2] = v0;
                    break;
            }
        }
    }

    public static boolean isScreenEnabled(int screenId) {
        // Screen 8 is disabled when only one entry exists.
        if (screenId == 8 && AppUtil.getEntries().length == 1) {
            return false;
        }
        return true;
    }

    public static boolean isOverlayType(int a, int b) {
        // True when either argument is 1 or 7.
        if (a != 1 && b != 1) {
            if (a != 7 && b != 7) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Fixed step count for each loading channel. Any channel not listed here gets 0.
     */
    public static int getResourceStepCount(int ch) {
        int idx = 0;
        switch (ch) {
            case 0:
                idx = 1;
                break;
            case 2:
                idx = 14;
                break;
            case 3:
                idx = 6;
                break;
            case 4:
                idx = 20;
                break;
            case 8:
                idx = 0;
                break;
            case 9:
                idx = 0;
                break;
            case 11:
                idx = 0;
                break;
        }
        return idx;
    }

    /**
     * Loads resources by event kind and state. Several kinds also use state 0 to save game data.
     */
    public final void loadResource(int eventKind, int stateId) {
        switch (eventKind) {
            case 0:
                // The bold highlight font is built once per run. If it cannot be built, normalFont
                // is used instead.
                if (!fontsLoaded && stateId == 0) {
                    highlightFont = normalFont;
                    Font sf = Font.getFont(32, 1, 8);
                    try {
                        highlightFont = new Font2(sf, 0, 16711680);
                    } catch (IOException roi2) {
                    }
                    fontsLoaded = true;
                }
                if (stateId == 0) {
                    saveGameData();
                    return;
                }
                break;
            case 2:
                if (stateId < 0) {
                    return;
                }
                game.handleCommand(stateId);
                return;
            case 3:
                if (stateId == 1 && canContinue) {
                    menuState.buildMenus();
                    return;
                }
                break;
            case 4:
                // State 0 loads the splash sprite, state 1 wraps text 104 to the screen width
                // minus 6, and state 7 creates the four overlay sprites that update advances.
                if (stateId == 0) {
                    mainPanel = new AnimSprite(Resources.loadSegments(new int[] { 196612 }), false);
                    return;
                }
                if (stateId == 1) {
                    pageLines = Form.wrapText(AppUtil.getText(104), textRenderer, AppUtil.getScreenWidth() - 6);
                    return;
                }
                if (stateId == 7) {
                    overlays = new AnimSprite[4];
                    overlays[0] = new AnimSprite(Resources.loadSegments(new int[] { -1 }), true);
                    overlays[1] = new AnimSprite(Resources.loadSegments(new int[] { -1 }), true);
                    overlays[2] = new AnimSprite(Resources.loadSegments(new int[] { -1 }), true);
                    overlays[3] = new AnimSprite(Resources.loadSegments(new int[] { -1 }), true);
                    return;
                }
                break;
            case 8:
                if (stateId < 0) {
                    return;
                }
                if (stateId == 0) {
                    saveGameData();
                    return;
                }
                break;
            case 9:
                return;
            case 11:
                if (stateId == 0) {
                    saveGameData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Event 2 disposes the match. Event 4 frees the splash sprite and wrapped text loaded by
     * loadResource(4, ...), so the next loadResource(4, 0) must run before screen 32 is shown
     * again.
     */
    public final void onDispose(int eventId) {
        switch (eventId) {
            case 0:
                return;
            case 2:
                game.dispose();
                break;
            case 4:
                mainPanel.releaseFrames();
                mainPanel = null;
                pageLines = null;
                return;
            default:
                break;
        }
    }

    /**
     * Loading steps per screen. The link menu and some other screens take 100, and the others take
     * none.
     */
    public static int getSetupStepCount(int screenId) {
        int steps = 0;
        switch (screenId) {
            case 34:
            case 35:
            case 36:
            case 39:
            case 41:
            case 46:
                steps = 100;
                break;
            case 40:
            case 48:
                // The game screens take one step when Battlefield has a new level to load, else
                // none. The screens above take 100, the rest none.
                steps = Battlefield.checkComplete();
                break;
        }
        return steps;
    }

    /**
     * Enabling restores the background and forces the next updateMusic call to apply. Disabling
     * restarts the app.
     */
    public static void setMenuMode(boolean enabled) {
        if (enabled) {
            AppUtil.restoreBackground();
            lastMode = -1;
        } else {
            AppManager.getInstance().restartApp();
        }
    }

    /**
     * Prepares a screen for a command. It builds the trial menu, builds the link menu tabs, saves
     * settings, or loads a match level.
     */
    public final void setupScreen(int screenId, int commandType) {
        switch (screenId) {
            case 39:
                if (commandType == 1) {
                    menuState.handleCommand(4);
                    menuState.buildMenus();
                    return;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 41:
                String[] moreLinks;
                if (commandType == 1) {
                    // The color data is a count byte followed by four ints per column, stored as
                    // colorTable[row][col]. An IOException keeps whatever was read before it.
                    byte[] raw = AppUtil.loadData(196611);
                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte count = dis.readByte();
                        MenuBuilder.colorTable = new int[4][count];
                        for (int col = 0; col < count; col++) {
                            for (int row = 0; row < 4; row++) {
                                MenuBuilder.colorTable[row][col] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException roi2) {
                    }
                    AppUtil.registerGraphic(34, 65723, null, 0);
                    String moreRaw = AppUtil.getOptional(5);
                    if (moreRaw != null) {
                        // links are separated by "!.!"
                        int cnt = 0;
                        int sep;
                        for (int i = 0; i < moreRaw.length(); i = sep + "!.!".length()) {
                            cnt++;
                            sep = moreRaw.indexOf("!.!", i);
                            if (sep == -1) {
                                break;
                            }
                        }
                        String[] urls = new String[cnt];
                        int from = 0;
                        String lang = AppUtil.getText(65724);
                        for (int u = 0; u < cnt; u++) {
                            int endleb = moreRaw.indexOf("!.!", from);
                            if (endleb == -1) {
                                endleb = moreRaw.length();
                            }
                            // "none" becomes null, "nolink" is kept, and an empty segment becomes
                            // "nolink". Any other segment gets its missing query parameters
                            // appended, each checked separately.
                            if (from < endleb) {
                                String raw1 = moreRaw.substring(from, endleb);
                                if ("none".equals(raw1)) {
                                    urls[u] = null;
                                } else if ("nolink".equals(raw1)) {
                                    urls[u] = "nolink";
                                } else {
                                    if (raw1.indexOf("aid=") == -1) {
                                        raw1 = new StringBuffer().append(raw1).append("&aid=4").toString();
                                    }
                                    if (raw1.indexOf("clk=") == -1) {
                                        raw1 = new StringBuffer().append(raw1).append("&clk=0").toString();
                                    }
                                    if (raw1.indexOf("car=") == -1) {
                                        raw1 = new StringBuffer().append(raw1).append("&car=").append(AppUtil.getOptional(2)).toString();
                                    }
                                    if (raw1.indexOf("lng") == -1) {
                                        raw1 = new StringBuffer().append(raw1).append("&lng=").append(lang).toString();
                                    }
                                    urls[u] = raw1;
                                }
                            } else {
                                urls[u] = "nolink";
                            }
                            from = endleb + "!.!".length();
                        }
                        moreLinks = urls;
                    } else {
                        moreLinks = new String[] { "none" };
                    }
                    MenuBuilder.buildTabs(MenuBuilder.colorTable[1], MenuBuilder.colorTable[3], MenuBuilder.colorTable[0], MenuBuilder.colorTable[2], moreLinks, 34, 5);
                    return;
                }
                if (commandType == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 40:
            case 46:
            case 48:
                // The match level loads for the command, and command 0 also saves progress.
                GameScreen.game.loadLevel(commandType);
                if (commandType == 0) {
                    saveGameData();
                }
                break;
        }
    }

    public final void onAppEvent(int eventId) {
        switch (eventId) {
            case 27:
            case 65546:
                gameOver = true;
                break;
            case 65538:
                textPageSeen = true;
                return;
        }
    }

    /**
     * Turning sound on restores mode 3 only when sound was off, so an existing nonzero mode is
     * kept. Turning it off sets 0.
     */
    private static void setSoundOption(boolean on) {
        int mode = AppUtil.getAudioMode();
        if (on) {
            if (mode == 0) {
                mode = 3;
            }
        } else {
            mode = 0;
        }
        AppUtil.setAudioMode(mode);
    }

    /**
     * Chooses the screen-flag mode for a screen: one shared value for menu and result screens,
     * GameScreen's value for matches, and -1 otherwise, which restores the background. Flags are
     * set only when the mode changes, which avoids restarting the same mode.
     */
    private void updateMusic(int screenId) {
        if (linkOpened && (screenId == 36 || lastScreen == 36)) {
            return;
        }
        int mode = -1;
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 30:
            case 31:
            case 33:
            case 49:
            case 65536:
            case 65537:
            case 65538:
            case 65539:
            case 65540:
            case 65541:
            case 65542:
            case 65543:
            case 65544:
            case 65545:
            case 65546:
                mode = 131072;
                break;
            case 21:
            case 40:
            case 48:
                mode = GameScreen.getScreenFlag();
                break;
        }
        if (mode == -1) {
            AppUtil.restoreBackground();
        } else if (mode != lastMode) {
            AppUtil.setScreenFlags(mode, -1);
        }
        lastMode = mode;
    }

    private void saveSettings() {
        byte[] buf = new byte[4];
        // Stored as signed bytes, so a language of -1 reads back as -1.
        buf[0] = (byte) language;
        buf[1] = (byte) AppUtil.getAudioMode();
        buf[3] = (byte) (moreGamesVisited ? 1 : 0);
        AppUtil.writeRecord("settings", buf, 1);
    }

    /**
     * Clears progress and counters and passes null as the "gamedata" payload. The competitor
     * arrays are left as they are until action 19 or readState replaces them.
     */
    private void resetGameData() {
        textPageSeen = false;
        gameOver = false;
        hasPlayed = false;
        score = 0;
        flags = new boolean[1];
        GameScreen.countC = 0;
        GameScreen.countA = 0;
        GameScreen.countB = 0;
        totalHits = 0;
        stage = 0;
        levelIndex = 0;
        stepIndex = 0;
        selectedSlot = 0;
        selectedOption = 0;
        selectedIndex = 0;
        AppUtil.writeRecord("gamedata", null, 1);
    }

    /**
     * Writes the same field order that the constructor reads, followed by writeState. Nothing is
     * written in trial mode 4 or after the cheat, and an IOException drops the save.
     */
    private void saveGameData() {
        if (AppUtil.getTrial().getMode() == 4) {
            return;
        }
        if (cheatDone) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(textPageSeen);
            dos.writeBoolean(gameOver);
            dos.writeBoolean(hasPlayed);
            dos.writeInt(score);
            dos.writeBoolean(flags[0]);
            dos.writeInt(GameScreen.countC);
            dos.writeInt(GameScreen.countA);
            dos.writeInt(GameScreen.countB);
            dos.writeInt(totalHits);
            writeState(dos);
            dos.close();
            byte[] data = baos.toByteArray();
            AppUtil.writeRecord("gamedata", data, 0);
        } catch (IOException roi) {
        }
    }

    public final void setIgnoreNextKey() {
        ignoreNextKey = true;
    }

    /**
     * Layout types 4 and 5 are popups: they are measured and centred, and drawn over a plain fill.
     */
    private static boolean isPopupLayout(Form form) {
        if (form.layoutType != 4 && form.layoutType != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides per screen and item whether addLabelItem, addChoiceList and addRangeItem add an
     * item. Anything not listed is visible.
     */
    private boolean isItemVisible(int screenId, int itemId) {
        switch (screenId) {
            case 0:
                if (itemId == 9) {
                    return false;
                }
                if (itemId == 1) {
                    // Items 1 and 8 both need the ad link, and moreGamesVisited picks which of the
                    // two is shown.
                    return hasAdLink && !moreGamesVisited;
                }
                if (itemId == 8) {
                    return hasAdLink && moreGamesVisited;
                }
                if (itemId == 5) {
                    return false;
                }
                if (itemId == 0) {
                    return menuState.getButtonLabel() != null;
                }
                if (itemId == 13) {
                    return false;
                }
                if (itemId == 6) {
                    return false;
                }
                if (itemId == 11) {
                    return hasLinks;
                }
                if (itemId == 4) {
                    return false;
                }
                if (itemId == 2) {
                    return true;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 1:
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 3:
                if (itemId == 0) {
                    return false;
                }
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 4) {
                    if (AppUtil.getEntries().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 9:
                if (itemId == 1) {
                    return false;
                }
                if (itemId == 2) {
                    return true;
                }
                if (itemId == 4) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 20:
                if (itemId == 0) {
                    // Item 0 on screen 20 appears only after the first round.
                    return stepIndex > 0;
                }
                if (itemId == 2) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Screens 7 and 8 ignore itemCount and list one item per entry, using the entry's first field
     * as the label. Screen 7 uses status 31 and screen 8 uses 27.
     */
    public final void configureForm(int screenId, Form form, int layout, int itemCount, int flags) {
        if (screenId != 7 && screenId != 8) {
            form.setGrid(layout, itemCount, flags);
        } else {
            String[][] entries = AppUtil.getEntries();
            form.setGrid(layout, entries.length, flags);
            int status = screenId == 7 ? 31 : 27;
            for (int i = 0; i < entries.length; i++) {
                form.addItem(i, 0, entries[i][0], status);
            }
        }
    }

    public static void addHeaderItem(Form form, String text, Image icon, int align) {
        // When an icon is given, the text is dropped and only the icon is set.
        form.setHeader(icon == null ? text : null, icon, align);
    }

    public final void setSoftKey(Form form, int command, int index) {
        form.anchors[index] = command;
    }

    /**
     * Adds a visible label item. Bonus items already taken on screen 24 are given state 1, and on
     * screen 0 the item to emphasise gets the highlight font and a widths table.
     */
    public final void addLabelItem(int screenId, Form form, int itemId, int textId, String label, Image[] icons, int style) {
        if (isItemVisible(screenId, itemId)) {
            if (screenId == 24) {
                switch (itemId) {
                    case 0:
                        if (GameScreen.countA >= 1) {
                            form.itemStates[itemId] = 1;
                        }
                        break;
                    case 1:
                        if (GameScreen.countB >= 1) {
                            form.itemStates[itemId] = 1;
                        }
                        break;
                    case 2:
                        if (GameScreen.countC >= 1) {
                            form.itemStates[itemId] = 1;
                        }
                        break;
                }
            }
            form.addItem(itemId, textId, label, style);
            if (screenId == 0) {
                boolean special = false;
                if (itemId == 1) {
                    // This runs only after item 1 passed isItemVisible, so the first test is false
                    // here: item 1 is emphasised when showHelp is off, and item 0 when it is on.
                    if (!isItemVisible(0, 1) || !showHelp) {
                        special = true;
                    }
                } else if (itemId == 0 && showHelp) {
                    special = true;
                }
                if (special) {
                    int[] widths = { 300, 300, 300, 300, 1000, 300 };
                    if (form.itemWidths == null) {
                        form.itemWidths = new int[form.itemCount][];
                    }
                    form.itemWidths[itemId] = widths;
                    if (form.itemFonts == null) {
                        form.itemFonts = new Font2[form.itemCount];
                    }
                    form.itemFonts[itemId] = highlightFont;
                }
            }
        }
    }

    /**
     * Adds a visible choice item of type 5. The per-item arrays are allocated on first use, sized
     * by form.itemCount.
     */
    public final void addChoiceList(int screenId, Form form, int itemId, String label, Image[] icons, String[] options, int style) {
        if (isItemVisible(screenId, itemId)) {
            form.addItem(itemId, 5, label, style);
            if (form.choiceValues == null) {
                form.choiceValues = new int[form.itemCount];
                form.choiceSizes = new int[form.itemCount];
            }
            // Choice lists start at option 0. initForm may change this later from the stored
            // audio mode.
            form.choiceValues[itemId] = 0;
            form.choiceSizes[itemId] = options.length;
            if (form.choiceLabels == null) {
                form.choiceLabels = new String[form.itemCount][];
            }
            form.choiceLabels[itemId] = options;
        }
    }

    /**
     * Adds a visible range item of type 4 that starts at start and has count + 1 positions.
     */
    public final void addRangeItem(int screenId, Form form, int itemId, String label, Image[] icons, int start, int count, int style) {
        if (isItemVisible(screenId, itemId)) {
            form.addItem(itemId, 4, label, style);
            if (form.choiceValues == null) {
                form.choiceValues = new int[form.itemCount];
                form.choiceSizes = new int[form.itemCount];
            }
            form.choiceValues[itemId] = start;
            form.choiceSizes[itemId] = count + 1;
        }
    }

    public static void layoutForm(Form form, int layout) {
        form.setStyle(layout);
    }

    /**
     * Normal forms fill the screen above the softkeys. Popup layouts are measured against that
     * area and centred in it.
     */
    public final void layoutCentered(Form form) {
        int w = AppUtil.getScreenWidth();
        int h = AppUtil.getScreenHeight() - AppUtil.softkeyHeight();
        int x = 0;
        int y = 0;
        if (isPopupLayout(form)) {
            int fullW = AppUtil.getScreenWidth();
            int fullH = AppUtil.getScreenHeight() - AppUtil.softkeyHeight();
            w = form.measureWidth(fullW);
            h = form.measureHeight(w, fullH);
            x = fullW - w >> 1;
            y = fullH - h >> 1;
        }
        form.setBounds(x, y, w, h);
    }

    /**
     * The splash screens 32 and 33 and forms 6 and 7 cannot go back.
     */
    public static boolean canGoBack(int screenId) {
        switch (screenId) {
            case 6:
            case 7:
            case 32:
            case 33:
                return false;
            default:
                return true;
        }
    }

    /**
     * The bar is half the screen wide and max(h / 64, 5) high, centred, with a 2-pixel inset for
     * the fill. With barW 120 and progress 50, filled = 116 * 50 / 100 = 58.
     */
    public final void paintProgressBar(Graphics g, int progress) {
        int w = AppUtil.getScreenWidth();
        int h = AppUtil.getScreenHeight();
        g.setColor(602992895);
        g.fillRect(0, 0, w, h);
        int barW = w >> 1;
        int barH = Math.max(h >> 6, 5);
        int x = w - barW >> 1;
        int y = h - barH >> 1;
        int filled = (barW - 4) * progress / 100;
        g.setColor(0);
        g.drawRect(x, y, barW - 1, barH - 1);
        g.setColor(13395456);
        g.fillRect(x + 2, y + 2, filled, barH - 4);
    }

    /**
     * Covers the screen with a translucent colour by tiling one ARGB buffer. The alpha is step *
     * 255 / total, so step 0 is clear and step == total is opaque; total must not be 0.
     */
    public final void paintFade(int color, int step, int total, Graphics g) {
        int w = AppUtil.getScreenWidth();
        int h = AppUtil.getScreenHeight();
        if (fadeBuffer == null) {
            // The tile is a quarter of the screen plus the remainder. For w 130 that is 32 + 130 %
            // 32 = 34, and the tiles that overrun the edge are clipped.
            fadeTileW = w >> 2;
            fadeTileW = fadeTileW + w % fadeTileW;
            fadeTileH = h >> 2;
            fadeTileH = fadeTileH + h % fadeTileH;
            fadeBuffer = new int[fadeTileW * fadeTileH];
        }
        int alpha = step * 255 / total;
        int tinted = color & 0xFFFFFF;
        tinted = alpha << 24 | tinted;
        int i = fadeBuffer.length;
        while (true) {
            i--;
            if (i < 0) {
                break;
            }
            fadeBuffer[i] = tinted;
        }
        g.setClip(0, 0, w, h);
        for (int y = 0; y < h; y = y + fadeTileH) {
            for (int x = 0; x < w; x = x + fadeTileW) {
                g.drawRGB(fadeBuffer, 0, fadeTileW, x, y, fadeTileW, fadeTileH, true);
            }
        }
    }

    /**
     * Picks this round's pairing from shuffleTables, so stepIndex must be below the number of rows
     * for the stage. pairOrder then refers to the table row itself, not to a copy. cardIds must
     * already be filled.
     */
    private static void loadLevel() {
        pairOrder = shuffleTables[stage][stepIndex];
        selectedIndex = pairOrder[1];
        selectedOption = cardIds[selectedIndex];
    }

    /**
     * Returns the player's position in rankOrder, where competitor 0 is the player. If the player
     * is not found it returns the last position.
     */
    private static int findCurrentIndex() {
        for (int i = 0; i < rankOrder.length; i++) {
            if (rankOrder[i] == 0) {
                return i;
            }
        }
        return rankOrder.length - 1;
    }

    /**
     * Layout: six ints of progress, the array length, then cardIds, hitCounts, scores, rankOrder
     * and pairOrder in that order. readState reads them back the same way.
     */
    private static void writeState(DataOutputStream dos) throws IOException {
        dos.writeInt(stage);
        dos.writeInt(levelIndex);
        dos.writeInt(stepIndex);
        dos.writeInt(selectedSlot);
        dos.writeInt(selectedOption);
        dos.writeInt(selectedIndex);
        int level = cardIds.length;
        dos.writeInt(level);
        for (int i = 0; i < cardIds.length; i++) {
            dos.writeInt(cardIds[i]);
        }
        for (int i2 = 0; i2 < hitCounts.length; i2++) {
            dos.writeInt(hitCounts[i2]);
        }
        for (int i2 = 0; i2 < scores.length; i2++) {
            dos.writeInt(scores[i2]);
        }
        for (int i2 = 0; i2 < rankOrder.length; i2++) {
            dos.writeInt(rankOrder[i2]);
        }
        for (int i2 = 0; i2 < pairOrder.length; i2++) {
            dos.writeInt(pairOrder[i2]);
        }
    }

    /**
     * Every array is allocated at the stored length. The caller catches any failure.
     */
    private static void readState(DataInputStream dis) throws IOException {
        stage = dis.readInt();
        levelIndex = dis.readInt();
        stepIndex = dis.readInt();
        selectedSlot = dis.readInt();
        selectedOption = dis.readInt();
        selectedIndex = dis.readInt();
        int level = dis.readInt();
        cardIds = new int[level];
        for (int i = 0; i < cardIds.length; i++) {
            cardIds[i] = dis.readInt();
        }
        hitCounts = new int[level];
        for (int i2 = 0; i2 < hitCounts.length; i2++) {
            hitCounts[i2] = dis.readInt();
        }
        scores = new int[level];
        for (int i2 = 0; i2 < scores.length; i2++) {
            scores[i2] = dis.readInt();
        }
        rankOrder = new int[level];
        for (int i2 = 0; i2 < rankOrder.length; i2++) {
            rankOrder[i2] = dis.readInt();
        }
        pairOrder = new int[level];
        for (int i2 = 0; i2 < pairOrder.length; i2++) {
            pairOrder[i2] = dis.readInt();
        }
    }

    static {
        (new int[1])[0] = 65549;
        int[] unusedIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        // The arrays start empty, so writeState before the first tournament writes a length of 0.
        cardIds = new int[0];
        hitCounts = new int[0];
        scores = new int[0];
        rankOrder = new int[0];
        pairOrder = new int[0];
    }

    /**
     * Formats milliseconds as seconds with two decimals. 12345 gives 1234, so "12.34", and 1005
     * gives 100, so "1.00" once the single "0" is padded.
     */
    public static String formatSeconds(int ms) {
        int sec = ms / 10 / 100;
        String whole = new StringBuffer().append("").append(sec).toString();
        int frac = ms / 10 % 100;
        String fracStr = new StringBuffer().append("").append(frac).toString();
        if (fracStr.length() == 1) {
            fracStr = new StringBuffer().append("0").append(fracStr).toString();
        }
        return new StringBuffer().append(whole).append(".").append(fracStr).toString();
    }

    /**
     * Halves with integer division, for example 7 gives 350 / 100 = 3.
     */
    public static int scaleHalf(int v) {
        return v * 50 / 100;
    }
}
