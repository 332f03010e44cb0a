/*
 * Runs the game's menu screens as one state machine: it loads UI images in timed steps, then shows
 * intro pictures, a splash, the main, options, info, play and level menus, text pages, a stat
 * allocation screen, results and exit screens. The `state` field picks what paint, update and
 * handleKey do. requestState stores a target in nextState and sets the soft keys at once, and the
 * next update applies it through enterPendingState, which frees the old state's images and builds
 * the new state's menu. queueState instead records pendingState and starts a fade out, and
 * handleKey finishes that switch once the fade is done. Menus are small short arrays built by
 * createMenu and addMenuItem and drawn by drawMenuList or drawOptionsMenu, which publish the panel
 * geometry in static fields that other static helpers read. Yes/no prompts run in state 5 under
 * subMode, and starting play can pass through a modal AdDialog whose listener carries out
 * pendingAction.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout fields and the menu helpers are static, so other callers can draw panels and menus and
 * then read back the geometry the last draw computed.
 */
public final class MenuScreen extends BaseScreen {
    /**
     * Milliseconds spent in the intro states. Entering 6, 7 or 8 zeroes it, but entering 9 does
     * not, so the splash blink carries on from the value state 8 left.
     */
    private int elapsedTicks = 0;
    /**
     * Title line plus three centred body lines drawn by drawMoreGames in state 18.
     */
    public static String[] moreGameTexts = new String[] { "更多游戏","你确定访问游戏","频道，并退出","游戏吗?" };
    /**
     * Three centred lines drawn by drawExitScreen in state 23.
     */
    public static String[] exitTexts = new String[] { "更多精彩游戏","尽在游戏频道","wap.gamechannel.example" };
    /**
     * Current screen id. Value 0 paints a black area and takes no keys; it is also assigned
     * directly, without requestState, while the start-game dialog is up.
     */
    private int state = 0;
    /**
     * The state last entered, read by GameCanvas.hideNotify.
     */
    public static int currentState;
    /**
     * Screen id that enterPendingState passes to canvas.changeScreen when state 2 is entered;
     * every path that requests state 2 first sets it to 2.
     */
    private int returnState = 0;
    /**
     * Target of a fade-driven switch set by queueState; 0 means nothing is queued, so state 0
     * cannot be reached this way.
     */
    private int pendingState = 0;
    /**
     * Array for the menu currently on screen, in the layout described at createMenu; the build
     * methods replace it when their state is entered.
     */
    private short[] menuData;
    /**
     * Countdown in milliseconds until the next loading step; 64 between steps and
     * Integer.MAX_VALUE once loading has finished.
     */
    private int waitTicks;

    // Loading resource tracking
    private int loadProgress;
    /**
     * Target set by requestState and applied at the start of the next update; -1 means no switch
     * is requested.
     */
    public int nextState = -1;
    /**
     * Which yes/no prompt state 5 is showing (1 to 5, set by openSubMenu); confirmSubMode uses it
     * to decide what an answer does.
     */
    private int subMode = 0;

    /**
     * Title text id for the prompt panel drawn by drawMenuIcon; static so drawMenuIconAt can set
     * it for other callers.
     */
    private static int menuIcon;
    /**
     * Set by handleKeyAction once an answer key arrives in state 5; openSubMenu clears it so a
     * prompt starts unanswered.
     */
    private boolean keyPressed = false;
    /**
     * Answer recorded with keyPressed: 1 for confirm, 0 for decline.
     */
    private byte keyAction;
    /**
     * Panel rectangle from the last layout call; drawInfoPanel, setPanelBounds, drawMenuList,
     * drawOptionsMenu and the stat and detail screens all overwrite these.
     */
    public static int panelTop = 0;
    public static int panelLeft = 0;
    public static int panelHeight = 0;
    public static int panelWidth = 0;
    /**
     * Horizontal centre of the panel, panelLeft plus half of panelWidth; wrapped prompt text and
     * centred menus are drawn around it.
     */
    public static int panelCenterX = 0;
    /**
     * Top and height of the area below the panel title; with a title they skip a 16 pixel title
     * row and the line under it.
     */
    public static int contentTop = 0;
    public static int contentHeight = 0;
    /**
     * Menu origin stored by resetMenuDefaults (40, 81) and copied into menuX and menuY when the
     * splash is left.
     */
    private short defaultX;
    private short defaultY;

    /**
     * Start action waiting on the dialog: 1 starts from the first entry, 2 resumes at
     * canvas.levelIndex, 3 plays the level selected in the level menu. Reset to 0 once carried
     * out.
     */
    public static int pendingAction = 0;
    /**
     * Top-left corner used by drawMenuList for left-aligned menus.
     */
    private static int menuX;
    private static int menuY;
    /**
     * Swaps which bottom corner shows the confirm label on the more-games and exit screens.
     */
    public static boolean confirmFocused = false;
    /**
     * Shared picture for states 18 and 23, loaded on first draw and dropped when state 18 is left
     * with back.
     */
    public static Image logoImage;
    /**
     * Canvas fade rate in force before the splash; enterPendingState stores it on entering state 9
     * and restores it when 9 is left.
     */
    public int savedFadeRate;
    /**
     * Row with focus on the stat screen, 0 or 1; up and down wrap between the two.
     */
    private int selectedRow = 0;
    /**
     * Points not yet spent on the stat screen; moving a stat up costs one, moving it down refunds
     * one.
     */
    private int pointsLeft = 0;
    /**
     * Working values of the two stats while state 20 is open; they stay between the saved base
     * values and 75 and are stored only by saveSliderValues.
     */
    private int secondStat = 0;
    private int firstStat = 0;
    /**
     * Animated buttons created by buildSettingsMenu; updateSliders ticks them on every update in
     * state 20, so they must exist before that state runs.
     */
    private ArrowButton leftArrowButton;
    private ArrowButton rightArrowButton;
    private ArrowButton limitButton;
    /**
     * Recomputed on every state 20 update to show whether the focused stat can still move down or
     * up.
     */
    private boolean showLeftArrow = false;
    private boolean showRightArrow = false;
    /**
     * Created on first use by showDialog and reused afterwards.
     */
    public AdDialog dialog;

    public MenuScreen(GameCanvas canvas, int id) {
        super(canvas, id);
    }

