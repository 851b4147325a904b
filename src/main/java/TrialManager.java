/*
 * Counts launches against a limit and shows one of three notice Forms, using text entries read
 * through AppUtil. The constructor reads a link, a play time and a launch limit, then increments a
 * count kept in the one-byte record "pc" and moves to state 1 once the count passes the limit. The
 * state field picks which Form tick shows; handleCommand changes it, and tick then swaps in and
 * activates the matching Form on its next call. tick builds the Forms lazily and passes each
 * command to the shown Form. A continue code resets the state and drops the Forms, and the other
 * two codes end the app.
 */
import javax.microedition.lcdui.Image;

public final class TrialManager implements Runnable {

    /**
     * Index into menus: 0 while launches remain, 1 once the limit is passed, and 2 after command
     * 4.
     */
    int state = 0;
    Form menu;
    private String link;
    int spare;
    boolean enabled;
    /** The play-time clock runs while set; AppManager.run clears it when the time is up. */
    boolean active;
    int delayMs;
    boolean finished;
    boolean actionPending;
    private Form[] menus;
    private int launchCount;
    private int maxLaunches;
    private boolean linkEnabled;

    public TrialManager() {
        link = AppUtil.getText(10);
        enabled = link != null;
        active = enabled;
        // A null link also passes this test, but then enabled is false and tick returns before any
        // Form is built.
        linkEnabled = !"nolink".equals(link);
        String durationStr;
        if ((durationStr = AppUtil.getText(11)) != null) {
            // parseInt throws NumberFormatException on text that is not a whole number, and
            // nothing here catches it, so the constructor fails.
            delayMs = Integer.parseInt(durationStr) * 1000;
        }
        String maxStr;
        if ((maxStr = AppUtil.getText(12)) != null) {
            maxLaunches = Integer.parseInt(maxStr);
            if (maxLaunches != 0) {
                byte[] buffer;
                if ((buffer = AppUtil.readRecord("pc")) != null) {
                    // The count is kept as one unsigned byte.
                    launchCount = buffer[0] & 0xff;
                } else {
                    buffer = new byte[1];
                }

                // Counting happens on every construction, so the current launch is included before
                // the limit is compared. It stops once past the limit, so the byte never wraps.
                if (launchCount <= maxLaunches) {
                    launchCount++;
                }
                buffer[0] = (byte) launchCount;
                AppUtil.writeRecord("pc", buffer, 1);
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleCommand(int cmd) {
        if (!enabled) {
            return false;
        }
        // Command 2 recomputes the state from the stored count rather than keeping the current
        // one, so a count past the limit lands on menu 1.
        if (cmd == 2) {
            AppUtil.saveState();
            if (launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (cmd == 4) {
            actionPending = false;
            state = 2;
            return true;
        }
        return false;
    }

    public final int tick(int cmd) {
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int result = 0;
        if (menus == null) {
            buildMenus();
        }
        // A Form that does not match the current state, such as the first one after buildMenus or
        // after a state change from handleCommand, is swapped in and activated, and that tick's
        // command is not passed to it.
        if (menu != null && menu == menus[state]) {
            int[] defs;
            if ((defs = menu.update(cmd)) != null) {
                // Codes 1 and 5 continue, 24 opens the link and ends, and 6 ends; any other code
                // changes nothing.
                if (defs[1] == 1) {
                    actionPending = true;
                    result = 4;
                } else if (defs[1] == 24) {
                    AppManager.openUrl(link);
                    finished = true;
                } else if (defs[1] == 5) {
                    actionPending = true;
                    result = 4;
                } else if (defs[1] == 6) {
                    finished = true;
                }
            }
        } else {
            menu = menus[state];
            menu.activate();
        }
        // After a continue, menus is set to null, so the next tick rebuilds all three Forms with
        // fresh text.
        if (result != 0) {
            state = 0;
            AppUtil.clearRecords();
            menu = null;
            menus = null;
        }
        // Any exception from destroyApp is dropped, and result is still 0 here because the ending
        // codes never set it.
        if (finished) {
            try {
                AppManager.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String menuText = AppUtil.getText(65727);
        String statusText;
        String expiredText;
        String promptText;
        if (maxLaunches <= 0) {
            statusText = AppUtil.getText(65730);
        } else {
            // The remaining count includes the current launch: with a limit of 5 and a count of 3,
            // it shows 5 - 3 + 1 = 3. The "\\n" literal is a backslash followed by n, not a
            // newline character.
            menuText = menuText + "\\n" + AppUtil.format(AppUtil.getText(65728), new String[] { "" + (maxLaunches - launchCount + 1) });
            if (launchCount > maxLaunches) {
                statusText = AppUtil.getText(65729);
            } else {
                statusText = AppUtil.getText(65730);
            }
        }
        if (linkEnabled) {
            AppUtil.registerGraphic(24, 65731, null, 0);
            promptText = statusText + "\\n" + AppUtil.getText(88);
            expiredText = AppUtil.getText(98);
        } else {
            expiredText = AppUtil.getText(65732);
            promptText = statusText + "\\n" + expiredText;
        }
        menus = new Form[3];
        String titleText = AppUtil.getText(65733);

        // Menu 0: shown while launches remain
        menus[0] = AppManager.createForm();
        menus[0].setGrid(1, 2, 0);
        menus[0].setHeader(titleText, (Image) null, 1);
        menus[0].addItem(1, 1, menuText, 0);
        // The values written to anchors are the same codes that tick tests in defs[1].
        menus[0].anchors[0] = 1;
        Form form_0 = menus[0];
        int screenWidth = AppUtil.getScreenWidth();
        int screenHeight = AppUtil.getScreenHeight();
        form_0.setSize(screenWidth, screenHeight, false);

        // Menu 1: shown once the launch limit is exceeded
        menus[1] = AppManager.createForm();
        menus[1].setGrid(1, 2, 0);
        menus[1].setHeader(titleText, (Image) null, 1);
        menus[1].addItem(1, 1, promptText, 0);
        if (linkEnabled) {
            menus[1].anchors[0] = 24;
        }
        menus[1].anchors[1] = 6;
        Form form_1 = menus[1];
        int screenWidth_1 = AppUtil.getScreenWidth();
        int screenHeight_1 = AppUtil.getScreenHeight();
        form_1.setSize(screenWidth_1, screenHeight_1, false);

        // Menu 2: shown after command 4
        menus[2] = AppManager.createForm();
        menus[2].setGrid(1, 2, 0);
        menus[2].setHeader(titleText, (Image) null, 1);
        menus[2].addItem(1, 1, expiredText, 0);
        if (linkEnabled) {
            menus[2].anchors[0] = 24;
        }
        // Past the limit, menu 2 ends the app with code 6; otherwise it continues with code 5.
        if (launchCount > maxLaunches) {
            menus[2].anchors[1] = 6;
        } else {
            menus[2].anchors[1] = 5;
        }
        Form form_2 = menus[2];
        int screenWidth_2 = AppUtil.getScreenWidth();
        int screenHeight_2 = AppUtil.getScreenHeight();
        form_2.setSize(screenWidth_2, screenHeight_2, false);
    }

    public final String getButtonLabel() {
        return !enabled ? null : AppUtil.getText(97);
    }

    public final int getMode() {
        // The value 2 matches what tick returns when disabled, and 4 matches what tick returns on
        // a continue.
        return enabled ? 4 : 2;
    }
}
