import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract base class for all MIDP game midlets.
 * Handles the main game loop, timing, initialization, and lifecycle.
 *
 * Subclasses implement the overrides: paint, tick, onKeyEvent,
 * onStateChanged.
 */
public abstract class AppManager extends MIDlet implements Runnable {
    /**
     * Set by the constructor; static helpers use it.
     */
    private static AppManager instance;
    private static boolean skipNextFrame;
    private boolean unconditionalExit;
    protected boolean destroyed;
    private boolean initialized;
    private boolean paused;
    private boolean started;
    private boolean resumePending;
    private boolean runPosted;
    /** Set by the exit screen: the MIDlet ends after the current frame. */
    public boolean exitRequested;
    private static String lastUrl;

    // Delta time smoothing
    private long lastTimeMillis;
    private int[] frameTimes;
    private int frameIndex;
    private int accumulatedTime;

    protected AppManager() {
        instance = this;
        AppUtil.setMidlet(this);
    }

    public static AppManager getInstance() {
        return instance;
    }

    // --- Abstract callbacks for game-specific behavior ---

    public abstract void paint(Graphics g);

    public abstract void tick(int dt);

    public abstract void onKeyEvent(int key, int type);

    public abstract void onStateChanged(int state);

    // --- Lifecycle ---

    protected void destroyApp(boolean unconditional) {
        AppUtil.stopAll();
        AppUtil.shutdown();
        unconditionalExit = unconditional;
        destroyed = true;
        if (unconditional) {
            onStateChanged(3);
        }
    }

    protected void pauseApp() {
        // The paused flag makes repeated calls suspend only once.
        if (!paused) {
            AppUtil.suspend();
            AppUtil.stopAll();
            onStateChanged(0);
            AppUtil.setPhase(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resetting the clock keeps the paused interval out of the next frame delta.
            lastTimeMillis = System.currentTimeMillis();
            resumePending = true;
            // runPosted, guarded by the lock, keeps at most one run callback queued.
            synchronized (this) {
                if (paused && !runPosted) {
                    runPosted = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            AppUtil.start();
            synchronized (this) {
                if (!runPosted) {
                    runPosted = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    // --- Main game loop ---

    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                initFrameTimes();
                AppUtil.load();
                onStateChanged(2);
                initialized = true;
            }

            if (resumePending) {
                onStateChanged(1);
                AppUtil.setPhase(1);
                paused = false;
                resumePending = false;
                AppUtil.flushScreen();
            }

            if (!paused && !destroyed) {
                // Compute smoothed delta time
                long currentTime = System.currentTimeMillis();
                int rawDelta = (int) (currentTime - lastTimeMillis);
                lastTimeMillis = currentTime;
                // Running sum of the last 8 deltas, each clamped to 500. For example, eight frames
                // of 40 give 320, so dt is 40. A 2000 ms stall adds only 500, which raises dt to
                // about 97.
                accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
                accumulatedTime += Math.min(rawDelta, 500);
                // The raw delta is stored and clamped only when it leaves the sum.
                frameTimes[frameIndex] = rawDelta;
                frameIndex = (frameIndex + 1) & 7;
                int smoothedDt = accumulatedTime >> 3;

                // Advance the play time limit
                if (!skipNextFrame) {
                    TrialManager tm = AppUtil.getTrial();
                    // frameIndex has already advanced, so this slot is the delta just stored. The
                    // trial clock counts raw, unclamped time.
                    int prevFrame = frameIndex - 1;
                    if (prevFrame < 0) {
                        prevFrame = 7;
                    }
                    int lastDelta = frameTimes[prevFrame];
                    if (tm.active && tm.delayMs != 0) {
                        tm.spare += lastDelta;
                        if (tm.spare > tm.delayMs) {
                            tm.state = 1;
                            tm.active = false;
                            instance.onStateChanged(5);
                        }
                    }
                }
                // skipNextFrame leaves exactly one frame out of the trial time.
                skipNextFrame = false;
                AppUtil.beginFrame();

                // Process game logic
                tick(smoothedDt);
                AppUtil.setPhase(2);
                AppUtil.flushScreen();
                if (exitRequested) {
                    destroyApp(false);
                }
            }

            Thread.sleep(1L);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Under the lock, so that a resume that found the run still posted is run, not lost
            synchronized (this) {
                if (!destroyed && (!paused || resumePending)) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    runPosted = false;
                }
            }
        }

        // A conditional destroy ends here, after the loop has stopped reposting.
        if (destroyed && !unconditionalExit) {
            AppUtil.stopAll();
            AppUtil.shutdown();
            onStateChanged(3);
            notifyDestroyed();
        }
    }

    // --- Loading screen ---

    public static LoadingScreen newLoader() {
        return new LoadingScreen();
    }

    protected final void initFrameTimes() {
        // Fills the buffer with 40 ms each so that accumulatedTime equals their clamped sum, 320.
        lastTimeMillis = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        accumulatedTime = 320;
    }

    // --- Static utility methods ---

    public static void setScreen(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * Open a URL via the MIDlet platform request.
     * Returns false if the request threw an exception.
     */
    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            // When platformRequest returns true the MIDlet must exit first. destroyApp(false) lets
            // run finish the shutdown.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            lastUrl = url;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static void skipNextFrame() {
        skipNextFrame = true;
    }

    public static Form createForm() {
        return new Form();
    }

    /** Whether url is the last link opened without an error. */
    public static boolean isLoaded(String url) {
        return url != null && url.equals(lastUrl);
    }

    /** Makes the game canvas the current screen again (after a link or a system screen). */
    public static void ensureReady() {
        if (AppUtil.canvas != null && Display.getDisplay(instance).getCurrent() != AppUtil.canvas) {
            setScreen(AppUtil.canvas);
        }
    }

    /** Restarts the frame timing so the time spent away is not one long frame. */
    public void resume() {
        if (frameTimes != null) {
            initFrameTimes();
        }
        skipNextFrame = true;
    }

    /** Back from a menu mode: the canvas is shown again and the timing restarts. */
    public void restartApp() {
        ensureReady();
        resume();
    }
}