    @Override
    public final void init() {
        // Restarting the progress at 0 makes the loading path in update and paint run from the
        // first step until loaded is set.
        loadPercent = 0;
        GameCanvas c = this.canvas;
        // Stores the canvas data before the fade rate is changed and the whole screen fades in.
        c.saveData();
        c.fadeRate = 263172;
        c.setFadeRect(0, 0, c.getWidth(), c.getHeight());
        c.fadeIn();
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onShutdown() {
        this.canvas.stopMusic();
        // Releases the resources this screen loaded under the group and mask given here, after
        // music has stopped.
        this.canvas.unloadResources(2, 67108864); // 0x04000000
    }

    /**
     * First drawing step for most states: after bank.draw(g, 0) it fills the whole canvas, so
     * nothing from the previous frame shows through.
     */
    private void drawBackground(Graphics g) {
        ImageBank bank = this.canvas.uiAtlas;
        bank.draw(g, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    @Override
    public final void paint(Graphics g) {
        try {
            // Until loading finishes only the progress bar is drawn, whatever the state.
            if (!this.loaded) {
                this.renderLoading(g);
                return;
            }

            GameCanvas c = this.canvas;
            ImageBank bank = c.uiAtlas;

            // States with no case here, such as 1 to 4 and 12, draw nothing.
            switch (state) {
                case 0: {
                    g.setColor(0);
                    // State 0 fills a fixed 240 by 320 area rather than the canvas size.
                    g.fillRect(0, 0, 240, 320);
                    break;
                }
                case 5: {
                    this.drawBackground(g);
                    // The sound prompt (subMode 1) is drawn without the tiled frame; every other
                    // prompt gets the frame under it.
                    if (subMode != 1) {
                        drawFrame(g, true, true);
                    }
                    drawMenuIcon(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 6: {
                    bank.draw(g, 0);
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                    // States 6, 7 and 8 each centre one picture (91, 96, 92) on the filled
                    // background.
                    bank.drawAt(g, 91, 0, c.halfWidth(), c.halfHeight());
                    break;
                }
                case 7: {
                    bank.draw(g, 0);
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                    bank.drawAt(g, 96, 0, c.halfWidth(), c.halfHeight());
                    break;
                }
                case 8: {
                    bank.draw(g, 0);
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                    bank.drawAt(g, 92, 0, c.halfWidth(), c.halfHeight());
                    break;
                }
                case 9: {
                    this.drawSplash(g);
                    break;
                }
                case 10: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    // The main menu is drawn at menuX and menuY, which handleStartKey or leaving
                    // state 9 sets from defaultX and defaultY.
                    drawMenuAt(g, menuData, menuX, menuY, false);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 11: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    // Options are drawn left-aligned at the fixed 40, 81 panel, with their on/off
                    // values beside them.
                    drawOptionsMenu(g, menuData, false, false);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 13: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    this.canvas.drawTextPage(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 14: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    this.canvas.drawTextPage(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 15: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    drawMenu(g, menuData);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 16: {
                    this.drawBackground(g);
                    this.drawResultsScreen(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 17: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    drawBackdrop(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 18: {
                    this.drawBackground(g);
                    // Writes a trace line to standard output on every frame of this state.
                    System.out.println("menuRenderMoreGames");
                    this.canvas.drawSoftKeys(g);
                    // Drawn after the soft keys, so the logo picture and this screen's own corner
                    // labels paint over them.
                    drawMoreGames(g);
                    break;
                }
                case 19: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    drawMenu(g, menuData);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 20: {
                    this.drawBackground(g);
                    this.drawSettingsScreen(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 21: {
                    this.drawBackground(g);
                    drawFrame(g, true, true);
                    drawMenu(g, menuData);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 22: {
                    this.drawBackground(g);
                    this.drawDetailScreen(g);
                    this.canvas.drawSoftKeys(g);
                    break;
                }
                case 23: {
                    this.drawBackground(g);
                    this.canvas.drawSoftKeys(g);
                    // As in state 18, the exit screen is drawn after the soft keys and covers
                    // them.
                    this.drawExitScreen(g);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            new StringBuffer("Exception at render menu:").append(e).toString();
            return;
        }
        return;
    }

    private void renderLoading(Graphics g) {
        GameCanvas c = this.canvas;
        ImageBank bank = c.uiAtlas;
        bank.draw(g, 0);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        // The bar reflects loadPercent, which updateLoading advances in steps from 0 to 100.
        c.drawProgressBar(g, this.loadPercent);
    }

    @Override
    public final void handleKey(int keyCode, int action) {
        // Keys are ignored until loading is done.
        if (!this.loaded) return;

        GameCanvas c = this.canvas;
        // Completes a switch queued by queueState: once no fade runs, the fade-out is done and a
        // target is waiting, the state is requested, a fade-in starts and the soft keys are
        // cleared. Example: state 6 passes 3000 ms, queueState(7) fades out, and the first
        // handleKey call after the fade requests 7.
        if (!c.fading && c.isFadeDone() && pendingState != 0) {
            requestState(pendingState);
            c.fadeIn();
            pendingState = 0;
            c.setSoftKeyActions(0, 0);
            return;
        }

        // Keys that arrive during any fade are dropped.
        if (c.fading) return;

        switch (state) {
            case 5: {
                // The prompt records the answer and then acts on it in the same call.
                handleKeyAction(keyCode, action);
                confirmSubMode();
                return;
            }
            case 9: {
                this.handleStartKey(keyCode, action);
                return;
            }
            case 10: {
                this.handleNavKey(keyCode, action);
                return;
            }
            case 11: {
                this.handleNavKey(keyCode, action);
                return;
            }
            // State 21 moves its selection and then also passes the same key to the text page
            // handler below.
            case 21: {
                this.handleNavKey(keyCode, action);
                // falls through
            }
            case 13:
            case 14: {
                this.handleMenuKey(keyCode, action);
                return;
            }
            // The level menu uses a handler that treats both back actions (64 and 4) alike.
            case 15: {
                this.handleActionKey(keyCode, action);
                return;
            }
            case 16: {
                this.handleConfirmKey(keyCode, action);
                return;
            }
            case 17: {
                this.handleResetKey(keyCode, action);
                // break has the same effect as return here, since nothing follows the switch.
                break;
            }
            case 18: {
                this.handleBackKey(keyCode, action);
                return;
            }
            case 19: {
                this.handleNavKey(keyCode, action);
                return;
            }
            case 20: {
                this.handleSliderInput(keyCode, action);
                return;
            }
            case 22: {
                this.handleCancelKey(keyCode, action);
                return;
            }
            case 23: {
                this.handleSelectKey(keyCode, action);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Carries out the answer to the prompt opened by openSubMenu. Each mode leaves through
     * requestState, so the switch itself happens on the next update.
     */
    private void confirmSubMode() {
        GameCanvas c = this.canvas;
        // Nothing happens until handleKeyAction has recorded an answer.
        if (!keyPressed) return;

        switch (subMode) {
            // Sound prompt: confirm turns sound on, decline turns it off, and either way the
            // second intro picture follows, with images 52 and 38 from the intro path released.
            case 1: {
                boolean on;
                if (keyAction == 1) {
                    on = true;
                } else if (keyAction == 0) {
                    on = false;
                } else {
                    requestState(7);
                    c.uiAtlas.unload(52);
                    c.uiAtlas.unload(38);
                    return;
                }
                c.soundManager.setEnabled(on);
                requestState(7);
                c.uiAtlas.unload(52);
                c.uiAtlas.unload(38);
                return;
            }
            // Exit prompt: confirm goes to the exit screen 23, decline returns to the main menu.
            case 2: {
                if (keyAction == 1) {
                    requestState(23);
                    return;
                }
                if (keyAction == 0) {
                    requestState(10);
                    return;
                }
                return;
            }
            // Reset prompt: confirm clears and saves the data; both answers return to the options
            // menu.
            case 3: {
                if (keyAction == 1) {
                    c.resetData();
                    c.saveData();
                    requestState(11);
                    return;
                }
                requestState(11);
                return;
            }
            // Prompt shown when starting over with progress present: confirm wipes progress, sets
            // level index 1 and experience 5, saves, selects entry 1 and leaves through state 2.
            // Decline returns to the play menu.
            case 4: {
                if (keyAction == 1) {
                    c.focus = 1;
                    c.resetData();
                    c.setLevelIndex(1);
                    GameCanvas.experience = 5;
                    c.saveData();
                    c.setSelectedIndex(1);
                    returnState = 2;
                    requestState(2);
                    return;
                }
                if (keyAction == 0) {
                    requestState(19);
                    return;
                }
                return;
            }
            // Stat confirmation: confirm stores the slider values, selects the current level and
            // leaves through state 2; decline returns to the sliders. saveData still runs before
            // the switch, because requestState only records the target.
            case 5: {
                if (keyAction == 1) {
                    saveSliderValues();
                    c.setSelectedIndex(c.levelIndex);
                    returnState = 2;
                    requestState(2);
                    c.saveData();
                    return;
                }
                if (keyAction == 0) {
                    requestState(20);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void update(int deltaMs) {
        try {
            // While loading, update does nothing except the timed load steps.
            if (!this.loaded) {
                updateLoading(deltaMs);
                return;
            }

            // Applies a switch requested since the last update, from a key handler or the dialog
            // listener, before this frame's per-state work.
            if (this.nextState != -1) {
                enterPendingState();
            }

            GameCanvas c = this.canvas;
            // Advances the atlas animations every loaded frame, whatever the state.
            c.uiAtlas.tick(deltaMs);

            switch (state) {
                // Each of states 6, 7 and 8 lasts a little over 3000 ms. Past that, queueState
                // runs on every update until the switch, and its isFadingOut check stops the fade
                // from restarting.
                case 6: {
                    c.introPending = false;
                    elapsedTicks += deltaMs;
                    if (elapsedTicks > 3000) {
                        queueState(7);
                    }
                    break;
                }
                case 7: {
                    elapsedTicks += deltaMs;
                    if (elapsedTicks > 3000) {
                        queueState(8);
                    }
                    break;
                }
                case 8: {
                    elapsedTicks += deltaMs;
                    if (elapsedTicks > 3000) {
                        queueState(9);
                    }
                    break;
                }
                case 9: {
                    elapsedTicks += deltaMs;
                    // Sound 23 is restarted whenever it is not playing, while the splash and main
                    // menu are shown.
                    SoundManager sounds = c.soundManager;
                    if (!sounds.isPlaying(23)) {
                        c.playSound(23, -1);
                    }
                    break;
                }
                case 10: {
                    SoundManager sounds = c.soundManager;
                    if (!sounds.isPlaying(23)) {
                        c.playSound(23, -1);
                    }
                    break;
                }
                case 13:
                case 14: {
                    // Text pages scroll on their own as time passes.
                    c.scrollToItem(deltaMs);
                    break;
                }
                case 16: {
                    SoundManager sounds = c.soundManager;
                    // The results screen keeps sound 13 playing the same way.
                    if (!sounds.isPlaying(13)) {
                        c.playSound(13, -1);
                    }
                    break;
                }
                case 20: {
                    this.updateSliders(deltaMs);
                    break;
                }
                default:
                    break;
            }

            // Options, info and the first text page also keep sound 23 playing.
            if (state == 11 || state == 21 || state == 13) {
                SoundManager sounds = c.soundManager;
                if (!sounds.isPlaying(23)) {
                    c.playSound(23, -1);
                }
            }
        } catch (Exception e) {
            new StringBuffer("-----E1:").append(e).toString();
            return;
        }
        return;
    }

    /**
     * Runs one load step each time the 64 ms countdown runs out. Each step moves loadPercent into
     * the next band, and the band decides the work: one image, one table entry, final setup, or
     * only a counter step.
     */
    private void updateLoading(int deltaMs) {
        GameCanvas c = this.canvas;
        if (waitTicks <= 0 && loadPercent < 100) {
            // Image 52 is retried on every step until load reports success, and only then does the
            // bar leave 0.
            if (loadPercent < 3) {
                if (c.uiAtlas.load(c.loader, 52)) {
                    loadPercent = 3;
                }
            } else if (loadPercent < 15) {
                // Counts from 3 to 15 one step at a time, twelve 64 ms steps in which nothing is
                // loaded.
                loadPercent++;
            } else if (loadPercent < 20) {
                // With c.introPending set, images 38, 62, 40 and 80 are loaded one per step; leaving
                // states 6, 7, 8 and 9 unloads them again. Otherwise one bulk call covers this
                // step and the next three bands only advance the counter.
                c.initMoreGames();
                if (c.introPending) {
                    if (c.uiAtlas.load(c.loader, 38)) {
                        loadPercent = 20;
                    }
                } else {
                    c.uiAtlas.loadBank(c.loader, 135269896);
                    loadPercent = 20;
                }
            } else if (loadPercent < 25) {
                if (c.introPending) {
                    if (c.uiAtlas.load(c.loader, 62)) {
                        loadPercent = 25;
                    }
                } else {
                    loadPercent = 25;
                }
            } else if (loadPercent < 30) {
                if (c.introPending) {
                    if (c.uiAtlas.load(c.loader, 40)) {
                        loadPercent = 30;
                    }
                } else {
                    loadPercent = 30;
                }
            } else if (loadPercent < 40) {
                if (c.introPending) {
                    if (c.uiAtlas.load(c.loader, 80)) {
                        loadPercent = 40;
                    }
                } else {
                    loadPercent = 40;
                }
            } else if (loadPercent < 50) {
                loadPercent = 50;
            } else if (loadPercent < 60) {
                loadPercent = 60;
            } else if (loadPercent < 70) {
                loadPercent = 70;
            } else if (loadPercent < 80) {
                loadPercent = 80;
            } else if (loadPercent < 95) {
                // loadTable holds (image, flags) pairs. Entries without flag bit 2 are counted and
                // skipped within the same step. A flagged entry that loads ends the step, since
                // batchCount reaches 1, and one that is not ready yet is retried on the next step.
                int batchCount = 0;
                while (batchCount < 1 && loadProgress < GameCanvas.loadTableLength) {
                    int offset = loadProgress << 1;
                    int type = GameCanvas.loadTable[offset + 0];
                    int flags = GameCanvas.loadTable[offset + 1];

                    // An entry that is not loaded yet is retried on the next pass
                    boolean continueBatch = false;
                    if ((flags & 2) != 0) {
                        if (c.uiAtlas.load(c.loader, type)) {
                            batchCount++;
                            continueBatch = false;
                        } else {
                            continueBatch = true;
                        }
                    }

                    if (!continueBatch) {
                        loadProgress++;
                    }

                    // Maps table progress onto 80 to 95. Example with 10 entries: after loading
                    // the fourth, loadProgress is 4 and batchCount 1, giving 80 + 5 * 15 / 10 =
                    // 87. Once the last entry is counted the value is at least 95, which selects
                    // the final branch on the next step.
                    loadPercent = 80 + ((batchCount + loadProgress) * 15) / GameCanvas.loadTableLength;
                    if (continueBatch) {
                        break;
                    }
                }
            } else {
                // Final step: the atlas finishes loading, the sounds are loaded, the first state
                // is chosen, and the screen is marked loaded and fades in.
                c.uiAtlas.finishLoad(c.loader);

                // Queue initial state
                this.flushState();
                // resumeState -1 means a fresh start. With c.introPending the splash goes straight to
                // state 7 without a fade, so images 52 and 38 are dropped here because state 6
                // never unloads 38. Without it, the main menu is reached through a fade. Any other
                // resumeState is re-entered through a fade.
                if (startState == -1) {
                    if (c.introPending) {
                        requestState(7);
                        c.uiAtlas.unload(52);
                        c.uiAtlas.unload(38);
                        c.introPending = false;
                    } else {
                        this.queueState(10);
                    }
                } else {
                    this.queueState(startState);
                }
                loadPercent = 100;
                this.loaded = true;
                c.setFadeRect(0, 0, c.getWidth(), c.getHeight());
                c.fadeIn();
            }

            // After the final step the countdown is set so high that no further step runs;
            // otherwise the next step waits 64 ms.
            if (loadPercent >= 100) {
                waitTicks = Integer.MAX_VALUE;
            } else {
                waitTicks = 64;
            }
        } else {
            // Only one step runs per call, even when a long frame drives the countdown far below
            // zero.
            waitTicks -= deltaMs;
        }
    }

    /**
     * Records the target and sets its soft keys at once; the state changes only in the next
     * update. A request for the current state is ignored, and a second request before that update
     * replaces the first.
     */
    private void requestState(int state) {
        if (this.state == state) {
            return;
        }
        this.nextState = state;
        updateSoftKeys();
    }

    private void enterPendingState() {
        // A target equal to the current state leaves everything, nextState included, as it is.
        if (this.state == this.nextState) return;

        GameCanvas c = this.canvas;
        int prevState = this.state;
        this.state = this.nextState;
        currentState = this.state;
        this.nextState = -1;

        // Reset input state
        GameCanvas.resetKeyState();
        c.clearSoftKeys();
        c.scrollOffset = 0;

        // Release resources for previous state
        if (prevState == 9) {
            menuX = defaultX;
            menuY = defaultY;
            c.uiAtlas.unload(80);
            c.fadeRate = savedFadeRate;
        } else if (prevState == 6) {
            c.uiAtlas.unload(38);
        } else if (prevState == 7) {
            c.uiAtlas.unload(62);
        } else if (prevState == 8) {
            c.uiAtlas.unload(40);
        }

        // Initialize new state
        switch (this.state) {
            case 1:
                c.setSoftKeyActions(0, 0);
                break;
            case 2:
                // State 2 hands control to another screen through the canvas, using returnState.
                c.changeScreen(returnState);
                break;
            case 6:
                // Restarts the 3000 ms timer checked in update for each intro picture.
                elapsedTicks = 0;
                break;
            case 7:
                elapsedTicks = 0;
                break;
            case 8:
                elapsedTicks = 0;
                break;
            case 9:
                // The splash runs with its own fade rate, and the main menu is rebuilt with its
                // default origin while music starts.
                savedFadeRate = this.canvas.fadeRate;
                this.canvas.fadeRate = 131586;
                this.resetMenuDefaults();
                c.playSound(23, -1);
                break;
            case 10: {
                if (!c.soundManager.isPlaying(23)) {
                    c.playSound(23, -1);
                }
                c.uiAtlas.startAnim(6, true, true);
                c.setSoftKeyActions(0x40, 0x10);
                // Coming from the splash, the menu built on entering state 9 is kept; from
                // anywhere else it is rebuilt with the selection on the first item.
                if (prevState != 9) {
                    this.buildMainMenu();
                }
                break;
            }
            case 11: {
                this.buildOptionsMenu();
                break;
            }
            case 13: {
                this.canvas.openTextPage(56, 24);
                break;
            }
            case 15: {
                this.buildLevelMenu();
                break;
            }
            case 16: {
                c.playSound(13, -1);
                break;
            }
            case 19: {
                this.buildPlayMenu();
            }
            case 17: {
                // The panel title is set to 82 and text 59 is wrapped to the prompt width for
                // drawBackdrop.
                int contentW = getContentWidth();
                menuIcon = 82;
                this.canvas.wrapItemText(59, contentW);
                break;
            }
            case 20: {
                this.buildSettingsMenu();
                break;
            }
            case 21: {
                this.buildInfoMenu();
                break;
            }
            default:
                break;
        }

        // Starts sound 23 at once on entering options, info or the first text page, so it plays
        // before the first update of the new state.
        if (this.state == 11 || this.state == 21 || this.state == 13) {
            SoundManager sounds = c.soundManager;
            if (!sounds.isPlaying(23)) {
                c.playSound(23, -1);
            }
        }
    }

    /**
     * Chooses the soft key actions for the target in nextState, since requestState calls this
     * before the switch. For states 9 and 10 the pair 0x40 and 0x10 equals the action codes 64 and
     * 16 that handleNavKey treats as back and select.
     */
    private void updateSoftKeys() {
        GameCanvas c = this.canvas;
        int rightKey;
        int leftKey;

        switch (this.nextState) {
            case 5: {
                rightKey = 0x100;
                leftKey = 0x80;
                break;
            }
            case 9: {
                rightKey = 0x40;
                leftKey = 0x10;
                break;
            }
            case 10: {
                rightKey = 0x40;
                leftKey = 0x10;
                break;
            }
            case 11: {
                rightKey = 0x04;
                leftKey = 0x10;
                break;
            }
            case 13: {
                rightKey = 0x04;
                leftKey = 0;
                break;
            }
            case 14: {
                rightKey = 0x04;
                leftKey = 0;
                break;
            }
            case 15: {
                rightKey = 0x04;
                leftKey = 0x10;
                break;
            }
            case 16: {
                rightKey = 0;
                leftKey = 0x10;
                break;
            }
            case 17: {
                rightKey = 0;
                leftKey = 0x10;
                break;
            }
            case 18: {
                rightKey = 0x04;
                leftKey = 0x08;
                break;
            }
            case 19: {
                rightKey = 0x04;
                leftKey = 0x10;
                break;
            }
            case 20: {
                rightKey = 0;
                leftKey = 0x10;
                break;
            }
            case 21: {
                rightKey = 0x04;
                leftKey = 0x10;
                break;
            }
            case 22: {
                rightKey = 0;
                leftKey = 0x10;
                break;
            }
            case 23: {
                rightKey = 0x40;
                leftKey = 0x08;
                break;
            }
            // States with no case here, such as the intro pictures, get no soft key actions.
            default: {
                leftKey = 0;
                rightKey = 0;
                break;
            }
        }

        c.setSoftKeyActions(rightKey, leftKey);
    }

    /**
     * Sets the prompt title and wraps its body text to the content width, then enters state 5 with
     * this mode. An unknown mode returns without changing anything.
     */
    public final void openSubMenu(int mode) {
        GameCanvas c = GameCanvas.getInstance();
        int contentW = getContentWidth();

        switch (mode) {
            case 1: {
                // The sound prompt also clears introPending, so the intro path is not offered
                // again.
                c.introPending = false;
                menuIcon = 40;
                c.wrapItemText(41, contentW);
                break;
            }
            case 2: {
                menuIcon = 43;
                c.wrapItemText(46, contentW);
                break;
            }
            case 3: {
                menuIcon = 35;
                c.wrapItemText(36, contentW);
                break;
            }
            case 4: {
                menuIcon = 38;
                c.wrapItemText(39, contentW);
                break;
            }
            case 5: {
                menuIcon = 181;
                c.wrapItemText(180, contentW);
                break;
            }
            default:
                return;
        }

        // The mode is stored before requestState, so confirmSubMode reads the new mode once an
        // answer arrives.
        subMode = mode;
        requestState(5);
        // A fresh prompt starts unanswered; confirmSubMode waits until handleKeyAction records a
        // key.
        keyPressed = false;
    }

    /**
     * Canvas width less 36 and 24 pixels; on a 240 pixel canvas this gives 180, the width prompt
     * text is wrapped to.
     */
    public static int getContentWidth() {
        GameCanvas c = GameCanvas.getInstance();
        return c.getWidth() - 36 - 24;
    }

    /**
     * Canvas width less 36, used as the prompt box width: 204 on a 240 pixel canvas, which leaves
     * 18 pixels on each side once centred.
     */
    private static int getMenuX() {
        GameCanvas c = GameCanvas.getInstance();
        return c.getWidth() - 36;
    }

    private static void drawMenuIcon(Graphics g) {
        GameCanvas c = GameCanvas.getInstance();
        int cx = getMenuX();
        // Text height for the box is 5 plus 15 per wrapped line; example: 3 lines give 50, and
        // drawCenteredPanel adds 18 for a box of 68.
        int cy = 5 + (15 * c.lineCount);
        drawCenteredPanel(g, menuIcon, cy, cx, true);
        // The wrapped text is centred vertically in the content area below the panel title.
        int textY = contentTop + (contentHeight >> 1);
        c.selectFont(0);
        c.drawWrappedText(g, panelCenterX, textY, 3);
    }

    /**
     * Lets other callers draw the prompt panel with a given title; the id stays in the static
     * field for later calls.
     */
    public static void drawMenuIconAt(Graphics g, int icon) {
        menuIcon = icon;
        drawMenuIcon(g);
    }

    private void handleKeyAction(int keyCode, int action) {
        // Action 0x80 or a key in the 0x1020 group confirms, and action 0x100 or 4 declines. These
        // are the soft key actions set for state 5 in updateSoftKeys.
        if (action == 0x80 || (keyCode & 0x1020) != 0) {
            keyAction = 1;
            keyPressed = true;
            return;
        }
        if (action == 0x100 || action == 4) {
            keyAction = 0;
            keyPressed = true;
            return;
        }
        if (subMode == 2 && action == 4) {
            keyAction = 0;
            keyPressed = true;
            return;
        }
    }

    /**
     * Back (action 4) from the second text page returns to the info menu and from the first to the
     * main menu; any other key scrolls the text.
     */
    private void handleMenuKey(int keyCode, int action) {
        if (action == 4) {
            if (state == 14) {
                requestState(21);
                return;
            }
            requestState(10);
            return;
        }
        this.canvas.scrollList(keyCode, action);
    }

    // Draw a generic menu frame
    public static void drawFrame(Graphics g, boolean drawTop, boolean drawBottom) {
        // Tiles animation 6 over the middle band between the top strip (frame 8 height) and the
        // bottom strip (frame 7 height), then repeats strip 8 along the top and, with drawBottom,
        // strip 7 along the bottom. The top strip is drawn either way; drawTop only adds the title
        // art.
        GameCanvas c = GameCanvas.getInstance();
        ImageBank bank = c.uiAtlas;
        int w = c.getWidth();
        int h = c.getHeight();
        int tileSz = bank.getFrameHeight(8, 0);
        int edgeSz = bank.getFrameWidth(6, 0);
        int edgeSzV = bank.getFrameHeight(6, 0);
        int tileH = bank.getFrameWidth(7, 0);
        int tileSzV = bank.getFrameHeight(7, 0);

        for (int x = 0; x < w; x += edgeSz) {
            for (int y = tileSz; y < h - tileSzV; y += edgeSzV) {
                bank.drawAnim(g, 6, x, y);
            }
        }

        // Both strips advance by frame 7's width.
        for (int x = 0; x < w; x += tileH) {
            bank.drawAt(g, 8, 0, x, 0);
            if (drawBottom) {
                bank.drawAt(g, 7, 0, x, h - tileSzV);
            }
        }
        if (drawTop) {
            // Italian, Spanish or default title art
            if (GameCanvas.getString(4).equals("it")) {
                bank.drawAt(g, 5, 0, c.halfWidth(), 0);
            } else if (GameCanvas.getString(4).equals("es-es")) {
                bank.drawAt(g, 4, 0, c.halfWidth(), 0);
            } else {
                bank.drawAt(g, 3, 0, c.halfWidth(), 0);
            }
        }
    }

    /**
     * Draws only the top strip and the title art chosen by language, with no middle tiling or
     * bottom strip.
     */
    private static void drawBackdropRow(Graphics g) {
        GameCanvas c = GameCanvas.getInstance();
        ImageBank bank = c.uiAtlas;
        int w = c.getWidth();
        int tileH = bank.getFrameWidth(7, 0);

        for (int x = 0; x < w; x += tileH) {
            bank.drawAt(g, 8, 0, x, 0);
        }
        if (GameCanvas.getString(4).equals("it")) {
            bank.drawAt(g, 5, 0, c.halfWidth(), 0);
        } else if (GameCanvas.getString(4).equals("es-es")) {
            bank.drawAt(g, 4, 0, c.halfWidth(), 0);
        } else {
            bank.drawAt(g, 3, 0, c.halfWidth(), 0);
        }
    }

    /**
     * Takes margins from the top, right, bottom and left edges and publishes the panel rectangle.
     * Example on a 240 by 320 canvas with top 100, bottom 80 and sides 18: panelHeight 140,
     * panelWidth 204, panelCenterX 120, and with a title contentTop 117 and contentHeight 122.
     */
    public static void drawInfoPanel(Graphics g, int title, int top, int right, int bottom, int left, boolean drawBg) {
        GameCanvas c = GameCanvas.getInstance();
        ImageBank bank = c.uiAtlas;

        panelTop = top;
        MenuScreen.panelLeft = left;
        panelHeight = c.getHeight() - top - bottom;
        MenuScreen.panelWidth = c.getWidth() - right - left;
        panelCenterX = (panelWidth >> 1) + MenuScreen.panelLeft;

        // The background band spans the whole canvas width, not only the panel.
        if (drawBg) {
            bank.draw(g, 0);
            g.fillRect(0, panelTop, c.getWidth(), panelHeight);
        }

        // With a title, the title is drawn 16 pixels below the top and lines are drawn across the
        // full width at the top and bottom edges of the panel.
        if (title != 0) {
            c.drawListItem(g, 1, title, panelCenterX, panelTop + 16, 33);
            bank.draw(g, 7);
            g.drawLine(0, panelTop, c.getWidth(), panelTop);
            g.drawLine(0, panelTop + panelHeight - 2 + 1, c.getWidth(), panelTop + panelHeight - 2 + 1);
            contentTop = panelTop + 16 + 1;
            contentHeight = panelHeight - 16 - 2;
        } else {
            contentTop = panelTop;
            contentHeight = panelHeight;
        }
    }

    /**
     * Computes the same geometry as drawInfoPanel without drawing, for callers that only need the
     * layout.
     */
    public static void setPanelBounds(int title, int top, int right, int bottom, int left) {
        GameCanvas c = GameCanvas.getInstance();
        panelTop = top;
        MenuScreen.panelLeft = left;
        panelHeight = c.getHeight() - top - bottom;
        MenuScreen.panelWidth = c.getWidth() - right - left;
        panelCenterX = (panelWidth >> 1) + MenuScreen.panelLeft;

        if (title != 0) {
            contentTop = panelTop + 16 + 1;
            contentHeight = panelHeight - 16 - 2;
        } else {
            contentTop = panelTop;
            contentHeight = panelHeight;
        }
    }

    /**
     * Centres a box of textHeight plus 18 pixels in the space above a 15 pixel bottom strip, with
     * 16 pixels reserved at the top while a notification shows. Example, 320 high with no
     * notification: bottomY 305, textHeight 50 gives boxHeight 68, so top and bottom margins are
     * both (305 - 68) >> 1 = 118 and the panel is 84 high.
     */
    private static void drawCenteredPanel(Graphics g, int title, int textHeight, int boxWidth, boolean drawBg) {
        GameCanvas c = GameCanvas.getInstance();
        int topMargin = c.notifyShown ? 16 : 0;
        int bottomY = c.getHeight() - topMargin - 15;
        int boxHeight = textHeight + 16 + 2;

        // The shift binds more loosely than the subtraction, so this halves bottomY minus
        // boxHeight.
        int boxTop = topMargin + (bottomY - boxHeight >> 1);
        int boxBottom = (bottomY - boxHeight >> 1) - topMargin;
        // Equal side margins, half of the width left over by boxWidth.
        int boxSide = c.getWidth() - boxWidth >> 1;

        drawInfoPanel(g, title, boxTop, boxSide, boxBottom, boxSide, drawBg);
    }

    /**
     * Places the box at a given corner instead of centring it; the right and bottom margins come
     * from the width and from bottomY less the box bottom.
     */
    private static void drawPanelAt(Graphics g, int title, int boxX, int boxY, int textHeight, int boxWidth, boolean drawBg) {
        GameCanvas c = GameCanvas.getInstance();
        int topMargin = c.notifyShown ? 16 : 0;
        int bottomY = c.getHeight() - topMargin - 15;
        int boxHeight = textHeight + 16 + 2;
        int boxTop = boxY;

        drawInfoPanel(g, title, boxTop, c.getWidth() - (boxX + boxWidth), bottomY - boxTop - boxHeight, boxX, drawBg);
    }

    // === 启动画面 (state 9) ===
    private void drawSplash(Graphics g) {
        ImageBank bank = this.canvas.uiAtlas;
        GameCanvas c = this.canvas;

        bank.draw(g, 0);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());

        // The Spanish setting shows picture 94 instead of 93 at the top-left corner.
        if (GameCanvas.getString(4).equals("es-es")) {
            bank.drawAt(g, 94, 0, 0, 0);
        } else {
            bank.drawAt(g, 93, 0, 0, 0);
        }

        // Blinking prompt
        if ((elapsedTicks & 0x3FF) < 512) {
            c.drawListItem(g, 0, 19, c.halfWidth(), c.getHeight() - 18, 3);
        }
    }

    // === State 9: Splash/Start key handler ===
    private void handleStartKey(int keyCode, int action) {
        // Any key or action leaves the splash for the main menu without a fade. The key is cleared
        // first so it does not also select a menu item.
        if (keyCode != 0 || action != 0) {
            this.canvas.clearSoftKeys();
            GameCanvas.clearKeyState(keyCode);
            menuX = defaultX;
            menuY = defaultY;
            requestState(10);
        }
    }

    /**
     * Maps back to a target per state: from the splash or main menu the exit prompt opens; the
     * level menu returns to the play menu; the other menus return to the main menu.
     */
    private void handleBackAction() {
        switch (state) {
            case 9:
            case 10:
                openSubMenu(2);
                break;
            case 11:
                requestState(10);
                break;
            case 15:
                this.canvas.clearSoftKeys();
                requestState(19);
                break;
            case 18:
                requestState(10);
                // Dropping the picture means it is loaded again on the next visit.
                logoImage = null;
                break;
            case 19:
                this.canvas.clearSoftKeys();
                requestState(10);
                break;
            case 21:
                this.canvas.clearSoftKeys();
                requestState(10);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches the id of the selected item by the state it was chosen in.
     */
    private void handleMenuSelect(int itemId) {
        switch (state) {
            case 9:
            case 10:
                this.handleSplashKey(itemId);
                break;
            case 11:
                this.handleToggleKey(itemId);
                break;
            case 15:
                // Any level past the first goes through the dialog with pendingAction 3; the first
                // level starts at once with focus 0.
                if (getSelectedIndex(menuData) > 0) {
                    pendingAction = 3;
                    // Setting state 0 directly blanks the menu and stops key handling while the
                    // dialog is up; currentState is not updated by this path.
                    state = 0;
                    showDialog();
                } else {
                    this.canvas.focus = 0;
                    this.canvas.setSelectedIndex(getSelectedIndex(menuData));
                    returnState = 2;
                    requestState(2);
                }
                break;
            case 19:
                this.handleExitMenuKey(itemId);
                break;
            case 21:
                this.handleSettingsKey(itemId);
                break;
            default:
                break;
        }
    }

    // === State 18: handleBackKey - back/exit confirmation ===
    private void handleBackKey(int keyCode, int action) {
        GameCanvas c = this.canvas;
        // Back and the open-URL keys are tested separately, so one call can run both.
        if (action == 4) {
            c.clearSoftKeys();
            this.handleBackAction();
        }
        if (action == 8 || (keyCode & 0x1020) != 0) {
            // Opens the more-games URL and then stops the canvas loop.
            WolverineApp.openUrl(WolverineApp.moreGamesUrl);
            c.stopRunning();
        }
    }

    // === State 23: handleSelectKey ===
    private void handleSelectKey(int keyCode, int action) {
        GameCanvas c = this.canvas;
        // Action 64 stops the canvas without opening the URL; action 8 or a select key opens it
        // first.
        if (action == 64) {
            c.stopRunning();
        }
        if (action == 8 || (keyCode & 0x1020) != 0) {
            WolverineApp.openUrl(WolverineApp.moreGamesUrl);
            c.stopRunning();
        }
    }

    // === State 10/11/21/19: handleNavKey ===
    private void handleNavKey(int keyCode, int action) {
        GameCanvas c = this.canvas;
        if (action == 64) {
            c.clearSoftKeys();
            this.handleBackAction();
        } else if (action == 4) {
            c.clearSoftKeys();
            this.handleBackAction();
        }

        if (action == 16 || (keyCode & 0x1020) != 0) {
            c.clearSoftKeys();
            GameCanvas.clearKeyState(4128);
            this.handleMenuSelect(getSelectedItem(menuData));
        } else if ((keyCode & 0x2004) != 0) {
            GameCanvas.clearKeyState(8196);
            selectPrevious(menuData);
        } else if ((keyCode & 0x4100) != 0) {
            GameCanvas.clearKeyState(16640);
            selectNext(menuData);
        }
        // Keeps the selected row inside the visible scroll window after any change.
        c.scrollTo(getSelectedIndex(menuData));
    }

    // === State 9/10: main menu selection ===
    private void handleSplashKey(int itemId) {
        // Ids are those added by buildMainMenu: 23 play menu, 24 first text page, 25 options, 26
        // info menu, 27 more games, 14 the exit prompt.
        switch (itemId) {
            case 14:
                this.openSubMenu(2);
                break;
            case 23:
                requestState(19);
                break;
            case 24:
                requestState(13);
                break;
            case 25:
                requestState(11);
                break;
            case 26:
                requestState(21);
                break;
            case 27:
                requestState(18);
                break;
            default:
                break;
        }
    }

    // === State 19 selection ===
    private void handleExitMenuKey(int itemId) {
        switch (itemId) {
            case 21:
                pendingAction = 2;
                this.state = 0;
                this.showDialog();
                break;
            case 22:
                pendingAction = 1;
                this.state = 0;
                this.showDialog();
                break;
            case 78:
                requestState(15);
                break;
            default:
                break;
        }
    }

    // === State 21: handleSettingsKey ===
    private void handleSettingsKey(int itemId) {
        GameCanvas c = this.canvas;
        // Items 28 and 29 open their text pages; state 14 is requested for any id.
        switch (itemId) {
            case 28:
                c.openTextPage(57, 28);
                break;
            case 29:
                c.openTextPage(58, 29);
                break;
            default:
                break;
        }
        requestState(14);
    }

    // === State 11: option toggles ===
    private void handleToggleKey(int itemId) {
        switch (itemId) {
            // Toggles sound, stopping music when it turns off and playing sound 3 when it turns
            // on, then sleeps 500 ms on the calling thread.
            case 30:
                this.canvas.soundManager.setEnabled(!this.canvas.soundManager.enabled);
                if (!this.canvas.soundManager.enabled) {
                    this.canvas.stopMusic();
                } else {
                    this.canvas.playSound(3, 1);
                }
                try {
                    Thread.sleep(500L);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 32:
                // The vibration setting flips; drawOptionsMenu shows the new value on the next
                // frame.
                this.canvas.vibrateEnabled = !this.canvas.vibrateEnabled;
                return;
            case 35:
                openSubMenu(3);
                break;
            default:
                break;
        }
    }

    /**
     * Sound and vibration are toggle rows, and the data-reset row 35 is added as a plain row only
     * when a level has been reached. The array has two spare slots, since menu[0] counts only the
     * items actually added.
     */
    private void buildOptionsMenu() {
        int count = 4;
        if (this.canvas.levelIndex != 0) {
            count++;
        }
        short[] menu = createMenu(count);
        setMenuTitle(menu, 25);
        addToggleItem(menu, 30, true);
        addToggleItem(menu, 32, true);
        if (this.canvas.levelIndex != 0) {
            addToggleItem(menu, 35, false);
        }
        this.menuData = menu;
    }

    private void buildInfoMenu() {
        short[] menu = createMenu(2);
        setMenuTitle(menu, 26);
        addMenuItem(menu, 28);
        addMenuItem(menu, 29);
        this.menuData = menu;
    }

    /**
     * The resume item 21 is offered only when levelIndex is above 0 and below the level count;
     * items 22 and 78 follow in every case.
     */
    private void buildPlayMenu() {
        int count = 1;
        byte mode = this.canvas.levelIndex;
        if (mode > 0 && mode < GameScreen.levelCount()) {
            count++;
        }
        count++;
        short[] menu = createMenu(count);
        setMenuTitle(menu, 77);
        if (mode > 0 && mode < GameScreen.levelCount()) {
            addMenuItem(menu, 21);
        }
        addMenuItem(menu, 22);
        addMenuItem(menu, 78);
        this.menuData = menu;
    }

    /**
     * Item 27 is second when the more-games flag is set, otherwise it comes after item 26 if the
     * canvas reports more games available; the two conditions exclude each other, so it appears at
     * most once.
     */
    private void buildMainMenu() {
        int count = 5;
        if (WolverineApp.moreGamesEnabled || this.canvas.moreGames.isAvailable()) {
            count++;
        }
        short[] menu = createMenu(count);
        setMenuTitle(menu, 20);
        addMenuItem(menu, 23);
        if (WolverineApp.moreGamesEnabled) {
            addMenuItem(menu, 27);
        }
        addMenuItem(menu, 25);
        addMenuItem(menu, 26);
        if (!WolverineApp.moreGamesEnabled && this.canvas.moreGames.isAvailable()) {
            addMenuItem(menu, 27);
        }
        addMenuItem(menu, 24);
        addMenuItem(menu, 14);
        this.menuData = menu;
    }

    /**
     * Stores the default origin 40, 81, the same position drawMenu uses, and rebuilds the main
     * menu with its selection reset.
     */
    private void resetMenuDefaults() {
        defaultX = 40;
        defaultY = 81;
        buildMainMenu();
    }

    // Menu layout: [0] item count, [1] title, [2] toggle flags, [3] selection, [4..] items
    public static short[] createMenu(int itemCount) {
        // Four header slots plus one per item, all zero: no items, no title, no toggles, first row
        // selected.
        return new short[4 + itemCount];
    }

    /**
     * Clears the count, selection and toggle flags as well, so it must be called before items are
     * added.
     */
    public static void setMenuTitle(short[] menu, int title) {
        menu[1] = (short) title;
        menu[0] = 0;
        menu[3] = 0;
        menu[2] = 0;
    }

    /**
     * Appends at the slot given by the count. Adding past the capacity from createMenu throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addMenuItem(short[] menu, int item) {
        short count = menu[0];
        menu[4 + count] = (short) item;
        menu[0]++;
        // Precedence gives 0xffff ^ (1 << count), a mask with only this slot's bit clear, so the
        // item is marked as a plain row.
        menu[2] &= 0xffff ^ 1 << count;
    }

    public static void addToggleItem(short[] menu, int item, boolean toggle) {
        short count = menu[0];
        menu[4 + count] = (short) item;
        if (toggle) {
            // Flags are stored in a short, so only the first 16 slots can carry a toggle bit.
            menu[2] = (short) (menu[2] | 1 << count);
        } else {
            menu[2] = (short) (menu[2] & (0xffff ^ 1 << count));
        }
        menu[0]++;
    }

    private static short getMenuTitle(short[] menu) {
        return menu[1];
    }

    private static short getMenuCount(short[] menu) {
        return menu[0];
    }

    public static short getSelectedIndex(short[] menu) {
        return menu[3];
    }

    public static short getSelectedItem(short[] menu) {
        // Item id at the selected index.
        return menu[4 + menu[3]];
    }

    public static void setSelectedIndex(short[] menu, short index) {
        menu[3] = index;
    }

    /**
     * Searches from the last item back, so with duplicate ids the last one wins; an id not present
     * selects the first item.
     */
    public static void selectItemById(short[] menu, short item) {
        for (int i = getMenuCount(menu) - 1; i >= 0; i--) {
            if (menu[4 + i] == item) {
                setSelectedIndex(menu, (short) i);
                return;
            }
        }
        setSelectedIndex(menu, (short) 0);
    }

    public static void selectNext(short[] menu) {
        // Wraps from the last item to the first: with 5 items, index 4 becomes 0. The menu needs
        // at least one item, since a count of 0 makes the modulo throw ArithmeticException.
        menu[3] = (short) ((menu[3] + 1) % menu[0]);
    }

    public static void selectPrevious(short[] menu) {
        // Adding the count before subtracting keeps the value non-negative: index 0 of 5 becomes
        // (0 + 5 - 1) % 5 = 4.
        menu[3] = (short) ((menu[3] + menu[0] - 1) % menu[0]);
    }

    private static short getMenuItem(short[] menu, int index) {
        return menu[4 + index];
    }

    private static boolean isToggleItem(short[] menu, int index) {
        if ((menu[2] & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    private static void drawHighlight(Graphics g, int x, int y, int w, int progress, boolean toPanelEdge) {
        GameCanvas c = GameCanvas.getInstance();
        ImageBank bank = c.uiAtlas;
        // Progress is capped at 500, which draws the full 20 pixel bar; every caller in this class
        // passes 500.
        int clamped = progress > 500 ? 500 : progress;
        int offsetY = 0;
        int barH = 20;
        if (clamped != 500) {
            // Bar height grows from 0 to 20 (16.16 fixed point) as progress reaches 500
            int scaled = FixedMath.mul(1310720, FixedMath.div(clamped, 500));
            // Example: progress 250 scales to 10 << 16, so the bar is 10 high and offset (20 - 10)
            // >> 1 = 5, centred in the 20 pixel row.
            offsetY = 20 - (scaled >> 16) >> 1;
            barH = scaled >> 16;
        }
        bank.draw(g, 8);
        g.drawRoundRect(x, y + offsetY, w, barH, 3, 3);
        // A line runs from the left edge to the box and another from the box to either the panel's
        // right edge or the canvas edge.
        g.drawLine(0, y + offsetY + (barH >> 1), x, y + offsetY + (barH >> 1));
        if (toPanelEdge) {
            g.drawLine(x + w, y + offsetY + (barH >> 1), panelWidth + panelLeft, y + offsetY + (barH >> 1));
        } else {
            g.drawLine(x + w, y + offsetY + (barH >> 1), c.getWidth(), y + offsetY + (barH >> 1));
        }
    }

    private static void drawMenuAt(Graphics g, short[] menu, int x, int y, boolean drawBg) {
        menuX = x;
        menuY = y;
        drawMenuList(g, menu, 500, false, drawBg);
    }

    /**
     * Draws at the fixed origin 40, 81 and leaves menuX and menuY set to it.
     */
    private static void drawMenu(Graphics g, short[] menu) {
        menuX = 40;
        menuY = 81;
        drawMenuList(g, menu, 500, false, false);
    }

    public static void drawPopupMenu(Graphics g, short[] menu, boolean drawBg) {
        drawMenuList(g, menu, 500, true, drawBg);
    }

    /**
     * Left-aligned menus take their panel from menuX and menuY, keep 78 pixels free at the bottom
     * and 10 at the right, and draw the title 10 pixels left of the items. Centred menus use
     * drawCenteredPanel with half the canvas width. Either way the list is scrolled, and each
     * visible row takes 20 pixels starting 5 below contentTop.
     */
    private static void drawMenuList(Graphics g, short[] menu, int progress, boolean centered, boolean drawBg) {
        GameCanvas c = GameCanvas.getInstance();
        short count = menu[0];
        int boxW = c.getWidth() >> 1;
        int textH = 5 + 20 * count;
        if (centered) {
            drawCenteredPanel(g, menu[1], textH, boxW, drawBg);
        } else {
            panelTop = menuY;
            panelLeft = menuX;
            panelHeight = c.getHeight() - panelTop - 78;
            panelWidth = c.getWidth() - panelLeft - 10;
            if (menu[1] != 0) {
                c.drawListItem(g, 1, menu[1], panelLeft - 10, panelTop + 8, 6);
                contentTop = panelTop + 16 + 1;
            } else {
                contentTop = panelTop;
            }
            contentHeight = c.getHeight() - contentTop - 78;
        }
        c.setupScroll(panelWidth, contentHeight, count);
        c.drawScrollBar(g, panelLeft, contentTop);
        int y = contentTop + 5;
        int textX = centered ? panelCenterX : panelLeft;
        int anchor = centered ? 3 : 6;
        short selected = getSelectedIndex(menu);
        // y advances only for drawn rows, so the first visible row always lands at the top of the
        // content area.
        for (int i = 0; i < count; i++) {
            // Only rows inside the visible scroll window are drawn
            if (c.scrollOffset <= i && i < c.scrollOffset + c.visibleRows) {
                short item = menu[4 + i];
                int style;
                if (selected == i) {
                    int x;
                    int offset;
                    if (centered) {
                        x = textX;
                        offset = (GameCanvas.textWidth(item) >> 1) + 16;
                    } else {
                        x = panelLeft;
                        offset = 16;
                    }
                    // Highlight width comes from the character count times 15 plus 32, not from
                    // the measured text width.
                    drawHighlight(g, x - offset, y, WolverineApp.texts[item].length() * 15 + 32, progress,
                            c.visibleRows < c.scrollTotal);
                    style = 0;
                } else if (item == 27) {
                    // Item 27 uses style 1 when it is not selected; other unselected rows use
                    // style 2.
                    style = 1;
                } else {
                    style = 2;
                }
                c.drawListItem(g, style, item, textX, y + 10, anchor);
                y += 20;
            }
        }
    }

    private static void drawMoreGames(Graphics g) {
        GameCanvas c = GameCanvas.getInstance();
        String ok = "确定";
        String back = "返回";
        // The picture is loaded once and kept; if loading throws IOException the field stays null
        // and loading is tried again on the next frame.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logo/last.png");
            } catch (IOException e) {
            }
        }
        g.drawImage(logoImage, 0, 0, 0);
        g.setColor(16777215);
        g.drawString(moreGameTexts[0], c.getWidth() / 2, 10, 17);
        // A separator line is drawn one font height plus 5 below the title; the three body lines
        // are spaced by that same amount around the vertical centre.
        g.drawLine(10, 10 + GameCanvas.font.getHeight() + 5, c.getWidth() - 10, 10 + GameCanvas.font.getHeight() + 5);
        g.drawString(moreGameTexts[1], c.getWidth() / 2, c.getHeight() / 2 - (GameCanvas.font.getHeight() + 5), 17);
        g.drawString(moreGameTexts[2], c.getWidth() / 2, c.getHeight() / 2, 17);
        g.drawString(moreGameTexts[3], c.getWidth() / 2, c.getHeight() / 2 + (GameCanvas.font.getHeight() + 5), 17);
        String leftLabel;
        // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM in MIDP, so the two labels sit in
        // opposite bottom corners and trade places with confirmFocused.
        if (confirmFocused) {
            g.drawString(ok, c.getWidth() - 5, c.getHeight() - 5, 40);
            leftLabel = back;
        } else {
            g.drawString(back, c.getWidth() - 5, c.getHeight() - 5, 40);
            leftLabel = ok;
        }
        g.drawString(leftLabel, 5, c.getHeight() - 5, 36);
    }

    /**
     * Same layout as drawMoreGames without the title and separator, with a quit label in place of
     * back.
     */
    private static void drawExitScreen(Graphics g) {
        GameCanvas c = GameCanvas.getInstance();
        String ok = "确定";
        String quit = "退出";
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logo/last.png");
            } catch (IOException e) {
            }
        }
        g.drawImage(logoImage, 0, 0, 0);
        g.setColor(16777215);
        g.drawString(exitTexts[0], c.getWidth() / 2, c.getHeight() / 2 - (GameCanvas.font.getHeight() + 5), 17);
        g.drawString(exitTexts[1], c.getWidth() / 2, c.getHeight() / 2, 17);
        g.drawString(exitTexts[2], c.getWidth() / 2, c.getHeight() / 2 + (GameCanvas.font.getHeight() + 5), 17);
        String leftLabel;
        if (confirmFocused) {
            g.drawString(ok, c.getWidth() - 5, c.getHeight() - 5, 40);
            leftLabel = quit;
        } else {
            g.drawString(quit, c.getWidth() - 5, c.getHeight() - 5, 40);
            leftLabel = ok;
        }
        g.drawString(leftLabel, 5, c.getHeight() - 5, 36);
    }

    public static void drawOptionsMenu(Graphics g, short[] menu, boolean drawBg, boolean centered) {
        GameCanvas c = GameCanvas.getInstance();
        short count = getMenuCount(menu);
        int maxTextW = 0;
        for (int i = getMenuCount(menu) - 1; i >= 0; i--) {
            int textW;
            if ((textW = GameCanvas.textWidth(menu[4 + i])) > maxTextW) {
                maxTextW = textW;
            }
        }
        // Box width is the widest item text plus 30, and at least 90.
        int boxW = maxTextW + 30 < 90 ? 90 : maxTextW + 30;
        int boxH = 5 + 20 * count;
        if (centered) {
            int boxX = c.getWidth() - boxW >> 1;
            int boxY = c.getHeight() - boxH >> 1;
            drawPanelAt(g, getMenuTitle(menu), boxX, boxY, boxH, boxW, drawBg);
        } else {
            panelLeft = 40;
            panelTop = 81;
            panelHeight = c.getHeight() - panelTop - 78;
            if (menu[1] != 0) {
                c.drawListItem(g, 1, menu[1], panelLeft - 10, panelTop + 8, 6);
                contentTop = panelTop + 16 + 1;
            } else {
                contentTop = panelTop;
            }
        }
        int textX = centered ? panelCenterX : panelLeft;
        int anchor = centered ? 3 : 6;
        int y = contentTop + 5;
        short selected = getSelectedIndex(menu);
        for (int i = 0; i < count; i++) {
            short item = getMenuItem(menu, i);
            boolean toggle = isToggleItem(menu, i);
            int textW = GameCanvas.textWidth(item);
            int style = selected == i ? 0 : 2;
            if (!toggle) {
                c.drawListItem(g, style, item, textX, y + 10, anchor);
            } else {
                // Toggle items show their label followed by the on/off text
                int valueText;
                switch (item) {
                    case 30:
                        valueText = c.soundManager.enabled ? 33 : 34;
                        break;
                    case 32:
                        valueText = c.vibrateEnabled ? 33 : 34;
                        break;
                    default:
                        valueText = -1;
                        break;
                }
                // Label, an 8 pixel gap, then the value. Example: label 60 and value 20 give textW
                // 88; centred, the label starts 44 left of centre and the highlight spans 60
                // either side.
                textW += 8;
                int valueW = GameCanvas.textWidth(valueText);
                int labelX = centered ? textX - (textW + valueW >> 1) : textX;
                int valueX = labelX + textW;
                textW += valueW;
                c.drawListItem(g, style, item, labelX, y + 10, 6);
                c.drawListItem(g, style, valueText, valueX, y + 10, 6);
            }
            if (selected == i) {
                int offset = centered ? (textW >> 1) + 16 : 16;
                drawHighlight(g, textX - offset, y, textW + 32, 500, false);
            }
            y += 20;
        }
    }

    /**
     * Only records the target and starts a full-screen fade out if none is running; handleKey
     * completes the switch after the fade. A second call before then replaces the target.
     */
    private void queueState(int state) {
        this.pendingState = state;
        if (!this.canvas.isFadingOut()) {
            this.canvas.setFadeRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            this.canvas.fadeOut();
        }
    }

    // === State 15: level menu keys ===
    private void handleActionKey(int keyCode, int action) {
        GameCanvas c = this.canvas;
        if (action == 64 || action == 4) {
            c.clearSoftKeys();
            this.handleBackAction();
        }

        if (action == 16 || (keyCode & 0x1020) != 0) {
            c.clearSoftKeys();
            GameCanvas.clearKeyState(4128);
            this.handleMenuSelect(getSelectedItem(menuData));
        } else if ((keyCode & 0x2004) != 0) {
            GameCanvas.clearKeyState(8196);
            selectPrevious(menuData);
        } else if ((keyCode & 0x4100) != 0) {
            GameCanvas.clearKeyState(16640);
            selectNext(menuData);
        }
        c.scrollTo(getSelectedIndex(menuData));
    }

    // Level selection menu
    private void buildLevelMenu() {
        int a = GameScreen.levelCount();
        byte b = this.canvas.levelIndex <= 0 ? 1 : this.canvas.levelIndex;

        short[] menu = createMenu(a);
        setMenuTitle(menu, 78);

        for (int j = 0; j < b; j++) {
            switch (j) {
                case 0:
                    addMenuItem(menu, 92);
                    break;
                case 1:
                    addMenuItem(menu, 67);
                    break;
                case 2:
                    addMenuItem(menu, 69);
                    break;
                case 3:
                    addMenuItem(menu, 194);
                    break;
                case 4:
                    addMenuItem(menu, 110);
                    break;
                case 5:
                    addMenuItem(menu, 111);
                    break;
                case 6:
                    addMenuItem(menu, 112);
                    break;
                case 7:
                    addMenuItem(menu, 113);
                    break;
                case 8:
                    addMenuItem(menu, 114);
                    break;
                default:
                    break;
            }
        }
        this.menuData = menu;
        // Selection starts on the first level, so handleMenuSelect treats it as the direct-start
        // case.
        setSelectedIndex(menu, (short) 0);
    }

    /**
     * Lays out a heading, the remaining points, then two 45 pixel rows, each with a red
     * "label:value" line above a slider. The focused row gets a 32 pixel highlight band, and its
     * description (185 or 184) is wrapped on every frame and drawn below the rows.
     */
    private void drawSettingsScreen(Graphics g) {
        GameCanvas c = GameCanvas.getInstance();
        ImageBank bank = c.uiAtlas;
        drawFrame(g, true, true);

        panelTop = 85;
        panelLeft = 13;
        panelHeight = c.getHeight() - 8 - 3 - 78;
        MenuScreen.panelWidth = c.getWidth() - 26;

        int screenWidth = c.getWidth();
        int sliderW = MenuScreen.panelWidth;
        int textX = panelLeft - 4;
        // sliderW equals panelWidth, so this is just panelLeft: 13 on any width.
        int sliderX = panelLeft + MenuScreen.panelWidth - sliderW;
        int currentY = panelTop;

        c.drawListItem(g, 1, 0xB6, c.halfWidth(), currentY, 17);
        currentY += 20;
        c.drawListItem(g, 2, 0xB7, textX, currentY, 6);
        int iconX = textX + GameCanvas.textWidth(183) + 10;
        bank.drawAt(g, 0xF0, 0, iconX, currentY);
        c.drawTextAt(g, 0, new StringBuffer("-  ").append(pointsLeft).toString(), iconX + 20, currentY, 6);
        currentY += 15;

        boolean firstSelected = selectedRow == 0;
        if (firstSelected) {
            // Highlight row
            bank.draw(g, 9);
            g.fillRect(0, currentY + 0, screenWidth, 32);
            g.setColor(0xFF0000);
            String label = WolverineApp.texts[177];
            GameCanvas.drawStatusIcon(g, new StringBuffer(String.valueOf(label)).append(":")
                    .append(String.valueOf(firstStat)).toString(), textX, currentY + 3);
            c.wrapItemText(185, MenuScreen.panelWidth);
        } else {
            g.setColor(0xFF0000);
            String label = WolverineApp.texts[177];
            GameCanvas.drawStatusIcon(g, new StringBuffer(String.valueOf(label)).append(":")
                    .append(String.valueOf(firstStat)).toString(), textX, currentY + 3);
        }
        // Both stats use a 0 to 75 scale in 5 segments of 15, with the saved base drawn in one
        // colour and the added points in another.
        drawSlider(g, sliderX, currentY + 15, sliderW, 10, GameCanvas.baseFirstStat, firstStat, 75, 5, firstSelected, 10, 11);
        currentY += 45;

        boolean secondSelected = selectedRow == 1;
        if (secondSelected) {
            bank.draw(g, 9);
            g.fillRect(0, currentY + 0, screenWidth, 32);
            g.setColor(0xFF0000);
            String label = WolverineApp.texts[178];
            GameCanvas.drawStatusIcon(g, new StringBuffer(String.valueOf(label)).append(":")
                    .append(String.valueOf(secondStat)).toString(), textX, currentY + 3);
            c.wrapItemText(184, MenuScreen.panelWidth);
        } else {
            g.setColor(0xFF0000);
            String label = WolverineApp.texts[178];
            GameCanvas.drawStatusIcon(g, new StringBuffer(String.valueOf(label)).append(":")
                    .append(String.valueOf(secondStat)).toString(), textX, currentY + 3);
        }
        drawSlider(g, sliderX, currentY + 15, sliderW, 10, GameCanvas.baseSecondStat, secondStat, 75, 5, secondSelected, 12, 17);
        currentY += 45;

        c.selectFont(0);
        c.drawWrappedText(g, c.halfWidth(), currentY, 3);
    }

    /**
     * End tiles of frame 0xF4 width hold the arrows, and the bar sits between them. The value is
     * drawn first, then the base over it in baseColor, so only the amount above the base stays in
     * valueColor. Example: max 75 and 5 segments give chunks of 15; value 40 fills two segments
     * and 10/15 of the third.
     */
    private void drawSlider(Graphics g, int x, int y, int w, int h, int baseValue, int value, int maxValue, int numSegs,
            boolean active, int baseColor, int valueColor) {
        GameCanvas c = this.canvas;
        ImageBank bank = c.uiAtlas;

        int tileW = bank.getFrameWidth(0xF4, 0);
        int frameX = x + tileW;
        int innerW = w - (tileW << 1) - 1;
        int barX = frameX + 2;
        int barW = innerW - 3;
        int barY = y + 2;
        int barH = h - 3;
        int fillX = barX + 1;
        int fillW = barW - 1;
        int fillY = barY + 1;
        int fillH = barH - 2;
        int segChunk = maxValue / numSegs;

        if (active) {
            bank.draw(g, 2);
            g.drawRect(frameX, y, innerW, h);
            if (showLeftArrow) {
                leftArrowButton.draw(g, x, y);
            }
            if (showRightArrow) {
                rightArrowButton.draw(g, frameX + innerW + 1, y);
            }
        }

        // Background fill
        bank.draw(g, 13);
        g.fillRect(barX, barY, barW, barH);

        // Segments are separated by 1 pixel, and margin centres the leftover width.
        int segW = (fillW - (numSegs - 1)) / numSegs;
        int margin = fillW - (segW * numSegs + (numSegs - 1)) >> 1;

        // Segments for the current value
        int startX = fillX + margin;
        int fillCount = value / segChunk;
        int fracSegW = segW * (value % segChunk) / segChunk;
        for (int i = 0; i < numSegs; i++) {
            bank.draw(g, 16);
            g.fillRect(startX, fillY, segW, fillH);
            bank.draw(g, valueColor);
            if (fillCount > i) {
                g.fillRect(startX, fillY, segW, fillH);
            } else if (fillCount == i) {
                g.fillRect(startX, fillY, fracSegW, fillH);
            }
            startX += segW + 1;
        }

        // Segments for the base value
        int baseStartX = fillX + margin;
        int baseFillCount = baseValue / segChunk;
        int baseFracSegW = segW * (baseValue % segChunk) / segChunk;
        for (int i = 0; i < numSegs; i++) {
            bank.draw(g, baseColor);
            if (baseFillCount > i) {
                g.fillRect(baseStartX, fillY, segW, fillH);
            } else if (baseFillCount == i) {
                g.fillRect(baseStartX, fillY, baseFracSegW, fillH);
            }
            baseStartX += segW + 1;
        }
    }

    /**
     * The left arrow shows while the focused stat is above its saved base, the right one while
     * points remain and the stat is below 75.
     */
    private void updateSliders(int deltaMs) {
        leftArrowButton.update(deltaMs);
        rightArrowButton.update(deltaMs);
        limitButton.update(deltaMs);
        switch (selectedRow) {
            case 0:
                showLeftArrow = firstStat > GameCanvas.baseFirstStat;
                showRightArrow = pointsLeft > 0 && firstStat < 75;
                break;
            case 1:
                showLeftArrow = secondStat > GameCanvas.baseSecondStat;
                showRightArrow = pointsLeft > 0 && secondStat < 75;
                break;
            default:
                return;
        }
    }

    /**
     * Working values start from the saved bases and the available points, and three button
     * animations start on frames 244, 245 and 239.
     */
    private void buildSettingsMenu() {
        ImageBank bank = this.canvas.uiAtlas;
        pointsLeft = GameCanvas.getStatPoints();
        secondStat = GameCanvas.baseSecondStat;
        firstStat = GameCanvas.baseFirstStat;
        leftArrowButton = new ArrowButton(bank);
        rightArrowButton = new ArrowButton(bank);
        limitButton = new ArrowButton(bank);
        leftArrowButton.play(244, true, false);
        rightArrowButton.play(245, true, false);
        limitButton.play(239, true, false);
    }

    /**
     * Commits the working values; they are used only after the stat prompt is confirmed.
     */
    private void saveSliderValues() {
        GameCanvas.statPoints = pointsLeft;
        GameCanvas.baseSecondStat = secondStat;
        GameCanvas.baseFirstStat = firstStat;
    }

    // === State 20: stat point allocation ===
    private void handleSliderInput(int keyCode, int action) {
        GameCanvas c = this.canvas;
        if (action != 16 && (keyCode & 0x1020) == 0) {
            int flags;
            if ((keyCode & 0x2004) != 0) {
                // Adding 2 before the modulo wraps row 0 upward to row 1.
                selectedRow = (selectedRow - 1 + 2) % 2;
                flags = 8196;
            } else if ((keyCode & 0x4100) != 0) {
                selectedRow = (selectedRow + 1) % 2;
                flags = 16640;
            } else if ((keyCode & 0x8010) != 0) {
                switch (selectedRow) {
                    case 0:
                        if (firstStat > GameCanvas.baseFirstStat) {
                            firstStat--;
                            pointsLeft++;
                            leftArrowButton.play(244, true, false);
                        }
                        break;
                    case 1:
                        if (secondStat > GameCanvas.baseSecondStat) {
                            secondStat--;
                            pointsLeft++;
                            leftArrowButton.play(244, true, false);
                        }
                        break;
                    default:
                        break;
                }
                flags = 32784;
            } else {
                if ((keyCode & 0x10040) == 0) {
                    return;
                }
                switch (selectedRow) {
                    case 0:
                        if (pointsLeft > 0) {
                            if (firstStat < 75) {
                                firstStat++;
                                pointsLeft--;
                                rightArrowButton.play(245, true, false);
                                break;
                            }
                            // With points left but the stat at 75, the limit animation plays
                            // instead.
                            limitButton.play(239, true, false);
                        }
                        break;
                    case 1:
                        if (pointsLeft > 0) {
                            if (secondStat < 75) {
                                secondStat++;
                                pointsLeft--;
                                rightArrowButton.play(245, true, false);
                                break;
                            }
                            limitButton.play(239, true, false);
                        }
                        break;
                    default:
                        break;
                }
                flags = 65600;
            }
            GameCanvas.clearKeyState(flags);
            return;
        }
        c.clearSoftKeys();
        GameCanvas.clearKeyState(keyCode);
        openSubMenu(5);
    }

    // === State 16: results ===
    private void drawResultsScreen(Graphics g) {
        GameCanvas c = this.canvas;
        drawBackdropRow(g);
        // Rows step by the font line size plus 10 from y 97. The points and attempts rows are
        // skipped in boss areas, and value texts are right-aligned (anchor 24) at canvas width
        // less 25.
        int lineStep = LocalizedStrings.getLineSize() + 10;
        panelCenterX = (panelWidth >> 1) + panelLeft;
        int valueX = 10 + c.getWidth() - 30 - 5;
        int y = 97;
        c.drawListItem(g, 1, 79, c.halfWidth(), 97, 17);
        if (!GameScreen.isBossArea()) {
            y = 97 + lineStep;
            c.drawListItem(g, 0, 188, 15, y, 20);
            c.drawTextAt(g, 0, String.valueOf(GameScreen.points), valueX, y, 24);
        }
        y += lineStep;
        c.drawListItem(g, 0, 87, 15, y, 20);
        c.drawTextAt(g, 0, String.valueOf(GameScreen.score), valueX, y, 24);
        y += lineStep;
        c.drawListItem(g, 0, 186, 15, y, 20);
        c.drawTextAt(g, 0, String.valueOf(GameScreen.pickups), valueX, y, 24);
        if (!GameScreen.isBossArea()) {
            y += lineStep;
            c.drawListItem(g, 0, 187, 15, y, 20);
            c.drawTextAt(g, 0, String.valueOf(GameScreen.attempts), valueX, y, 24);
        }
        // Soft key actions are set again on every frame of this screen.
        c.setSoftKeyActions(0, 16);
    }

    // === State 16: Confirm dialog ===
    private void handleConfirmKey(int keyCode, int action) {
        // focus 1 comes from the start and resume paths: they go on to the detail screen, or
        // straight to stat allocation in a boss area. focus 0, a level replay, returns to the
        // level menu.
        if (action == 16 || (keyCode & 0x1020) != 0) {
            GameCanvas c = this.canvas;
            c.stopMusic();
            c.clearSoftKeys();
            GameCanvas.clearKeyState(keyCode);
            if (c.focus == 1) {
                if (!GameScreen.isBossArea()) {
                    requestState(22);
                } else {
                    requestState(20);
                }
            } else {
                requestState(15);
            }
        }
    }

    // === State 22: handleCancelKey ===
    private void handleCancelKey(int keyCode, int action) {
        // After the detail screen, started games go to stat allocation and replays to the level
        // menu.
        if (action == 16 || (keyCode & 0x1020) != 0) {
            GameCanvas c = this.canvas;
            c.clearSoftKeys();
            GameCanvas.clearKeyState(keyCode);
            if (c.focus == 1) {
                requestState(20);
            } else {
                requestState(15);
            }
        }
    }

    // === State 22: drawDetailScreen ===
    private void drawDetailScreen(Graphics g) {
        GameCanvas c = this.canvas;
        ImageBank bank = c.uiAtlas;
        int cx = c.halfWidth();
        drawBackdropRow(g);

        panelTop = 85;
        panelLeft = 13;
        panelHeight = c.getHeight() - 8 - 3 - 78;
        MenuScreen.panelWidth = c.getWidth() - 26;

        int barW = MenuScreen.panelWidth;
        int barX = panelLeft + MenuScreen.panelWidth - barW;

        bank.drawAt(g, 0xED, 0, cx, 105);

        MenuItem info = GameCanvas.buildText(188);
        info.append(new StringBuffer(" : ").append(String.valueOf(GameScreen.points)).toString());
        c.drawTextAt(g, 0, info.toString(), cx, 125, 17);

        // The bar runs 0 to 15 in 3 segments of 5; the base is experience less this run's points,
        // so the part gained in this run shows in colour 15.
        drawSlider(g, barX, 145, barW, 10, GameCanvas.experience - GameScreen.points, GameCanvas.experience, 15, 3,
                false, 14, 15);

        // Blinking rank notice
        if ((GameCanvas.elapsedMillis & 0x3FFL) < 512L) {
            if (GameCanvas.pendingRank == 2) {
                c.drawListItem(g, 1, 0x50, cx - 30, 0xA5, 17);
            } else if (GameCanvas.pendingRank == 3) {
                c.drawListItem(g, 1, 0x51, cx - 30, 0xA5, 17);
            }
        }
    }

    /**
     * Draws the prompt panel with whatever title menuIcon holds; entering state 17 sets it to 82.
     */
    private static void drawBackdrop(Graphics g) {
        drawMenuIcon(g);
    }

    // === State 17 ===
    private void handleResetKey(int keyCode, int action) {
        // Select resets input, restores the default menu origin with a fresh main menu, and
        // returns to it.
        if (action == 16 || (keyCode & 0x1020) != 0) {
            this.canvas.clearSoftKeys();
            GameCanvas.resetKeyState();
            this.resetMenuDefaults();
            requestState(10);
        }
    }

    private void flushState() {
        // Called during the final load step so all sounds are ready before the first menu state.
        this.canvas.loadSounds(-1);
    }

    /**
     * Creates the dialog once. If it is not showing, it is shown, and its listener carries out
     * pendingAction on confirm or returns to the play menu on cancel. If it is already showing,
     * the pending action runs at once.
     */
    private void showDialog() {
        System.out.println("Portal1");

        if (dialog == null) {
            dialog = new AdDialog(1);
        }

        if (!dialog.isShown()) {
            dialog.show(Display.getDisplay(WolverineApp.instance), this.canvas,
                    -6, -7, WolverineApp.dialogTitle, new AdDialog.Listener() {

                        public final void onConfirm() {
                            if (MenuScreen.pendingAction == 1) {
                                // Starting over with a level reached asks for confirmation first;
                                // otherwise play starts from entry 0 through state 2.
                                if (canvas.levelIndex > 0) {
                                    canvas.focus = 1;
                                    openSubMenu(4);
                                } else {
                                    canvas.focus = 1;
                                    canvas.setSelectedIndex(0);
                                    returnState = 2;
                                    requestState(2);
                                }
                                MenuScreen.pendingAction = 0;
                                return;
                            }
                            if (MenuScreen.pendingAction == 2) {
                                canvas.focus = 1;
                                canvas.setSelectedIndex(canvas.levelIndex);
                                returnState = 2;
                                requestState(2);
                                MenuScreen.pendingAction = 0;
                                return;
                            }
                            // Action 3 plays the level selected in the level menu with focus 0.
                            if (MenuScreen.pendingAction != 3) {
                                return;
                            }
                            canvas.focus = 0;
                            canvas.setSelectedIndex(getSelectedIndex(menuData));
                            returnState = 2;
                            requestState(2);
                            MenuScreen.pendingAction = 0;
                        }

                        public final void onCancel() {
                            requestState(19);
                        }

                    }, WolverineApp.dialogBody, false, 240, 320, -1, -2);
        } else if (pendingAction == 1) {
            if (this.canvas.levelIndex > 0) {
                this.canvas.focus = 1;
                this.openSubMenu(4);
            } else {
                this.canvas.focus = 1;
                this.canvas.setSelectedIndex(0);
                returnState = 2;
                this.requestState(2);
            }
            pendingAction = 0;
        } else if (pendingAction == 2) {
            this.canvas.focus = 1;
            this.canvas.setSelectedIndex(this.canvas.levelIndex);
            returnState = 2;
            this.requestState(2);
            pendingAction = 0;
        } else if (pendingAction == 3) {
            this.canvas.focus = 0;
            this.canvas.setSelectedIndex(getSelectedIndex(this.menuData));
            returnState = 2;
            this.requestState(2);
            pendingAction = 0;
        }
    }
}
