/*
 * Drives the application: a start-up sequence spread over several tick calls with its own progress
 * bar, then per-tick update of the current Scene, painting, key routing and pause and resume
 * handling. tick and paint share the progress fields: while showingProgress is set, tick runs one
 * start-up step per call and paint shows stepIndex as the first half of the bar; afterwards
 * cursorPos drives the second half. Once started, tick advances a scene's time-sliced loading,
 * applies a pending screen change, or updates the screen handler and dialog and turns their
 * results into navigation. Form layouts are parsed from scene byte data during loading.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCHook extends AppManager {
    /**
     * mainScene is built in start-up step 3; activeScene is the scene that should run, and tick
     * copies it into currentScene, which paint and key handling read.
     */
    private Scene mainScene;
    private Scene currentScene;
    private Scene activeScene;
    /**
     * Set by the call after the last start-up step; until then tick runs only start-up.
     */
    private boolean initialized2;
    private boolean showingProgress;
    /**
     * stepIndex counts finished start-up steps out of stepCount; paint maps them onto 0 to 50
     * percent.
     */
    private int stepCount;
    private int stepIndex;
    /**
     * Second-half progress value from getLoadProgress; paint shows the outer bar while it is not
     * -1, and only getLoadProgress can make it -1.
     */
    private int cursorPos;
    /**
     * Guards loadResources; setLanguage clears it to force a reload.
     */
    private boolean resourcesLoaded;
    private Font2 normalStyle;
    private Font2 whiteStyle;
    private Font2 yellowStyle;

    /**
     * dt is added to GameClock.totalTime and passed unchanged to the screen handler and dialog
     * updates, so everything advances by the same step. Exceptions are printed and swallowed so
     * one failing call does not stop later ones.
     */
    public final void tick(int dt) {
        try {
            if (!this.initialized2) {
                // The first call only shows the progress bar, so with six steps and the finishing
                // call, start-up takes eight calls.
                if (!this.showingProgress) {
                    this.stepCount = 6;
                    this.stepIndex = 0;
                    this.showingProgress = true;
                    return;
                }

                // One initialization step per call while the progress bar is shown
                if (this.stepIndex < this.stepCount) {
                    // Six steps take six calls, and one more call finishes start-up. The order
                    // matters: step 3 hands the styles built in step 1 to ScreenHandler.
                    switch (this.stepIndex) {
                        case 0:
                            Resources.init();
                            break;
                        case 1:
                            try {
                                // Font.getFont(32, ...) requests monospace faces: plain small,
                                // bold small and bold medium. If a Font2 constructor throws
                                // IOException, the step still counts as done.
                                Font normalFont = Font.getFont(32, 0, 8);
                                Font boldFont = Font.getFont(32, 1, 8);
                                Font largeFont = Font.getFont(32, 1, 0);
                                this.normalStyle = new Font2(normalFont, 0, -1);
                                this.whiteStyle = new Font2(boldFont, 16777215, 0);
                                this.yellowStyle = new Font2(largeFont, 16776960, 0);
                                Form.titleFont = this.yellowStyle;
                                Form.textFont = this.normalStyle;
                                Form.highlightFont = this.whiteStyle;
                            } catch (IOException e) {
                            }
                            break;
                        case 2:
                            Segment[] firstSegments = Resources.loadSegments(new int[]{196614, 196616, 196615});
                            Segment[] secondSegments = Resources.loadSegments(new int[]{196617, 196619, 196618});
                            AnimSprite firstIcon = new AnimSprite(firstSegments, true);
                            AnimSprite secondIcon = new AnimSprite(secondSegments, true);
                            Form.primaryIcon = firstIcon;
                            Form.secondaryIcon = secondIcon;
                            Form.primaryIconHeight = 0;

                            // Each icon's height is its tallest segment bound plus 2; the loop
                            // leaves each icon set to its last segment.
                            int frame;
                            for (frame = 0; frame < firstIcon.getFrameTotal(); ++frame) {
                                firstIcon.setFrame(frame, -1, true);
                                Form.primaryIconHeight = Math.max(Form.primaryIconHeight, firstIcon.getBoundsHeight() + 2);
                            }

                            Form.secondaryIconHeight = 0;

                            for (frame = 0; frame < secondIcon.getFrameTotal(); ++frame) {
                                secondIcon.setFrame(frame, -1, true);
                                Form.secondaryIconHeight = Math.max(Form.secondaryIconHeight, secondIcon.getBoundsHeight() + 2);
                            }
                            break;
                        case 3:
                            this.mainScene = new Scene(65536, new ScreenHandler(this, this.yellowStyle, this.normalStyle, this.whiteStyle));
                            break;
                        case 4:
                            this.loadResources();
                            break;
                        case 5:
                            // Loads exactly as many items as were pending when the step began;
                            // items queued during these loads are not drained here.
                            for (int pending = Resources.getPendingCount(); pending > 0; --pending) {
                                Resources.loadNext();
                            }
                            break;
                        default:
                            break;
                    }

                    ++this.stepIndex;
                    return;
                }

                // activeScene is set only here; tick copies it into currentScene on the next call,
                // so painting and keys start one call later.
                this.initialized2 = true;
                this.showingProgress = false;
                this.activeScene = this.mainScene;
                this.initFrameTimes();
                return;
            }

            // totalTime advances only after start-up, including in scene states that skip the
            // screen update.
            GameClock.totalTime += dt;
            if (this.activeScene != this.currentScene) {
                this.currentScene = this.activeScene;
            }

            if (this.currentScene != null) {
                updateScene:
                {
                    Scene scene = this.currentScene;
                    // Any non-idle state calls skipNextFrame; state 3 is time-sliced loading, and
                    // other non-zero states fall through to the normal update below.
                    if (scene.state != 0) {
                        skipNextFrame();
                        if (scene.state == 3) {
                            // Loading steps are consecutive ranges of loadIndex: resourceStepCount
                            // resource loads, then setupStepCount setup steps, then one form per
                            // remaining step. Example: counts 2 and 3 give resources at 0 and 1,
                            // setup at 2 to 4 and formIds[0] at 5. In the resource pass each step
                            // is one Resources.loadNext instead.
                            if (scene.loadIndex < scene.loadCount) {
                                // Spend at most 50 ms per call on loading
                                long start = System.currentTimeMillis();
                                int spent;
                                // The do-while runs at least one step per call, even when a single
                                // step exceeds the 50 ms budget.
                                do {
                                    if (scene.loadingResources) {
                                        Resources.loadNext();
                                    } else {
                                        int step;
                                        if ((step = scene.loadIndex) < scene.resourceStepCount) {
                                            byte screenType = scene.screenTypes[Scene.slot(scene.pendingScreen)];
                                            scene.screenHandler.loadResource(screenType, step);
                                        } else {
                                            int setupStep;
                                            if ((setupStep = step - scene.resourceStepCount) < scene.setupStepCount) {
                                                scene.screenHandler.setupScreen(scene.pendingScreen, setupStep);
                                            } else {
                                                // The form record holds item count, layout, flags, a
                                                // byte for layoutForm, a four-byte title text id,
                                                // five more bytes, then title alignment and the two
                                                // soft keys with their targets, followed by the
                                                // items.
                                                int formIndex = setupStep - scene.setupStepCount;
                                                int formId = scene.formIds[formIndex];
                                                byte[] data = scene.formData;
                                                int pos = scene.formOffsets[Scene.slot(formId)];
                                                byte itemCount = data[pos++];
                                                Vector transitions = new Vector();
                                                Image[][] images = new Image[1][];
                                                AnimSprite[] sprites = new AnimSprite[1];
                                                byte layout = data[pos++];
                                                byte flags = data[pos++];
                                                Form form = new Form();
                                                // initForm runs with phase 1 before configuration
                                                // and with phase 2 after all items are added.
                                                scene.screenHandler.initForm(formId, form, 1);
                                                scene.screenHandler.configureForm(formId, form, layout, itemCount, flags);
                                                ScreenHandler.layoutForm(form, data[pos++]);
                                                int titleId = Scene.readInt(data, pos);
                                                pos += 4;
                                                String title = scene.screenHandler.getLabel(formId, titleId, -1);
                                                int itemPos = pos + 5;
                                                Image titleImage = images[0] == null ? null : images[0][0];
                                                AnimSprite titleSprite = sprites[0];
                                                byte titleAlign = data[itemPos++];
                                                // A header item is added only when a title, sprite
                                                // or image is present.
                                                if (title != null || titleSprite != null || titleImage != null) {
                                                    ScreenHandler.addHeaderItem(form, title, titleImage, titleAlign);
                                                }

                                                byte leftKey = data[itemPos++];
                                                int leftTarget;
                                                // Targets are unsigned bytes and 255 means no
                                                // transition; otherwise key and target are stored as
                                                // a pair, e.g. key 3 with target 7 appends 3 then 7.
                                                if ((leftTarget = data[itemPos++] & 0xff) != 255) {
                                                    transitions.addElement(new Integer(leftKey));
                                                    transitions.addElement(new Integer(leftTarget));
                                                }

                                                scene.screenHandler.setSoftKey(form, leftKey, 0);
                                                byte rightKey = data[itemPos++];
                                                int rightTarget;
                                                if ((rightTarget = data[itemPos++] & 0xff) != 255) {
                                                    transitions.addElement(new Integer(rightKey));
                                                    transitions.addElement(new Integer(rightTarget));
                                                }

                                                scene.screenHandler.setSoftKey(form, rightKey, 1);

                                                // Each item starts with its type byte, and its
                                                // length depends on the type; an unknown type
                                                // consumes only that byte.
                                                for (int item = 0; item < itemCount; item++) {
                                                    byte itemType;
                                                    switch (itemType = data[itemPos++]) {
                                                        case 0: {
                                                            int textId = Scene.readInt(data, itemPos);
                                                            itemPos += 4;
                                                            String text = scene.screenHandler.getLabel(formId, textId, item);
                                                            itemPos += 15;
                                                            Image[] itemImages = images[0];
                                                            short style = Scene.byteToShort(data[itemPos++]);
                                                            scene.screenHandler.addLabelItem(formId, form, item, itemType, text, itemImages, style);
                                                            break;
                                                        }
                                                        case 1: {
                                                            int textId = Scene.readInt(data, itemPos);
                                                            itemPos += 4;
                                                            String text = scene.screenHandler.getLabel(formId, textId, item);
                                                            // Choice layout: text id, 20 skipped bytes, option
                                                            // count, a four-byte text id per option, then 5 more
                                                            // bytes per option before the style; two options
                                                            // take 8 plus 10 bytes after the count.
                                                            int optionPos = itemPos + 20;
                                                            Image[] itemImages = images[0];
                                                            byte optionCount;
                                                            String[] options = new String[optionCount = data[optionPos++]];
                                                            for (int option = 0; option < optionCount; option++) {
                                                                int optionTextId = Scene.readInt(data, optionPos);
                                                                optionPos += 4;
                                                                options[option] = scene.screenHandler.getLabel(formId, optionTextId, item);
                                                            }
                                                            itemPos = optionPos + optionCount * 5;
                                                            short style = Scene.byteToShort(data[itemPos++]);
                                                            scene.screenHandler.addChoiceList(formId, form, item, text, itemImages, options, style);
                                                            break;
                                                        }
                                                        case 2: {
                                                            int textId = Scene.readInt(data, itemPos);
                                                            itemPos += 4;
                                                            String text = scene.screenHandler.getLabel(formId, textId, item);
                                                            itemPos += 20;
                                                            Image[] itemImages = images[0];
                                                            // Both values are read unsigned, giving 0 to 255.
                                                            int firstValue = data[itemPos++] & 0xff;
                                                            int secondValue = data[itemPos++] & 0xff;
                                                            short style = Scene.byteToShort(data[itemPos++]);
                                                            scene.screenHandler.addRangeItem(formId, form, item, text, itemImages, firstValue, secondValue, style);
                                                            break;
                                                        }
                                                        // Skips 26 bytes and adds no item, though item still
                                                        // counts it, so later items keep their indexes for
                                                        // getLabel.
                                                        case 3:
                                                            itemPos += 9;
                                                            itemPos += 15;
                                                            itemPos += 2;
                                                            break;
                                                        case 4: {
                                                            int textId = Scene.readInt(data, itemPos);
                                                            itemPos += 4;
                                                            String text = scene.screenHandler.getLabel(formId, textId, item);
                                                            itemPos += 5;
                                                            Image[] itemImages = images[0];
                                                            // Type 4 is added as a label item of type 1 with
                                                            // style -1.
                                                            scene.screenHandler.addLabelItem(formId, form, item, 1, text, itemImages, -1);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }

                                                scene.screenHandler.initForm(formId, form, 2);
                                                scene.screenHandler.layoutCentered(form);
                                                form.setFocus(0);
                                                // forms and formTransitions are indexed by
                                                // Scene.slot of the form id, the same slot the
                                                // dialog result lookup below uses with
                                                // currentScreen.
                                                scene.forms[Scene.slot(formId)] = form;
                                                if (transitions.size() > 0) {
                                                    short[] pairs = new short[transitions.size()];

                                                    for (int index = 0; index < transitions.size(); ++index) {
                                                        pairs[index] = (short) ((Integer) transitions.elementAt(index)).intValue();
                                                    }

                                                    scene.formTransitions[Scene.slot(formId)] = pairs;
                                                }
                                            }
                                        }
                                    }

                                    ++scene.loadIndex;
                                    spent = (int) (System.currentTimeMillis() - start);
                                } while (scene.loadIndex < scene.loadCount && spent < 50);
                                break updateScene;
                            }

                            int pending;
                            // When the step ranges end, resources queued meanwhile get a second
                            // pass of loadNext calls; loadingResources keeps this pass from
                            // starting again.
                            if (!scene.loadingResources && (pending = Resources.getPendingCount()) > 0) {
                                scene.loadIndex = 0;
                                scene.loadCount = pending;
                                scene.loadingResources = true;
                                break updateScene;
                            }

                            // Keep the finished loading screen up for at least 150 ms
                            long now = System.currentTimeMillis();
                            // delayStarted keeps the start time fixed across calls; it is cleared
                            // when the delay ends, ready for the next loading.
                            if (!scene.delayStarted) {
                                scene.delayStarted = true;
                                scene.delayStartTime = now;
                            }

                            int waited = (int) (now - scene.delayStartTime);
                            boolean done;
                            if (waited < 150) {
                                done = false;
                            } else {
                                scene.delayStarted = false;
                                done = true;
                            }

                            if (done) {
                                scene.finishLoading();
                            }
                            break updateScene;
                        }
                    } else if (scene.pendingScreen != -1) {
                        // An idle scene with a pending screen switches to it and skips the update
                        // for this call.
                        skipNextFrame();
                        scene.changeScreen();
                        break updateScene;
                    }

                    // The screen handler's update result is passed to navigate on every call that
                    // reaches this point.
                    scene.navigate(scene.screenHandler.update(scene.currentScreen, dt));
                    if (scene.dialog != null) {
                        int[] result = scene.dialog.update(dt);
                        // The dialog's selection is saved per screen on every update, whether or
                        // not the dialog returned a result.
                        scene.savedSelections[Scene.slot(scene.currentScreen)] = (byte) scene.dialog.selectedItem;
                        // result[0] 1 navigates straight to result[1]; 0 treats result[1] as a key
                        // looked up in the current form's transition pairs.
                        if (result != null) {
                            if (result[0] == 1) {
                                scene.navigate(result[1]);
                            } else if (result[0] == 0) {
                                boolean handled = false;
                                short[] pairs;
                                if ((pairs = scene.formTransitions[Scene.slot(scene.currentScreen)]) != null) {
                                    int index = 0;
                                    // The scan does not stop at the first match, so every pair
                                    // with that key calls navigate.
                                    while (index < pairs.length) {
                                        short key = pairs[index++];
                                        short target = pairs[index++];
                                        if (key == result[1]) {
                                            scene.navigate(target);
                                            handled = true;
                                        }
                                    }
                                }

                                // An unmatched action whose type is 2 navigates to -3; -1 means no
                                // action.
                                if (!handled) {
                                    int action = result[1];
                                    if (action != -1 && AppUtil.getActionType(action) == 2) {
                                        scene.navigate(-3);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every break out of updateScene reaches here, so the progress value is refreshed
                // on each call that has a scene.
                if (this.cursorPos != -1) {
                    this.cursorPos = this.currentScene.getLoadProgress();
                }
            }
        } catch (Exception e) {
            System.out.println("*** logic Exception ***");
            e.printStackTrace();
        }
    }

    /**
     * Each record is 11 bytes: id, four-byte value, source, four-byte image id, alignment. An
     * image id of -1 registers the entry with a null image.
     */
    private void loadResources() {
        if (!this.resourcesLoaded) {
            byte[] data = AppUtil.loadData(655366);
            int pos = 0;

            while (pos < data.length) {
                byte id = data[pos++];
                int value = Scene.readInt(data, pos);
                pos += 4;
                byte source = data[pos++];
                boolean fromResources = source == 1;
                int imageId = Scene.readInt(data, pos);
                pos += 4;
                byte align = data[pos++];
                Image image = null;
                if (imageId != -1) {
                    // Source 1 loads the image through Resources. Any other source loads it
                    // through AppUtil.
                    if (fromResources) {
                        image = Resources.loadImage(imageId);
                    } else {
                        image = AppUtil.loadImage(imageId);
                    }
                }

                AppUtil.registerGraphic(id, value, image, align);
            }

            this.resourcesLoaded = true;
        }
    }

    /**
     * Order of precedence: start-up bar, outer bar, scene loading bar, then the screen. Example:
     * step 3 of 6 shows 25 percent; a cursorPos of 60 later shows 80 percent.
     */
    public final void paint(Graphics graphics) {
        try {
            if (this.showingProgress) {
                drawProgress(graphics, this.stepIndex * 50 / this.stepCount);
                return;
            }

            if (this.currentScene != null) {
                if (this.cursorPos != -1) {
                    drawProgress(graphics, 50 + (this.cursorPos >> 1));
                    return;
                }

                Scene scene = this.currentScene;
                if (scene.isLoading()) {
                    scene.screenHandler.paintProgressBar(graphics, scene.getLoadProgress());
                    return;
                }

                scene.screenHandler.paintScreen(scene.currentScreen, graphics);
                // With a dialog open, paintScreen runs first and then paintWithOverlay receives
                // the dialog.
                if (scene.dialog != null) {
                    scene.screenHandler.paintWithOverlay(scene.currentScreen, graphics, scene.dialog);
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("*** render Exception ***");
            e.printStackTrace();
        }
    }

    /**
     * Keys are dropped during start-up and outside scene states 0 and 5; the dialog and the screen
     * handler both receive each key, dialog first.
     */
    public final void onKeyEvent(int key, int type) {
        try {
            if (this.showingProgress) {
                return;
            }

            if (this.currentScene != null) {
                Scene scene = this.currentScene;
                if (scene.state == 0 || scene.state == 5) {
                    if (scene.dialog != null) {
                        scene.dialog.handleInput(key, type);
                    }

                    if (scene.screenHandler != null) {
                        scene.screenHandler.handleAction(scene.currentScreen, key, type);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("*** keyEventOccurred Exception ***");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing during start-up or without a scene. State 1 resumes only a scene that is not
     * loading, clearing the dialog key state first; state 5 makes the screen handler ignore its
     * next key.
     */
    public final void onStateChanged(int state) {
        if (!this.showingProgress) {
            if (this.currentScene != null) {
                if (state == 1) {
                    Scene scene = this.currentScene;
                    if (!scene.isLoading()) {
                        if (scene.dialog != null) {
                            scene.dialog.keyState = 0;
                        }

                        scene.screenHandler.onResume();
                    }
                } else {
                    if (state == 5) {
                        this.currentScene.screenHandler.setIgnoreNextKey();
                    }
                }
            }
        }
    }

    /**
     * Switches the texts to the given language and reloads the current screen with them. If no
     * screen change is pending, the current screen becomes the target, so changeScreen always has
     * one.
     */
    public final void setLanguage(int language) {
        if (this.initialized2) {
            Scene scene = this.mainScene;
            scene.reloadRequested = true;
            if (scene.pendingScreen == -1) {
                scene.pendingScreen = scene.currentScreen;
            }

            // A scene that is not idle is forced to state 1 and switched at once; an idle scene
            // picks up pendingScreen on the next tick.
            if (scene.state != 0) {
                scene.state = 1;
                scene.changeScreen();
            }
        }

        // The setting and the graphics reload run even before start-up finishes.
        AppUtil.applySetting(language);
        this.resourcesLoaded = false;
        this.loadResources();
    }

    /**
     * The bar is half the screen wide and 8/208 of its height, at least 5 pixels, centred, with a
     * 2-pixel inset fill. Example: a 176 by 208 screen gives an 88 by 8 bar, and 50 percent fills
     * 42 pixels.
     */
    private static void drawProgress(Graphics g, int pct) {
        g.setColor(16777215);
        g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        int width = AppUtil.getScreenWidth() * 88 / 176;
        int height = (AppUtil.getScreenHeight() << 3) / 208;
        height = (height < 5 ? 5 : height);
        int x = (AppUtil.getScreenWidth() - width) >> 1;
        int y = (AppUtil.getScreenHeight() - height) >> 1;
        int fillWidth = (width - 4) * pct / 100;
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        g.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }
}
