import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The screen flow read from one resource: screens (type, form, next and back targets, a soft key
 * for form-less screens), the form records DCHook builds, and the target nodes. A target is -1
 * (stay), -2 (the screen's next), -3 (back) or the key of a node: a screen change, an action
 * (onItemChanged with the key), a condition (checkCondition, then one of two targets) or an app
 * event (onAppEvent). Screen ids from 65536 up share the arrays through slot().
 */
public final class Scene {
    /**
     * Node kinds as stored in the resource.
     */
    private static final int SCREEN = 0, ACTION = 1, CONDITION = 2, EVENT = 3;
    public ScreenHandler screenHandler;
    /** 0 running, 1 leaving (DCHook.setLanguage), 3 loading. */
    public int state;
    /**
     * -1 means no screen is waiting.
     */
    public int pendingScreen = -1;
    public int currentScreen = -1;
    public Form dialog;
    public Form[] forms = new Form[96];
    public int[] formIds = new int[0];
    public int[] formOffsets = new int[96];
    public byte[] formData;
    public short[][] formTransitions = new short[96][];
    public byte[] screenTypes = new byte[96];
    public byte[] savedSelections = new byte[96];
    public int loadIndex;
    public int loadCount;
    public boolean loadingResources;
    public int resourceStepCount;
    public int setupStepCount;
    public boolean delayStarted;
    public long delayStartTime;
    public boolean reloadRequested;
    private int[] nextTargets = new int[96];
    private int[] backTargets = new int[96];
    private int[] screenKeys = new int[96];
    private boolean[] hasForm = new boolean[96];
    private int[] nodeKeys;
    private byte[] nodeKinds;
    private int[][] nodeArgs;
    private int loadedType = -1;
    private int returnScreen;

    public Scene(int resId, ScreenHandler handler) throws IOException {
        screenHandler = handler;
        // Read big-endian through DataInputStream, in this order: start target, screens, form
        // data, form offsets, nodes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppUtil.loadData(resId)));
        int start = in.readInt();
        for (int i = in.readShort(); --i >= 0; ) {
            // Per screen: id, type byte, form flag, next target, back target, soft key.
            int s = slot(in.readInt());
            screenTypes[s] = in.readByte();
            hasForm[s] = in.readBoolean();
            nextTargets[s] = in.readInt();
            backTargets[s] = in.readInt();
            screenKeys[s] = in.readInt();
        }
        // All forms share one byte array; formOffsets gives each form's start in it.
        formData = new byte[in.readInt()];
        in.readFully(formData);
        for (int i = in.readShort(); --i >= 0; ) {
            int s = slot(in.readInt());
            formOffsets[s] = in.readInt();
        }
        int n = in.readShort();
        nodeKeys = new int[n];
        nodeKinds = new byte[n];
        // Every node carries three int args, read even when its kind uses fewer.
        nodeArgs = new int[n][3];
        for (int i = 0; i < n; i++) {
            nodeKeys[i] = in.readInt();
            nodeKinds[i] = in.readByte();
            for (int j = 0; j < 3; j++) {
                nodeArgs[i][j] = in.readInt();
            }
        }
        in.close();
        // currentScreen is still -1 here, so start must name a node: -2 or -3 would index slot -1.
        navigate(start);
    }

    /** Array index of a screen or form id: ids below 64 as they are, 65536 and up from 64. */
    public static int slot(int id) {
        // The low five bits pick the shared slot: 65537 and 65569 both land on 65, in arrays 96
        // long.
        return id < 65536 ? id : 64 + (id & 31);
    }

    public static int readInt(byte[] data, int pos) {
        // Big-endian; only the first byte keeps its sign, so 0x80 there gives a negative int.
        return (data[pos] << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    /** An item's action byte: 0-252 are node keys, 253, 254 and 255 are -3, -2 and -1. */
    public static short byteToShort(byte b) {
        int v = b & 0xff;
        // 253 gives -3 (back), 255 gives -1 (stay).
        return (short) (v > 252 ? v - 256 : v);
    }

    /**
     * Starts the loading phase for pendingScreen: the resource steps of its type when the loaded
     * type changes (types 1 and 7 are drawn over the loaded one and keep it; a language change
     * reloads it), the screen's setup steps, then its form.
     */
    public final void changeScreen() {
        int s = slot(pendingScreen);
        int type = screenTypes[s];
        resourceStepCount = 0;
        // An unchanged type keeps its resources unless a reload was asked for.
        if (!ScreenHandler.isOverlayType(loadedType, type) && (type != loadedType || reloadRequested)) {
            if (loadedType >= 0) {
                // The old type is disposed before the new one's steps are counted, and not at all
                // on the first load.
                screenHandler.onDispose(loadedType);
            }
            loadedType = type;
            resourceStepCount = ScreenHandler.getResourceStepCount(type);
        }
        if (reloadRequested) {
            ScreenHandler.setMenuMode(true);
        }
        setupStepCount = ScreenHandler.getSetupStepCount(pendingScreen);
        formIds = hasForm[s] ? new int[] { pendingScreen } : new int[0];
        // One count per resource step, per setup step and for the form: 20 + 0 + 1 gives 21.
        loadCount = resourceStepCount + setupStepCount + formIds.length;
        loadIndex = 0;
        loadingResources = false;
        delayStarted = false;
        // Loading lasts until finishLoading sets state back to 0.
        state = 3;
    }

    /** Ends the loading phase: the new screen's form becomes the dialog, with its last selection. */
    public final void finishLoading() {
        int from = currentScreen;
        int to = pendingScreen;
        int s = slot(to);
        if (from != -1 && !ScreenHandler.isOverlayType(screenTypes[slot(from)], screenTypes[slot(from)])) {
            // returnScreen is where a back with no target leads.
            returnScreen = from;
        }
        Form form = hasForm[s] ? forms[s] : null;
        // A saved selection of 0 keeps the form's own default.
        if (form != null && savedSelections[s] > 0) {
            form.navigate(savedSelections[s]);
        }
        currentScreen = to;
        pendingScreen = -1;
        screenHandler.changeState(from, to, form);
        dialog = form;
        if (form != null) {
            form.activate();
        } else {
            // Form-less screens get one soft key, or none when screenKeys holds -1.
            AppUtil.clearSoftKeys();
            if (screenKeys[s] != -1) {
                AppUtil.addSoftKey(screenKeys[s], 1);
            }
        }
        reloadRequested = false;
        state = 0;
    }

    /**
     * Follows a target through action, condition and event nodes until a screen change, a stay or
     * an unknown key. Back is refused on screens ScreenHandler.canGoBack excludes; a screen with no
     * back target returns to the screen it was entered from.
     */
    public final void navigate(int target) {
        // At most 32 hops, so a loop of action or condition nodes cannot hang.
        for (int guard = 0; guard < 32 && target != -1; guard++) {
            // Raw action bytes 253 to 255 mean -3 to -1, as in byteToShort.
            if (target > 252 && target < 256) {
                target -= 256;
            }
            if (target == -2) {
                // The screen's next target is then resolved on the next pass like any other.
                target = nextTargets[slot(currentScreen)];
            } else if (target == -3) {
                if (!ScreenHandler.canGoBack(currentScreen)) {
                    return;
                }
                target = backTargets[slot(currentScreen)];
                if (target == -1) {
                    go(returnScreen);
                    return;
                }
            } else {
                int n = nodeKeys.length;
                // The scan runs from the end, so with duplicate keys the last node wins.
                while (--n >= 0 && nodeKeys[n] != target) {
                }
                if (n < 0) {
                    return;
                }
                int[] a = nodeArgs[n];
                switch (nodeKinds[n]) {
                    case SCREEN:
                        go(a[0]);
                        // Only pendingScreen is set; changeScreen does the work later.
                        return;
                    case ACTION:
                        screenHandler.onItemChanged(currentScreen, target);
                        target = a[0];
                        break;
                    case CONDITION:
                        // checkCondition may change state, so each condition is asked once per
                        // pass.
                        target = screenHandler.checkCondition(a[0]) ? a[1] : a[2];
                        break;
                    case EVENT:
                        screenHandler.onAppEvent(a[0]);
                        target = a[1];
                        break;
                }
            }
        }
    }

    private void go(int screen) {
        // A disabled screen is ignored; pendingScreen keeps what it had.
        if (ScreenHandler.isScreenEnabled(screen)) {
            pendingScreen = screen;
        }
    }

    public final boolean isLoading() {
        // A form alone does not count as loading.
        return state == 3 && resourceStepCount + setupStepCount > 0;
    }

    /** 0-100 while loading, -1 otherwise. */
    public final int getLoadProgress() {
        if (state != 3) {
            return -1;
        }
        // loadIndex 3 of 12 gives 25; a phase with no steps reports 100.
        return loadingResources || loadCount == 0 ? 100 : loadIndex * 100 / loadCount;
    }
}
