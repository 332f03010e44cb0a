/*
 * Runs one level of play on the canvas. Assets load in small steps while paint shows a progress
 * page, then update, paint and handleKey dispatch on an integer state: play (6), a scripted layer
 * (7), a message overlay (8), pop-up menus (10 to 12), a result dialog (4) or a closing slideshow
 * (13). changeState only records nextState, and enterState applies it and runs its entry work;
 * changes that should follow a screen fade wait in pendingChange until the canvas fade-out ends.
 * Every sprite lives in one 84-slot draw-order array that mirrors a 34-entry entity pool and a
 * 50-entry obstacle pool, and the spawn, relocate and move methods keep each sprite's slot equal
 * to its index there. Positions and the camera are 16.16 fixed point, and the tile map's areas
 * give camera bounds, spawn masks and exit layers for each levelIndex.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * Drawing area and camera anchors, shared statically and set in the constructor. The camera
     * point is drawn at (centerX, anchorY) on screen. topMargin and bottomMargin are how far that
     * point sits from the top and bottom of the view, and setCamera uses them to keep the view
     * inside an area.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int centerX;
    private static int anchorY;
    private static int topMargin;
    private static int bottomMargin;
    /**
     * Remaining-time text from GameCanvas.formatTime. startTimer, addTime and updateTimer refresh
     * it, and paintTimer draws it.
     */
    private static MenuItem timeText = null;
    /**
     * Current state number. Only enterState writes it, by copying nextState, so a changeState call
     * takes effect on the next update or on an explicit enterState call.
     */
    private int state = 0;
    private int stateTicks;
    /**
     * State to switch to once the canvas fade-out started by setPendingState has finished; 0 means
     * none. update applies it and then fades the canvas back in.
     */
    private int pendingChange = 0;
    /**
     * Arguments passed to gc.switchScreen when state 2 is entered. setPendingArgs fills both
     * fields and then schedules state 2.
     */
    private int pendingArg1 = 0;
    private int pendingArg2 = -1;
    /**
     * Set by updateTimer when the area clock runs out. updateGame then opens the result dialog,
     * and retrying the area clears it.
     */
    private boolean timeUp = false;
    /**
     * Counts area loads. init sets it to -1 and each loadLevel adds one, so the first load leaves
     * 0.
     */
    public static int attempts = 0;
    /**
     * Stage 4 run-ending conditions. updateEnergy sets bonusFlag when the meter fills, and addKill
     * raises bonusCount. Either bonusFlag or a bonusCount above 3 makes updateGame open the result
     * dialog. bonusCount is also added to score when an area is completed.
     */
    private boolean bonusFlag = false;
    private int bonusCount;
    public static int score;
    /**
     * Number of current holds. addHold raises it and addKill(true) lowers it, never below zero.
     * updateEnergy fills the meter by this many units per millisecond.
     */
    private int holdCount;
    private int energyRaw;
    /**
     * Blink timers for the energy panel, capped at 5000 and 3000 ms by updateEnergy. addKill
     * restarts timeB so that the newest strike segment blinks.
     */
    private int timeA;
    private int timeB;
    /**
     * Both are set by checkTriggers on message 175. pendingSpecial is set when tickCounter is
     * under 6, and the result dialog follows. pendingFinish is set otherwise, and dismissing the
     * message then ends the level.
     */
    private boolean pendingSpecial;
    private boolean pendingFinish;
    /**
     * Badge-strip reset for stage 7. Mode 4 restores savedRank and blanks slots 5 to 8; mode 8
     * clears every badge. paintHud runs the reset once and then clears badgeResetPending.
     */
    private int badgeResetMode;
    private boolean badgeResetPending;

    // Per level: title, description, ..., background frame (7), load masks (8, 9), direction (10), heading (11), bank (12)
    public static final int[][] LEVEL_STATS = {
        {92, 115, -1, -1, 2, 53, -1, 1, 25359112, 4, 2, 124, 419490570},
        {67, 116, -1, -1, 0, 54, -1, 1, 29029128, 4, 2, 125, 965143306},
        {69, 118, -1, -1, 2, 55, -1, 1, 27226904, 4, 2, 126, 499624730},
        {194, 195, -1, -1, 3, 56, -1, 2, 25192736, 4, 2, 196, 402692908},
        {110, 119, -1, -1, 4, 57, -1, 0, 25326856, 4, 2, 128, 427862793},
        {111, 120, -1, -1, 1, 58, -1, 0, 27096344, 4, 2, 129, 533170969},
        {112, 121, -1, -1, 4, 59, -1, 0, 58746176, 4, 2, 130, 403211081},
        {113, 122, -1, -1, 1, 60, -1, 0, 64877848, 4, 2, 131, 535808793},
        {114, 123, -1, -1, 4, 61, -1, 0, 58746240, 4, 2, 132, 403211163},
    };

    /**
     * LEVEL_SHORTS row of the selected level, with one entry per area indexed by levelIndex. -1
     * means no timer, -2 marks a boss area, and any other value is a time limit in seconds. Level
     * 1, for example, gives area 0 a 180-second clock and area 1 a 120-second clock.
     */
    private static short[] currentShorts;
    /**
     * LEVEL_BYTES row of the selected level, with one entry per area. spawnFromTable copies the
     * entry into expectedLayer, and -1 means none.
     */
    private byte[] currentBytes;
    public static final short[][] LEVEL_SHORTS = {{-1}, {180, 120}, {-1, -1}, {-2}, {-1, -2}, {-1, -1, -1}, {-2}, {180, 180}, {-2}};
    public static final byte[][] LEVEL_BYTES = {{-1}, {4, 6}, {-1, -1, -1}, {-1}, {-1, -1}, {-1, -1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * Tile map of the level. Its areas array holds 10 shorts per area: bounds minX, minY, maxX,
     * maxY in pixels at 0 to 3, the start point at 4 and 5, an exit-trigger rule at 6 and 7, the
     * destination layer at 8 and the exit layer at 9.
     */
    public TileMap map = null;
    /**
     * Tank created at entities[33] during loading. Relocation skips it, so it survives area
     * changes.
     */
    public Tank player;
    /**
     * Latest Controllable made by spawnEntity for types 0 to 2. Boss-area checks, the second HUD
     * bar and the flash effect read it.
     */
    public Controllable boss;
    /**
     * Pools of 34 entities and 50 obstacles. sprites holds all of them in draw order, with lower
     * slots painted first, and each object's slot field is its index in sprites.
     */
    public GameObject[] entities;
    private Sprite[] sprites;
    public Walker[] obstacles;
    /**
     * Raised by addBadge. handleEvent appends it to message text, and checkTriggers compares it
     * with 6 on message 175. bonusBase is the count banked in stage 7 area 0, and retries of area
     * 1 return tickCounter to it.
     */
    private byte tickCounter;
    private byte bonusBase;
    /**
     * Badge bits saved when stage 7 moves into area 1, and restored by badge reset mode 4.
     */
    private int savedRank;
    /**
     * Outcome slideshow state. phaseIndex runs from 0 to phaseCount - 1, and each phase lasts
     * phaseDuration ms, counted in phaseTimer. phaseAdvance tells enterState(13) to step forward
     * instead of starting over, and phaseText is the wrapped text id.
     */
    private int phaseIndex = 0;
    private int phaseCount = 9;
    private int phaseDuration = 3000;
    private int phaseTimer = 0;
    private boolean phaseAdvance = false;
    private int phaseText = -1;
    /**
     * Milliseconds until the next loading step. Each step resets it to 64, and the step that
     * reaches 100 percent sets Integer.MAX_VALUE.
     */
    private int loadDelay;
    /**
     * Next entry of GameCanvas.loadTable, which holds pairs of image id and flag mask.
     */
    private int loadIndex;
    private Image loadedImage;
    /**
     * State queued by changeState and applied by enterState; -1 when nothing is queued.
     */
    private int nextState = -1;
    /**
     * Camera request from the last setCamera call, before clamping. startLayer places the layer at
     * this point.
     */
    private int targetX;
    private int targetY;
    /**
     * Clamped camera point in 16.16. paintMap maps it to (centerX, anchorY) on screen.
     */
    private int camX;
    private int camY;
    /**
     * Point that computeCamera wants the camera at. updateScrollPos eases toward it, and
     * resetCamera jumps to it.
     */
    private int desiredX;
    private int desiredY;
    /**
     * Camera speed in 16.16 units per millisecond. lastVelX and lastVelY keep the previous frame's
     * values so that a change of direction can be detected.
     */
    private int velX;
    private int velY;
    private int lastVelX;
    private int lastVelY;
    /**
     * Sprite the camera tracks instead of the player. followMode bit 1 takes its x and bit 2 its
     * y. The field is cleared whenever an area is fully reloaded.
     */
    public Sprite follow;
    private int followMode;
    /**
     * Attack boxes queued during a frame, up to 16 boxes of six ints each (left, top, right,
     * bottom, flags, damage), with their owners in hitSprites. resolveCollisions consumes them and
     * resets hitCount.
     */
    private int[] hitBoxes;
    private Sprite[] hitSprites;
    private int hitCount;
    /**
     * Scripted layer running in state 7, and the text id it currently shows (-1 for none).
     */
    private Layer layer;
    private int layerText;
    private ArrowButton arrow = null;
    /**
     * First wrapped text line shown for the layer. Confirming a held layer moves it forward 3
     * lines at a time.
     */
    private int lineOffset = 0;
    /**
     * Layer requested while state 7 was active. updateFade starts it once the overlay bar has
     * fully closed.
     */
    private int pendingLayer = -1;
    /**
     * Overlay bar animation. fadeValue counts milliseconds up to fadeMax (300) while the bar
     * height moves from fadeStart to fadeTarget: 0 to 48 when opening, 48 to 0 when closing.
     */
    private boolean fading;
    private int fadeValue;
    private int fadeMax;
    private int fadeTarget;
    private int fadeStart;
    /**
     * Set once soft keys have been refreshed for a held layer with text, so that updateLayer does
     * this only once per hold.
     */
    public boolean actionDone = false;
    /**
     * Layer id for the current area, from currentBytes. updateTimer starts it when time runs out,
     * and finishLayer uses it to time out matching type-36 obstacles.
     */
    private byte expectedLayer = 0;
    /**
     * Flash counter from 0 to 31, advanced every 100 ms while the boss is in state 16384, together
     * with its timer.
     */
    private int flashIndex;
    private int flashTimer;
    /**
     * Index of the current area inside the level. It is static so that isBossArea, hasTimeLimit
     * and getLevelIndex can read it.
     */
    private static int levelIndex;
    /**
     * Milliseconds since the area changed. While it is under 100, setCamera blends the previous
     * area's bounds into the new ones; resetCamera sets it to 100 to skip the blend.
     */
    private int levelProgress;
    /**
     * Marks a LEVEL_FLAGS entry or index that carries no flag; checkFlag returns false for it.
     */
    public static short FLAG_NONE = -32768;
    /**
     * Per-level bitmask that checkFlag tests with a trigger's target layer. A set bit keeps that
     * layer from starting unless canvas.vibrateEnabled is on. Level 1's 38 is binary 100110, so
     * targets 1, 2 and 5 are flagged.
     */
    public static final short[] LEVEL_FLAGS = {21760, 38, 2, FLAG_NONE, 1, FLAG_NONE, FLAG_NONE, FLAG_NONE, FLAG_NONE};
    /**
     * Alert kinds for the health bar, the boss bar and the timer frame, each -1 when none. Each
     * has a timer that drives its blinking.
     */
    private byte healthAlert;
    private byte helperAlert;
    private byte timerAlert;
    /**
     * Player portrait choice from 0 to 2, copied from player.mode when the mode is in that range.
     */
    private byte playerIcon;
    /**
     * Timer phase. -1 shows the start alert for 2 s with the clock paused, 1 counts down, and 2
     * means expired.
     */
    private byte timerState;
    /**
     * hasBoss is true in boss areas and hasGate in timed areas. clearRoundState sets both, and
     * they are never true together.
     */
    private boolean hasBoss;
    private boolean hasGate;
    /**
     * True while a collected point icon is flying toward the counter.
     */
    private static boolean showPoints;
    /**
     * Clock time used in ms, and the time carried over from the previous area, which is added to
     * the next area's limit.
     */
    private int elapsed;
    private int timeOffset;
    private int healthAlertTimer;
    private int helperAlertTimer;
    private int timerAlertTimer;
    private int pointsAnimTimer;
    /**
     * Pending counts belong to the current area and are folded into the level totals when an area
     * is completed. The totals are added to GameCanvas only when the level is stored in state 9.
     */
    public static int pickups;
    public static int pendingPickups;
    /**
     * Start position of the flying point icon and its distance to the counter icon at (38, 16).
     */
    private int pointsX;
    private int pointsY;
    private int pointsDx;
    private int pointsDy;
    public static int points;
    public static int pendingPoints;
    /**
     * Area time limit in ms, including any carried time.
     */
    public int timeLimit;
    /**
     * Stage 7 badges stored as bits 1 to 8. badgeIndex is the newest badge, and badgeBlinkTimer
     * counts ms since it was earned; 2000 or more means no blink.
     */
    private int badges = 0;
    private int badgeIndex = 0;
    private int badgeBlinkTimer = 0;
    /**
     * HUD geometry computed by layoutHud from frame widths. The health bar starts at x 41 and the
     * boss bar at x 72.
     */
    public short healthBarWidth;
    public short helperBarWidth;
    private short hudLeft;
    private short hudTileWidth;
    private short hudFillWidth;
    private short hudRightCap;
    private short hudRight;
    private short helperLeft;
    private short helperFillLeft;
    private short helperTileWidth;
    private short helperFillWidth;
    /**
     * True while the pause menu owns the keys. handleKey then sends everything to handleMenuKeys,
     * and updateGame does nothing.
     */
    private boolean menuOpen;
    /**
     * Menus reused by the pause, options and leave states, and the title and text ids of the
     * result dialog.
     */
    private short[] pauseMenu;
    private short resultTitle;
    private short resultText;
    private short[] optionsMenu;
    private short[] quitMenu;
    /**
     * Result dialog choices for the left and right keys. 0 leaves the level, 1 restarts it, and 2
     * resumes or retries the area.
     */
    private byte leftAction;
    private byte rightAction;

    /**
     * Number of levels, one per LEVEL_STATS row.
     */
    public static final int levelCount() {
        return LEVEL_STATS.length;
    }

    public final GameObject getEntity(int index) {
        return entities[index];
    }

    /**
     * On stage 7 in area 0 this also raises bonusBase, the count that a retry of area 1 returns
     * to. Every call raises tickCounter and restarts the 2-second badge blink.
     */
    public final void addBadge() {
        if (isStage7() && levelIndex == 0) {
            bonusBase++;
        }
        tickCounter++;
        resetBadgeBlink();
    }

    /**
     * The view height leaves a 15-pixel footer. For a 240x320 canvas, viewHeight is 305, anchorY
     * is (305 >> 2) * 3 = 228, bottomMargin is 76 and centerX is 120. The camera point therefore
     * sits three quarters of the way down the view.
     */
    public GameScreen(GameCanvas c, int index) {
        super(c, index);
        ImageBank b = c.uiAtlas;
        viewHeight = c.getHeight() - 15;
        viewWidth = c.getWidth();
        anchorY = (viewHeight >> 2) * 3;
        topMargin = anchorY;
        bottomMargin = viewHeight >> 2;
        centerX = viewWidth >> 1;
        arrow = new ArrowButton(b);
        tickCounter = 0;
        bonusBase = 0;
        pendingSpecial = false;
        pendingFinish = false;
        badges = 0;
        badgeResetMode = -1;
        badgeResetPending = false;
    }

    /**
     * Queues state 1 and applies it at once, so the intro image is requested before loading
     * starts. The hit buffers hold 16 boxes of 6 ints each.
     */
    public final void init() {
        loadPercent = 0;
        hitBoxes = new int[96];
        hitSprites = new Sprite[16];
        changeState(1);
        enterState();
        attempts = -1;
        score = 0;
        resetPoints();
        resetPickups();
    }

    /**
     * Opens the pause menu only during play and only when it is not already open.
     */
    public final void onPause() {
        if (state == 6 && !menuOpen) {
            openPauseMenu();
        }
    }

    /**
     * Stops the music and unloads level resources through the canvas, using fixed arguments.
     */
    public final void onShutdown() {
        canvas.stopMusic();
        canvas.unloadResources(-4, 67108864);
    }

    /**
     * Until loading has finished only the loading page is drawn. Otherwise the footer strip is
     * cleared first, and states 4 and 10 to 12 redraw the frozen play view under their overlay.
     */
    public final void paint(Graphics g) {
        if (!loaded) {
            paintLoading(g);
            return;
        }
        GameCanvas gc = canvas;
        paintFooter(g);
        switch (state) {
            case 4:
                paintPlay(g);
                MenuScreen.drawMenuIconAt(g, resultTitle);
                canvas.drawSoftKeyBar(g, true);
                return;
            case 6:
            case 8: {
                paintMap(g);
                // While the boss is in state 16384, every even flash step fills the screen, and
                // only the player and types 0 to 2 are drawn on top of it.
                boolean partial = false;
                if (hasBoss && !menuOpen && boss != null && boss.state == 16384) {
                    paintFlash(g);
                    partial = true;
                }
                paintSprites(g, partial);
                // The message state shows the overlay bar and message text in place of the HUD.
                if (state == 8) {
                    paintOverlayBar(g);
                    paintMessage(g);
                } else {
                    paintHud(g);
                }
                // The pause menu is drawn over a frame background, on top of the live play view.
                if (menuOpen) {
                    gc.drawFrameBackground(g);
                    MenuScreen.drawPopupMenu(g, pauseMenu, true);
                }
                canvas.drawSoftKeyBar(g, menuOpen);
                return;
            }
            case 7:
                paintLayer(g);
                return;
            case 10:
                paintPlay(g);
                gc.drawSoftKeyBar(g, false);
                gc.drawHelpMenu(g);
                return;
            case 11:
                paintPlay(g);
                MenuScreen.drawPopupMenu(g, quitMenu, true);
                gc.drawSoftKeyBar(g, false);
                return;
            case 12:
                paintPlay(g);
                MenuScreen.drawOptionsMenu(g, optionsMenu, true, true);
                gc.drawSoftKeyBar(g, false);
                return;
            case 13:
                paintResult(g);
                gc.drawSoftKeyBar(g, false);
                return;
            default:
                return;
        }
    }

    /**
     * Frozen play view for menus and dialogs: map, sprites and HUD, then the canvas frame
     * background over them.
     */
    private void paintPlay(Graphics g) {
        paintMap(g);
        paintSprites(g, false);
        paintHud(g);
        canvas.drawFrameBackground(g);
    }

    /**
     * The screen is split into a 150-pixel picture band from y 30 to 180 and a text area below it.
     * Text is centred in the lower area, so a 320-pixel screen puts it at y 180 + 70 = 250.
     */
    private void paintResult(Graphics g) {
        ImageBank ib = canvas.uiAtlas;
        ib.draw(g, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Phases 1 and 2 fill the band with one colour. Phases 3 to 6 draw frame 1 clipped to the
        // band, and phases 5 and 6 add frame 58 centred at its top. Phase 5 shows no text, and
        // phases 7 and 8 centre the text on the whole screen.
        switch (phaseIndex) {
            case 0:
                canvas.drawWrappedText(g, canvas.halfWidth(), 180 + (canvas.getHeight() - 180 >> 1), 3);
                return;
            case 1:
            case 2:
                ib.draw(g, 21);
                g.fillRect(0, 30, canvas.getWidth(), 150);
                canvas.drawWrappedText(g, canvas.halfWidth(), 180 + (canvas.getHeight() - 180 >> 1), 3);
                return;
            case 3:
            case 4:
                g.setClip(0, 30, canvas.getWidth(), 150);
                ib.drawAt(g, 1, 0, 0, 0);
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawWrappedText(g, canvas.halfWidth(), 180 + (canvas.getHeight() - 180 >> 1), 3);
                return;
            case 5:
                g.setClip(0, 30, canvas.getWidth(), 150);
                ib.drawAt(g, 1, 0, 0, 0);
                ib.drawAt(g, 58, 0, canvas.halfWidth(), 30);
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                return;
            case 6:
                g.setClip(0, 30, canvas.getWidth(), 150);
                ib.drawAt(g, 1, 0, 0, 0);
                ib.drawAt(g, 58, 0, canvas.halfWidth(), 30);
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawWrappedText(g, canvas.halfWidth(), 180 + (canvas.getHeight() - 180 >> 1), 3);
                return;
            case 7:
            case 8:
                canvas.drawWrappedText(g, canvas.halfWidth(), canvas.halfHeight(), 3);
                return;
            default:
                return;
        }
    }

    /**
     * Moving to any of phases 1 to 8 sets the canvas fade rect to the region that changes (the
     * band or the text area) and fades out. The increment itself happens later in enterState(13),
     * after the pending change fires and phaseAdvance is true. The timer restarts in every case.
     */
    private void advancePhase() {
        phaseAdvance = false;
        if (phaseIndex < phaseCount - 1) {
            boolean transition = false;
            switch (phaseIndex + 1) {
                case 1:
                    transition = true;
                    canvas.setFadeRect(0, 30, canvas.getWidth(), 150);
                    break;
                case 2:
                    transition = true;
                    canvas.setFadeRect(0, 180, canvas.getWidth(), canvas.getHeight() - 180);
                    break;
                case 3:
                    transition = true;
                    canvas.setFadeRect(0, 30, canvas.getWidth(), 150);
                    break;
                case 4:
                    transition = true;
                    canvas.setFadeRect(0, 180, canvas.getWidth(), canvas.getHeight() - 180);
                    break;
                case 5:
                    canvas.setFadeRect(0, 30, canvas.getWidth(), 150);
                    transition = true;
                    break;
                case 6:
                    transition = true;
                    canvas.setFadeRect(0, 180, canvas.getWidth(), canvas.getHeight() - 180);
                    break;
                case 7:
                case 8:
                    canvas.setFadeRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    transition = true;
                    break;
                default:
                    break;
            }
            // State 13 is queued through pendingChange. changeState lets state 13 be entered
            // again, so the same state can re-run its entry code for each phase.
            if (transition) {
                phaseAdvance = true;
                pendingChange = 13;
                if (!canvas.isFadingOut()) {
                    pendingChange = 13;
                    canvas.fadeOut();
                }
            } else {
                phaseIndex++;
                setPhaseText();
            }
        } else {
            // After the last phase, music stops and state 9 stores the results and leaves the
            // level.
            canvas.stopMusic();
            changeState(9);
        }
        phaseTimer = 0;
    }

    /**
     * Sets how long each phase stays up. Phases 6 and 7, for example, last 30 s, while phases 0, 5
     * and 8 last 3 s. Phases 0 and 1, and 5 and 6, share a text id.
     */
    private void setPhaseText() {
        phaseTimer = 0;
        phaseText = -1;
        canvas.selectFont(0);
        switch (phaseIndex) {
            case 0:
                phaseDuration = 3000;
                phaseText = 218;
                break;
            case 1:
                phaseDuration = 8000;
                phaseText = 218;
                break;
            case 2:
                phaseDuration = 5000;
                phaseText = 219;
                break;
            case 3:
                phaseDuration = 18000;
                phaseText = 220;
                break;
            case 4:
                phaseDuration = 10000;
                phaseText = 221;
                break;
            case 5:
                phaseDuration = 3000;
                phaseText = 222;
                break;
            case 6:
                phaseDuration = 30000;
                phaseText = 222;
                break;
            case 7:
                phaseDuration = 30000;
                phaseText = 223;
                break;
            case 8:
                phaseDuration = 3000;
                phaseText = 224;
                break;
            default:
                break;
        }
        // Text is wrapped 20 pixels narrower than the screen, and paintResult draws it.
        canvas.wrapItemText(phaseText, canvas.getWidth() - 20);
    }

    /**
     * A confirm press, either keyType 2 or a key in mask 0x1020, skips to the next phase. The key
     * state is then cleared so that one press advances only once.
     */
    private void handleOutcome(int keyCode, int keyType) {
        canvas.setSoftKeyActions(0, 2);
        if (keyType == 2 || (keyCode & 0x1020) != 0) {
            advancePhase();
        }
        canvas.clearSoftKeys();
        GameCanvas.clearKeyState(4128);
    }

    /**
     * Moves to the next phase when the current one has shown for its full phaseDuration.
     */
    private void advanceTimer(int dt) {
        phaseTimer += dt;
        if (phaseTimer >= phaseDuration) {
            advancePhase();
        }
    }

    /**
     * Paints in two passes, clipped to the view and with the caller's clip restored at the end.
     * The first pass draws every live, visible sprite in slot order, so later slots appear on top.
     * The second pass draws entities with flag 8 again, except the player and types 0 to 2, so
     * they appear above everything, and lets type -4 Racers draw their extra parts.
     */
    private void paintSprites(Graphics g, boolean partial) {
        Sprite[] items = sprites;
        int length = items.length;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < length; i++) {
            Sprite item = items[i];
            if (item.alive && item.visible) {
                short id = item.type;
                // During a layer without an overlay, the player (-1) and effect types -8 to -13
                // are hidden. In partial mode only the player and types 0 to 2 pass.
                if ((state != 7 || layer.hasOverlay() || id != -1 && id != -8 && id != -9 && id != -10 && id != -11 && id != -12 && id != -13)
                        && (!partial || id == -1 || id == 0 || id == 1 || id == 2)) {
                    item.paint(g);
                }
            }
        }
        for (int i = 0; i < entities.length; i++) {
            Sprite item = entities[i];
            short id = item.type;
            if (id != -1 && id != 0 && id != 1 && id != 2) {
                if (item.alive && item.visible && item.hasFlag(8)) {
                    item.paint(g);
                }
                if (id == -4) {
                    ((Racer) item).draw(g);
                }
            }
        }
        // Restores the clip that was active before the call.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Loading page layout. The level title sits near the top, and the wrapped heading text sits
     * under it with a divider line. The item list fills the space down to 30 pixels from the
     * bottom, and the progress bar sits just below that.
     */
    private void paintLoading(Graphics g) {
        GameCanvas gc = canvas;
        gc.uiAtlas.draw(g, 0);
        g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        int[] stage = LEVEL_STATS[gc.selectedIndex];
        int messageId = stage[0];
        int itemCount = stage[1];
        int headingId = stage[11];
        int width = gc.getWidth();
        int height = gc.getHeight();
        int barWidth = width;
        int listWidth = width - 20;
        int barX = width - barWidth >> 1;
        int barY = height - 30 + 10;
        int listBottom = height - 30;
        // Places the heading. On a 320-pixel screen this is 160 - (240 >> 1) + 65 = 105, and the
        // title is drawn at 105 - 65 + 45 = 85.
        int panelTop = (height >> 1) - ((height >> 2) * 3 >> 1) + 65;
        MenuScreen.drawFrame(g, true, false);
        gc.drawListItem(g, 1, messageId, gc.halfWidth(), panelTop - 65 + 45, 3);
        int headingLines = gc.wrapItemText(headingId, listWidth);
        gc.selectFont(0);
        gc.drawWrappedText(g, barX + 10, panelTop, 20);
        int headingHeight = headingLines * (LocalizedStrings.getLineSize() + LocalizedStrings.getLeadingSpacing());
        gc.uiAtlas.draw(g, 7);
        g.drawLine(0, panelTop + headingHeight + 5, width, panelTop + headingHeight + 5);
        g.drawLine(0, listBottom, width, listBottom);
        int listTop = panelTop + headingHeight + 10;
        gc.initList(listWidth, listBottom - listTop, itemCount);
        gc.drawList(g, barX + 10, listTop);
        // Once loading reaches 100 the bar is replaced by the soft-key bar, and handleTitleKey
        // starts play on confirm.
        if (loadPercent == 100) {
            canvas.drawSoftKeyBar(g, false);
            return;
        }
        // Bar length scales with the load progress. At 50 percent on a 240-pixel screen it is 51 *
        // 240 / 100 = 122 pixels.
        int progressWidth = (loadPercent + 1) * barWidth / 100;
        gc.uiAtlas.draw(g, 1);
        g.drawLine(barX, barY + 1 - 4, barX + barWidth, barY + 1 - 4);
        gc.uiAtlas.draw(g, 5);
        g.fillRect(barX, barY - 4, progressWidth, 3);
        gc.drawMenuText(g, 8, (width >> 1) - 20, height - 15, 17);
    }

    /**
     * Clears the 15-pixel strip below the view that the soft-key bar uses.
     */
    private void paintFooter(Graphics g) {
        int y = canvas.getHeight() - 15;
        int width = canvas.getWidth();
        g.setColor(0);
        g.fillRect(0, y, width, 15);
    }

    /**
     * Draws the background, then the tile map scrolled so that the camera point lands at (centerX,
     * anchorY). The view is clipped to viewWidth by viewHeight.
     */
    private void paintMap(Graphics g) {
        TileMap tileMap = map;
        int bgImage = LEVEL_STATS[canvas.selectedIndex][7];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, viewWidth, viewHeight);
        // A level with a background frame tiles it across the screen width. Otherwise the view is
        // filled with a plain colour.
        if (bgImage != -1) {
            int width = canvas.getWidth();
            int imgWidth = canvas.uiAtlas.getFrameWidth(bgImage, 0);
            int x = 0;
            while (x < width) {
                canvas.uiAtlas.drawAt(g, bgImage, 0, x, 0);
                x += imgWidth;
            }
        } else {
            canvas.uiAtlas.draw(g, 0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        try {
            // With camX at 300 pixels and centerX 120, scrollX is 180 pixels, so world x 300 is
            // drawn at screen x 120.
            tileMap.scrollX = camX - (centerX << 16);
            tileMap.scrollY = camY - (anchorY << 16);
            tileMap.paint(g);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception e) {
            new StringBuffer("renderTileMap Exception = ").append(e).toString();
        }
    }

    /**
     * Routes keys by state, and an open menu takes priority over every state.
     */
    public final void handleKey(int keyCode, int keyType) {
        GameCanvas gc = canvas;
        if (menuOpen) {
            handleMenuKeys(keyCode, keyType);
            return;
        }
        switch (state) {
            case 1:
                handleTitleKey(keyCode, keyType);
                return;
            case 4:
                handleActionKey(keyCode, keyType);
                break;
            case 6:
                handleGameKey(keyCode, keyType);
                return;
            case 7:
                // keyType 4096 skips the layer.
                if (keyType == 4096) {
                    int layerStage = layer.stage;
                    // For a layer of kind 0 in stage 0 or 1, the key only advances the layer and
                    // stays in state 7: finish is called twice from stage 0 and once from stage 1.
                    // Any other layer is ended at once.
                    if (layer.kind == 0 && layerStage < 2) {
                        canvas.clearSoftKeys();
                        actionDone = false;
                        if (layerStage == 0) {
                            layer.finish();
                        }
                        layer.finish();
                        refreshInput();
                        return;
                    }
                    // finishLayer may already have advanced the area or ended the level. Play
                    // resumes unless state is 2.
                    finishLayer();
                    resetCamera();
                    if (state != 2) {
                        changeState(6);
                        enterState();
                        return;
                    }
                    break;
                }
                // A confirm press on a held layer shows the next 3 lines of text. On the last page
                // it sets phase 1 and finishes the layer.
                if (keyType != 2 && (keyCode & 0x1020) == 0) {
                    break;
                }
                canvas.clearSoftKeys();
                GameCanvas.clearKeyState(4128);
                actionDone = false;
                if (layer.isHeld()) {
                    if (gc.lineCount - lineOffset > 3) {
                        lineOffset += 3;
                    } else {
                        layer.phase = 1;
                        layer.finish();
                    }
                    refreshInput();
                    return;
                }
                break;
            case 8:
                // Dismissing a message closes the overlay bar. Play continues unless the message
                // finished the level (pendingFinish) or the boss of a boss area is in state 32768.
                if (keyType != 8 && (keyCode & 0x1020) == 0) {
                    break;
                }
                canvas.clearSoftKeys();
                GameCanvas.clearKeyState(4128);
                startFade();
                if (!pendingFinish && (!isBossArea() || boss.state != 32768)) {
                    changeState(6);
                    return;
                }
                // After a finish, score becomes the running score plus bonusCount; otherwise it is
                // 1 or 0 depending on whether the boss is type 2.
                score = pendingFinish ? score + bonusCount : boss.type == 2 ? 1 : 0;
                // Banks the area's pending points and pickups. The last level then plays the
                // outcome slideshow after a fade, and other levels go straight to state 9.
                commitPoints();
                commitPickups();
                canvas.updateLastLevelFlag();
                if (canvas.atLastLevel) {
                    setPendingState(13);
                } else {
                    changeState(9);
                }
                enterState();
                return;
            case 13:
                handleOutcome(keyCode, keyType);
                return;
            default:
                break;
        }
    }

    /**
     * Help view: the back key (keyType 4) returns to the leave menu, and other keys scroll the
     * help list.
     */
    private void handleIntro(int keyCode, int keyType) {
        GameCanvas gc = canvas;
        if (keyType == 4) {
            gc.clearSoftKeys();
            changeState(11);
            return;
        }
        gc.scrollList(keyCode, keyType);
    }

    /**
     * keyType 4 or 1 opens the pause menu with its first item selected, and keyType 64 is ignored.
     * Other keys go to the player, except on stage 4 once the run has ended through bonusFlag or
     * more than 3 in bonusCount.
     */
    private void handleGameKey(int keyCode, int keyType) {
        GameCanvas gc = canvas;
        if (keyType != 4 && keyType != 1) {
            if (keyType == 64) {
                return;
            }
            if (!isStage4() || !bonusFlag && bonusCount <= 3) {
                player.handleEvent(keyCode);
            }
            return;
        }
        gc.clearSoftKeys();
        openPauseMenu();
        MenuScreen.setSelectedIndex(pauseMenu, (short) 0);
    }

    /**
     * Arrows scroll the level description. Once loading is complete, a confirm press marks the
     * screen loaded, fades in and starts play.
     */
    private void handleTitleKey(int keyCode, int keyType) {
        GameCanvas gc = canvas;
        gc.scrollByKeys(keyCode);
        if (loadPercent == 100 && ((keyCode & 0x1020) != 0 || keyType == 2)) {
            loaded = true;
            gc.setFadeRect(0, 0, gc.getWidth(), gc.getHeight());
            gc.fadeIn();
            // hasDestination starts the area's destination layer when it has one, and that layer
            // then sets the state. Otherwise play begins directly.
            if (!hasDestination()) {
                changeState(6);
            }
            // Level music: sound 5 for a boss area, 19 for a timed area, and 14 otherwise.
            // isBossArea is tested first because hasTimeLimit is also true for the boss marker.
            if (isBossArea()) {
                canvas.playSound(5, 1);
            } else if (hasTimeLimit()) {
                canvas.playSound(19, 1);
            } else {
                canvas.playSound(14, 1);
            }
        }
        gc.clearSoftKeys();
        GameCanvas.resetKeyState();
    }

    /**
     * Each frame runs in this order: finish loading, apply the queued state, apply a pending
     * fade-driven change, advance the overlay bar, then run the per-state update.
     */
    public final void update(int dt) {
        GameCanvas gc = canvas;
        stateTicks += dt;
        if (!loaded) {
            updateLoading(dt);
            return;
        }
        // Applies a state queued by changeState during the previous frame's keys or updates.
        if (nextState != -1) {
            enterState();
        }
        // pendingChange waits until the canvas is not fading and its fade-out has completed. The
        // frame then only switches state and fades back in, so no state update runs that frame.
        if (!gc.fading && gc.isFadeDone() && pendingChange != 0) {
            changeState(pendingChange);
            gc.fadeIn();
            pendingChange = 0;
            gc.setSoftKeyActions(0, 0);
            return;
        }
        // The overlay bar only animates while the canvas itself is not fading.
        if (fading && !canvas.fading) {
            updateFade(dt);
        }
        switch (state) {
            case 1:
                gc.updateScrollbars(dt);
                break;
            case 6:
                updateGame(dt);
                return;
            case 7:
                updateLayer(dt);
                return;
            case 10:
                gc.scrollToItem(dt);
                return;
            case 11:
                return;
            case 13:
                // Restarts the slideshow music if it has stopped.
                if (!canvas.soundManager.isPlaying(10)) {
                    canvas.playSound(10, -1);
                }
                advanceTimer(dt);
                return;
            default:
                break;
        }
    }

    /**
     * Loads one piece of the level each time loadDelay runs out. loadPercent marks the stage
     * reached: 5 for the image bank, 10 for the pools, 15 for the tile image, 20 for the tile map,
     * 25 to 99 for the load-table images, and 100 once everything is finished.
     */
    private void updateLoading(int dt) {
        GameCanvas gc = canvas;
        ImageBank bank = gc.uiAtlas;
        if (loadDelay <= 0 && loadPercent < 100) {
            int levelID = gc.selectedIndex;
            // Collects garbage and yields before each step, since steps allocate large arrays and
            // images.
            GameCanvas.gcAndYield();
            if (loadPercent < 5) {
                try {
                    gc.moreGames = null;
                    bank.loadBank(gc.loader, LEVEL_STATS[levelID][12]);
                    // If the bank load throws, loadPercent stays below 5, so the step runs again
                    // after the next delay.
                    loadPercent = 5;
                } catch (Exception e) {
                }
            } else if (loadPercent < 10) {
                // Entities 0 to 32 start as plain GameObjects, and index 33 is the Tank that
                // setupPlayer makes the player.
                GameObject[] array = new GameObject[34];
                for (int i = 33; i >= 0; i--) {
                    GameObject e = i == 33 ? new Tank(bank) : new GameObject(bank);
                    e.screen = this;
                    array[i] = e;
                }
                entities = array;
                setupPlayer();
                Walker[] pool = new Walker[50];
                for (int i = 49; i >= 0; i--) {
                    Walker obstacle = new Walker(bank);
                    obstacle.screen = this;
                    pool[i] = obstacle;
                }
                obstacles = pool;
                // Entities take slots 0 to 33 and obstacles take slots 34 to 83, and each object's
                // slot is set to match its position.
                Sprite[] all = new Sprite[84];
                System.arraycopy(array, 0, all, 0, 34);
                System.arraycopy(pool, 0, all, 34, 50);
                for (int i = 83; i >= 0; i--) {
                    all[i].slot = i;
                }
                sprites = all;
                levelIndex = 0;
                loadPercent = 10;
            } else if (loadPercent < 15) {
                // This image becomes the tile set of the TileMap built in the next step.
                loadedImage = gc.loader.loadImage(LEVEL_STATS[levelID][4]);
                loadPercent = 15;
            } else if (loadPercent < 20) {
                TileMap tileMap = new TileMap(LEVEL_STATS[levelID][5], loadedImage);
                setupMap(tileMap);
                map = tileMap;
                loadPercent = 20;
            } else if (loadPercent < 25) {
                loadPercent = 25;
            } else if (loadPercent < 99) {
                int count = 0;
                // Entries whose flags share no bit with the level's two masks (columns 8 and 9)
                // are skipped in the same step. The step ends after one image is loaded, or after
                // a load fails; a failed entry is retried next step without advancing loadIndex.
                while (count < 1 && loadIndex < GameCanvas.loadTableLength) {
                    int idx = loadIndex << 1;
                    int imgIcon = GameCanvas.loadTable[idx + 0];
                    int loadFlags = GameCanvas.loadTable[idx + 1];
                    int extra = LEVEL_STATS[levelID][9];
                    int mask = LEVEL_STATS[levelID][8] | extra;
                    boolean retry = false;
                    if ((loadFlags & mask) != 0) {
                        if (gc.uiAtlas.load(gc.loader, imgIcon)) {
                            count++;
                        } else {
                            retry = true;
                        }
                    }
                    if (!retry) {
                        loadIndex++;
                    }
                    // Progress moves from 25 toward 99 over the table. With 40 entries, loadIndex
                    // 20 and one image loaded, it gives 25 + 74 * 21 / 40 = 63.
                    loadPercent = 25 + 74 * (count + loadIndex) / GameCanvas.loadTableLength;
                    if (retry) {
                        break;
                    }
                }
            } else {
                // Final step: finishes the bank, lays out the HUD, enters the requested start
                // state or starts area 0, snaps the camera, and enables the soft keys.
                gc.uiAtlas.finishLoad(gc.loader);
                layoutHud();
                if (startState != -1) {
                    changeState(startState);
                } else {
                    startLevel();
                }
                resetCamera();
                loadPercent = 100;
                gc.setSoftKeyActions(0, 2);
            }
            // poll again after a short pause while loading, then stop
            loadDelay = loadPercent < 100 ? 64 : Integer.MAX_VALUE;
        } else {
            loadDelay -= dt;
        }
        gc.updateScrollbars(dt);
    }

    /**
     * Queues a state change. Asking for the current state is ignored, except for 13, which the
     * slideshow re-enters for each phase. refreshInput sets the soft keys from the queued state.
     */
    private void changeState(int s) {
        if (state == s && state != 13) {
            return;
        }
        nextState = s;
        refreshInput();
    }

    /**
     * Applies nextState, restarts stateTicks, clears all key state and soft keys, and then runs
     * the entry work for the new state.
     */
    private void enterState() {
        GameCanvas gc = canvas;
        state = nextState;
        stateTicks = 0;
        nextState = -1;
        GameCanvas.resetKeyState();
        gc.clearSoftKeys();
        gc.keyCount = 0;
        switch (state) {
            // Entering state 1 requests the intro image and resets the scrollbars, and errors are
            // only printed.
            case 1:
                try {
                    if (!gc.uiAtlas.load(gc.loader, 9)) {
                        System.out.println("Error reading image data");
                    }
                } catch (Exception exception) {
                    System.out.println("failed to load the intro image");
                }
                gc.initScrollbars();
                menuOpen = false;
                return;
            // Hands over to another screen using the arguments from setPendingArgs.
            case 2:
                gc.switchScreen(pendingArg1, pendingArg2);
                return;
            // The result dialog wraps its text to the menu content width.
            case 4:
                gc.wrapItemText(resultText, MenuScreen.getContentWidth());
                return;
            // Reloads the current area from scratch and queues play. The break leaves nextState at
            // 6 for the next update to apply.
            case 5:
                loadLevel(levelIndex);
                changeState(6);
                break;
            case 6:
                // Play needs image 9 prepared. If that fails, only an error is printed.
                if (!gc.uiAtlas.prepare(9)) {
                    System.out.println("Error reading image data");
                    return;
                }
                break;
            case 7:
            case 8:
                return;
            // End of level. When canvas.focus is 1, totals are stored, experience is awarded and
            // the next level is unlocked (levelIndex on the canvas only grows), then the data is
            // saved. The last level instead sets the canvas level index to levelCount() + 1.
            case 9:
                if (canvas.focus == 1) {
                    storePickups();
                    GameCanvas.awardExperience();
                    storePoints();
                    gc.updateLastLevelFlag();
                    if (gc.selectedIndex == 0) {
                        int nextId = gc.selectedIndex + 1;
                        System.out.println("AAAAAAAAAAAAAAAAAAAAAA");
                        gc.setSelectedIndex(nextId);
                        byte mode = gc.levelIndex;
                        System.out.println(new StringBuffer(String.valueOf(nextId)).append("------------").append(mode).toString());
                        if (mode < nextId) {
                            gc.setLevelIndex(nextId);
                        }
                        setPendingArgs(1, 16);
                    } else if (gc.atLastLevel) {
                        canvas.setLevelIndex(levelCount() + 1);
                        setPendingArgs(1, -1);
                    } else {
                        int nextId = gc.selectedIndex + 1;
                        byte mode = gc.levelIndex;
                        if (mode < nextId) {
                            gc.setLevelIndex(nextId);
                        }
                        setPendingArgs(1, 16);
                    }
                    gc.saveData();
                    return;
                }
                // Otherwise level 0 clears its counters and leaves with argument -1, and any other
                // level leaves with 16.
                if (gc.selectedIndex == 0) {
                    resetPoints();
                    resetPickups();
                    setPendingArgs(1, -1);
                    return;
                }
                gc.updateLastLevelFlag();
                setPendingArgs(1, 16);
                return;
            case 10:
                return;
            case 11:
                buildLeaveMenu();
                return;
            case 12:
                buildRestartMenu();
                return;
            // A pending phase step increments the phase. A fresh entry starts the music loop and
            // begins at phase 0.
            case 13:
                if (phaseAdvance) {
                    phaseIndex++;
                    phaseAdvance = false;
                } else {
                    canvas.playSound(10, -1);
                    phaseIndex = 0;
                }
                setPhaseText();
                return;
            default:
                break;
        }
    }

    /**
     * Frames the player and the boss together, 27 pixels above the player (1769472 is 27 << 16).
     * Passing false centres on the player alone.
     */
    private void aimCamera(boolean towardHelper) {
        int ty = player.posY - 1769472;
        int px = player.posX >> 16;
        int diff = (boss.posX >> 16) - px;
        if (!towardHelper) {
            diff = 0;
        }
        // Within 150 pixels the camera takes the midpoint, and beyond that it leads 75 pixels
        // toward the boss. With the player at 100 and the boss at 180 it aims at 140; with the
        // boss at 400 it aims at 175.
        setCamera((Math.abs(diff) > 150 ? px + (diff < 0 ? -75 : 75) : px + diff / 2) << 16, ty);
    }

    /**
     * Picks the desired camera point: a followed sprite if one is set, otherwise 27 pixels above
     * the player, shifted by the player's current action.
     */
    private void computeCamera() {
        Tank tank = player;
        int dx = tank.posX;
        int dy = tank.posY - 1769472;
        if (follow != null) {
            if ((followMode & 1) != 0) {
                dx = follow.posX;
            }
            if ((followMode & 2) != 0) {
                dy = follow.posY;
            }
        } else if (tank.isFighting()) {
            // Fighting leads 20 percent of the screen width along the facing (48 pixels on a
            // 240-pixel screen, to the left when dir is 1) and drops by 15 percent of the height.
            // Pushing, charging and sprinting only lower the view, by 40, 55 and 30 percent.
            int offset = canvas.getWidth() * 20 / 100 << 16;
            dx += tank.dir == 1 ? -offset : offset;
            dy += canvas.getHeight() * 15 / 100 << 16;
        } else if (tank.isPushing()) {
            dy += canvas.getHeight() * 40 / 100 << 16;
        } else if (tank.isCharging()) {
            dy += canvas.getHeight() * 55 / 100 << 16;
        } else if (tank.isSprinting()) {
            dy += canvas.getHeight() * 30 / 100 << 16;
        } else if (!tank.isHeavy() && !tank.isSpecial()) {
            int offset = canvas.getWidth() * 20 / 100 << 16;
            dx += tank.dir == 1 ? -offset : offset;
        }
        desiredX = dx;
        // While the player reports isPastTarget, the vertical target is frozen at its previous
        // value.
        if (!tank.isPastTarget()) {
            desiredY = dy;
        }
    }

    /**
     * Records the request, then clamps it so the view stays inside the current area. The left and
     * right edges lie centerX pixels from the camera. topMargin and bottomMargin put the area's
     * top and bottom at the view's edges.
     */
    private void setCamera(int exitX, int exitY) {
        targetX = exitX;
        targetY = exitY;
        short[] bounds = map.areas;
        int cur = levelIndex * 10;
        int minX = bounds[cur + 0] << 16;
        int maxX = bounds[cur + 2] << 16;
        int minY = bounds[cur + 1] << 16;
        int maxY = bounds[cur + 3] << 16;
        // During the first 100 ms after an area change, the bounds are a blend of the previous
        // area's and the new area's. At levelProgress 25, for example, they are 75 percent
        // previous and 25 percent new, so the camera does not jump.
        if (levelIndex > 0 && levelProgress < 100) {
            int prev = (levelIndex - 1) * 10;
            int prevMinX = bounds[prev + 0] << 16;
            int prevMaxX = bounds[prev + 2] << 16;
            int prevMinY = bounds[prev + 1] << 16;
            int prevMaxY = bounds[prev + 3] << 16;
            int progress = FixedMath.div(levelProgress, 100);
            int blend = 65536 - progress;
            minX = FixedMath.mul(prevMinX, blend) + FixedMath.mul(minX, progress);
            maxX = FixedMath.mul(prevMaxX, blend) + FixedMath.mul(maxX, progress);
            minY = FixedMath.mul(prevMinY, blend) + FixedMath.mul(minY, progress);
            maxY = FixedMath.mul(prevMaxY, blend) + FixedMath.mul(maxY, progress);
        }
        // With centerX 120 and an area from x 0 to 1000, camX is kept between 120 and 880 pixels.
        int lowX = minX + (centerX << 16);
        int highX = maxX - (centerX << 16);
        int lowY = minY + (topMargin << 16);
        int highY = maxY - (bottomMargin << 16);
        if (exitX < lowX) {
            exitX = lowX;
        }
        if (exitX > highX) {
            exitX = highX;
        }
        if (exitY < lowY) {
            exitY = lowY;
        }
        if (exitY > highY) {
            exitY = highY;
        }
        camX = exitX;
        camY = exitY;
    }

    /**
     * Parts of the overlay bar height beyond 15 and beyond 32 pixels. updateLayer offsets the
     * layer by their difference, so a 48-pixel bar gives 33 - 16 = 17.
     */
    private int getLeftPadding() {
        int padding = 0;
        int height;
        if (fading && (height = overlayHeight()) > 15) {
            padding = 0 + (height - 15);
        }
        return padding;
    }

    private int getRightPadding() {
        int padding = 0;
        int height;
        if (fading && (height = overlayHeight()) > 32) {
            padding = 0 + (height - 32);
        }
        return padding;
    }

    /**
     * Jumps the camera straight to the desired point with no blend. The speed from before the jump
     * is kept in lastVel while the current speed is zeroed.
     */
    private void resetCamera() {
        computeCamera();
        levelProgress = 100;
        setCamera(desiredX, desiredY);
        lastVelX = velX;
        lastVelY = velY;
        velX = 0;
        velY = 0;
    }

    /**
     * Eases the camera toward the desired point, one axis at a time, in 16.16 pixels per
     * millisecond.
     */
    private void updateScrollPos(int dt) {
        int x1 = camX;
        int y1 = camY;
        computeCamera();
        int ddx = FixedMath.toInt(desiredX - x1);
        int ddy = FixedMath.toInt(desiredY - y1);
        // The speed grows by 65 per ms while the target stays ahead in the direction of the last
        // motion. A reversal, or reaching the target while moving, sets a fixed 1966 the other
        // way. If both the distance and the last speed are zero, the speed is left unchanged.
        if (ddx > 0 && lastVelX > 0) {
            velX += 65 * dt;
        } else if (ddx <= 0 || lastVelX > 0) {
            if (ddx < 0 && lastVelX < 0) {
                velX -= 65 * dt;
            } else if (ddx < 0 && lastVelX >= 0) {
                velX = -1966;
            } else if (ddx == 0 && lastVelX > 0) {
                velX = -1966;
            } else if (ddx == 0 && lastVelX < 0) {
                velX = 1966;
            }
        } else {
            velX = 1966;
        }
        // Horizontal speed is capped at 13107, about 0.2 pixels per ms, and vertical speed at
        // 26214, about 0.4. From 1966, with 16 ms frames adding 1040 each, the horizontal cap is
        // reached after about 11 frames.
        if (velX < -13107) {
            velX = -13107;
        }
        if (velX > 13107) {
            velX = 13107;
        }
        if (ddy > 0 && lastVelY > 0) {
            velY += 65 * dt;
        } else if (ddy <= 0 || lastVelY > 0) {
            if (ddy < 0 && lastVelY < 0) {
                velY -= 65 * dt;
            } else if (ddy < 0 && lastVelY >= 0) {
                velY = -1966;
            } else if (ddy == 0 && lastVelY > 0) {
                velY = -1966;
            } else if (ddy == 0 && lastVelY < 0) {
                velY = 1966;
            }
        } else {
            velY = 1966;
        }
        if (velY < -26214) {
            velY = -26214;
        }
        if (velY > 26214) {
            velY = 26214;
        }
        // A step that would pass the desired point stops on it, so the camera never overshoots.
        int nextX = x1 + velX * dt;
        int nextY = y1 + velY * dt;
        if (velX > 0 && nextX > desiredX || velX < 0 && nextX < desiredX) {
            nextX = desiredX;
        }
        if (velY > 0 && nextY > desiredY || velY < 0 && nextY < desiredY) {
            nextY = desiredY;
        }
        lastVelX = velX;
        lastVelY = velY;
        // Also advances the bound blend that setCamera applies after an area change.
        levelProgress += dt;
        setCamera(nextX, nextY);
    }

    public final void setFollow(Sprite k1, int aw1) {
        follow = k1;
        followMode = aw1;
    }

    /**
     * Screen offset for world x, so that screen x = offset + (worldX >> 16). spawnPoints uses it
     * to place the point icon.
     */
    public final int getCenterOffsetX() {
        return 0 + (viewWidth >> 1) - (camX >> 16);
    }

    public final int getCenterOffsetY() {
        return 0 + anchorY - (camY >> 16);
    }

    /**
     * Converts 16.16 world coordinates to whole pixels.
     */
    public static int toCellX(int ax) {
        return ax >> 16;
    }

    public static int toCellY(int ax) {
        return ax >> 16;
    }

    /**
     * Gives the tile map the whole view, with buffering off, so paintMap draws it directly each
     * frame.
     */
    private static void setupMap(TileMap tileMap) {
        tileMap.setViewport(0, 0, viewWidth, viewHeight);
        tileMap.setBuffered(false);
    }

    /**
     * Chooses the soft-key settings passed to the canvas from menuOpen and the queued state, then
     * clears all key state.
     */
    private void refreshInput() {
        int postChange = 0;
        int leads = 0;
        // With the menu open, the result dialog (4) gets 256 and 128, and the help state gets 4
        // and 0. Every other queued state gets 4 and 16.
        if (menuOpen) {
            if (nextState == 11) {
                postChange = 4;
                leads = 16;
            } else if (nextState == 12) {
                postChange = 4;
                leads = 16;
            } else if (nextState == 10) {
                postChange = 4;
                leads = 0;
            } else if (nextState != 4) {
                postChange = 4;
                leads = 16;
            } else {
                postChange = 256;
                leads = 128;
            }
        } else {
            switch (nextState) {
                case 4:
                    postChange = 256;
                    leads = 128;
                    break;
                case 6:
                    postChange = 1;
                    leads = 0;
                    break;
                // For a layer, the first value is 0 at the level's final exit layer (its kind
                // equals the area's exit layer in the last area). Otherwise it is 4096, the same
                // value handleKey checks as keyType in state 7. The second value is 2 only for a
                // held layer that is not the goal.
                case 7: {
                    short stageIndex = map.areas[levelIndex * 10 + 9];
                    int lastStage = map.getAreaCount() - 1;
                    boolean atGoal = layer.kind == stageIndex && levelIndex == lastStage;
                    postChange = atGoal ? 0 : 4096;
                    leads = !atGoal && layer.isHeld() ? 2 : 0;
                    break;
                }
                case 8:
                    postChange = 0;
                    leads = 8;
                    break;
                case 13:
                    postChange = 0;
                    leads = 2;
                    break;
                default:
                    break;
            }
        }
        // Called during a running layer with nothing queued, the layer values are recomputed. Here
        // a held layer always gets 2.
        if (state == 7 && nextState == -1) {
            short stageIndex = map.areas[levelIndex * 10 + 9];
            int lastStage = map.getAreaCount() - 1;
            boolean atGoal = layer.kind == stageIndex && levelIndex == lastStage;
            postChange = atGoal ? 0 : 4096;
            leads = layer.isHeld() ? 2 : 0;
        }
        canvas.clearSoftKeys();
        GameCanvas.resetKeyState();
        canvas.setSoftKeyActions(postChange, leads);
    }

    /**
     * Stores the box as left, top, right, bottom plus flags and damage. Boxes beyond 16 in one
     * frame are dropped, and resolveCollisions clears the list each frame.
     */
    public final void addHitBox(int[] rect, int flags, int damage, Sprite source) {
        if (hitCount < 16) {
            int j = hitCount * 6;
            int[] boxes = hitBoxes;
            boxes[j + 0] = rect[0];
            boxes[j + 1] = rect[1];
            boxes[j + 2] = rect[0] + rect[2];
            boxes[j + 3] = rect[1] + rect[3];
            boxes[j + 4] = flags;
            boxes[j + 5] = damage;
            hitSprites[hitCount] = source;
            hitCount++;
        }
    }

    /**
     * Checks the ending conditions first, then runs the frame. Collisions are resolved for the
     * boxes queued by the last update, then sprites update and queue new boxes, then the camera,
     * triggers, HUD timers and flash are updated. The area exit is checked last.
     */
    private void updateGame(int dt) {
        if (menuOpen) {
            return;
        }
        // Each ending condition queues the result dialog with its title and text ids and plays
        // sound 9. The rest of the frame still runs, because the state only changes on the next
        // update.
        if (timeUp) {
            changeState(4);
            leftAction = 0;
            rightAction = 2;
            resultTitle = 89;
            resultText = 86;
            canvas.playSound(9, 1);
        } else if (isStage4() && bonusFlag) {
            changeState(4);
            leftAction = 0;
            rightAction = 2;
            resultTitle = 90;
            resultText = 134;
            canvas.playSound(9, 1);
        } else if (isStage4() && bonusCount > 3) {
            changeState(4);
            leftAction = 0;
            rightAction = 2;
            resultTitle = 90;
            resultText = 133;
            canvas.playSound(9, 1);
        } else if (player.isExpired()) {
            changeState(4);
            leftAction = 0;
            rightAction = 2;
            resultTitle = 90;
            resultText = 85;
            canvas.playSound(9, 1);
        } else if (pendingSpecial) {
            changeState(4);
            leftAction = 0;
            rightAction = 2;
            resultTitle = 90;
            resultText = 161;
            canvas.playSound(9, 1);
        }
        resolveCollisions();
        updateSprites(dt);
        updateScrollPos(dt);
        checkTriggers();
        updateRound(dt);
        if (hasBoss && !menuOpen && boss != null && boss.state == 16384) {
            updateFlashTimer(dt);
        }
        checkExit();
    }

    /**
     * Makes the Tank at entities[33] the player and faces it along the level's direction column.
     */
    private void setupPlayer() {
        Tank tank = (Tank) entities[33];
        player = tank;
        tank.setType(-1);
        tank.dir = (byte) LEVEL_STATS[canvas.selectedIndex][10];
    }

    /**
     * Tests each queued box against every sprite with flag 1 or 2048 that accepts the box's mask
     * and is not the box's owner. Overlap is inclusive on all edges.
     */
    private void resolveCollisions() {
        Sprite[] array = sprites;
        Sprite[] sources = hitSprites;
        Sprite first = sources[0];
        int arrayLength = array.length;
        int[] boxes = hitBoxes;
        for (int pass = 0; pass < 2; pass++) {
            for (int hitIdx = hitCount - 1; hitIdx >= 0; hitIdx--) {
                int boxIdx = hitIdx * 6;
                Sprite moving = sources[hitIdx];
                int mask = boxes[boxIdx + 4];
                // Pass 0 handles boxes without flag 0x10. Pass 1 handles boxes with that flag
                // whose owner is still alive, not dead and not disabled.
                if (pass == 0 ? (mask & 0x10) == 0 : (mask & 0x10) != 0 && moving.alive && !moving.isDead() && !moving.isDisabled()) {
                    int left = boxes[boxIdx + 0];
                    int top = boxes[boxIdx + 1];
                    int right = boxes[boxIdx + 2];
                    int bottom = boxes[boxIdx + 3];
                    int damage = boxes[boxIdx + 5];
                    Sprite bestEnemy = null;
                    int bestDamage = 0;
                    int bestDist = 0;
                    int bestLeft = 0;
                    int bestTop = 0;
                    int bestRight = 0;
                    int bestBottom = 0;
                    for (int j = arrayLength - 1; j >= 0; j--) {
                        Sprite enemy = array[j];
                        if ((enemy.hasFlag(1) || enemy.hasFlag(2048)) && enemy.canBeHitBy(mask) && enemy != moving) {
                            int objLeft = (enemy.posX >> 16) + enemy.boundsX;
                            int objTop = (enemy.posY >> 16) + enemy.boundsY;
                            int objRight = objLeft + enemy.boundsW;
                            int objBottom = objTop + enemy.boundsH;
                            // A box owned by the player (type -1) only remembers the overlapping
                            // sprite with the smallest distance. Boxes from any other owner hit
                            // every overlapping sprite at once.
                            if (left <= objRight && right >= objLeft && top <= objBottom && bottom >= objTop) {
                                if (moving.type == -1) {
                                    // the player hits only the nearest target
                                    if (bestEnemy == null) {
                                        bestDamage = damage;
                                        bestEnemy = enemy;
                                        bestDist = Math.abs(enemy.getDistance() >> 16);
                                        bestLeft = objLeft;
                                        bestTop = objTop;
                                        bestRight = objRight;
                                        bestBottom = objBottom;
                                    } else {
                                        int dist = Math.abs(enemy.getDistance() >> 16);
                                        if (dist < bestDist) {
                                            bestEnemy = enemy;
                                            bestDist = dist;
                                            bestLeft = objLeft;
                                            bestTop = objTop;
                                            bestRight = objRight;
                                            bestBottom = objBottom;
                                        }
                                    }
                                } else {
                                    enemy.onHit(damage, moving);
                                    // Hit effects spawn at the centre of the overlap in 16.16. A
                                    // box from 10 to 30 against a sprite from 20 to 50 overlaps 20
                                    // to 30, and (20 + 30) << 15 puts the effect at pixel 25.
                                    int blendX = Math.max(left, objLeft) + Math.min(right, objRight) << 15;
                                    int blendY = Math.max(top, objTop) + Math.min(bottom, objBottom) << 15;
                                    // When the player is hit, the effect depends on the type of
                                    // the owner of the first queued box and on whether the player
                                    // is fighting. Rider-type owners (-3, -4, -5) also look at
                                    // their pending command.
                                    if (enemy.type == -1) {
                                        if (first.type == -3) {
                                            if (((Racer) first).pendingCommand() == 0) {
                                                if (((Tank) enemy).isFighting()) {
                                                    spawnEffect(-19, enemy.posX, enemy.posY - (enemy.boundsH << 16));
                                                } else {
                                                    spawnEffect(-9, blendX, blendY);
                                                }
                                            } else if (((Tank) enemy).isFighting()) {
                                                spawnEffect(enemy.dir == 2 ? -10 : -11, enemy.posX, blendY);
                                            } else {
                                                spawnEffect(enemy.dir == 2 ? -12 : -13, enemy.posX, blendY);
                                            }
                                        } else if (first.type != -4 && first.type != -5) {
                                            if (first.type == -2) {
                                                if (((Tank) enemy).isFighting()) {
                                                    spawnEffect(-19, blendX, blendY);
                                                } else {
                                                    spawnEffect(-9, blendX, blendY);
                                                }
                                            } else if (first.type == 0 || first.type == 1 || first.type == 2) {
                                                spawnEffect(-19, blendX, blendY);
                                            }
                                        } else if (((Racer) first).pendingCommand() == 0) {
                                            if (((Tank) enemy).isFighting()) {
                                                spawnEffect(-19, enemy.posX, enemy.posY - (enemy.boundsH << 16));
                                            } else {
                                                // 655360 is 10 << 16, so this effect is drawn 10
                                                // pixels higher.
                                                spawnEffect(-9, blendX, blendY - 655360);
                                            }
                                        } else {
                                            spawnEffect(enemy.dir == 2 ? -12 : -13, enemy.posX, blendY);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The nearest target of a player box is hit only for the box at index 0 in
                    // pass 0. A type 1 target in state 2048 shows a facing-dependent effect
                    // instead of the generic one.
                    if (hitIdx == 0 && pass == 0 && bestEnemy != null) {
                        bestEnemy.onHit(bestDamage, player);
                        if (bestEnemy.type == 1 && bestEnemy.state == 2048) {
                            spawnEffect(bestEnemy.dir == 2 ? -25 : -24, bestEnemy.posX, bestEnemy.posY);
                        } else {
                            spawnEffect(-9, Math.max(left, bestLeft) + Math.min(right, bestRight) << 15,
                                    Math.max(top, bestTop) + Math.min(bottom, bestBottom) << 15);
                        }
                    }
                }
            }
        }
        // All boxes are consumed, so the next frame starts empty.
        hitCount = 0;
    }

    /**
     * Starts the selected level at area 0: loads its per-area tables, clears points and pickups,
     * reloads the area and resets score. Stage 7 also schedules a badge-strip reset that matches
     * the area.
     */
    private void startLevel() {
        int levelID = canvas.selectedIndex;
        currentShorts = LEVEL_SHORTS[levelID];
        currentBytes = LEVEL_BYTES[levelID];
        levelIndex = 0;
        timeOffset = 0;
        resetPoints();
        resetPickups();
        loadLevel(levelIndex);
        score = 0;
        if (isStage7()) {
            badges = 0;
            if (levelIndex == 1) {
                badgeResetPending = true;
                badgeResetMode = 4;
                tickCounter = bonusBase;
            } else {
                if (levelIndex != 0) {
                    return;
                }
                badgeResetPending = true;
                badgeResetMode = 8;
                bonusBase = 0;
                tickCounter = 0;
            }
        }
    }

    /**
     * Full reload of one area. The player spawns at the area's start point (bounds 4 and 5) at
     * full health, facing the level direction. All other sprites are released, every table entry
     * for the area is spawned, and the camera snaps into place.
     */
    private void loadLevel(int lvl) {
        levelIndex = lvl;
        timeOffset = 0;
        short[] bounds = map.areas;
        int idx = levelIndex * 10;
        Tank tank = player;
        short startX = bounds[idx + 4];
        short startY = bounds[idx + 5];
        tank.posX = startX << 16;
        // Places the player on the ground under the area's start y.
        tank.snapToGround(startY << 16);
        tank.dir = (byte) LEVEL_STATS[canvas.selectedIndex][10];
        tank.spawn(tank.posX, tank.posY, tank.maxHealth, (byte) LEVEL_STATS[canvas.selectedIndex][10]);
        tank.visible = true;
        clearSpritesExceptPlayer();
        spawnFromTable(true);
        resetCamera();
        attempts++;
    }

    /**
     * Releases every live sprite except the player, and lets the map reset its actors so that
     * one-shot triggers can fire again.
     */
    private final void clearSpritesExceptPlayer() {
        follow = null;
        Sprite[] spriteArray = sprites;
        for (int k = spriteArray.length - 1; k >= 0; k--) {
            Sprite sprite = spriteArray[k];
            if (sprite != player && sprite.alive) {
                relocate(sprite);
            }
        }
        map.resetActors();
    }

    /**
     * Resets the round state and counters, then spawns the area's entries from the map's spawn
     * table and link table. Bit n of an entry's mask means the entry belongs to area n.
     */
    private void spawnFromTable(boolean isBonus) {
        clearRoundState();
        expectedLayer = currentBytes[levelIndex];
        levelProgress = 0;
        timeUp = false;
        resetCounters();
        int frames = map.getSpawnCount();
        short[] frameTable = map.spawns;
        int quads = map.getLinkCount();
        short[] quadTable = map.links;
        int lvl = levelIndex;
        for (int fi = 0; fi < frames; fi++) {
            int idx = fi * 6;
            short flags = frameTable[idx + 5];
            // For area 2, a mask of binary 110 also covers area 1. Such a sprite is still alive
            // after an advance, because clearSpritesDead keeps sprites whose mask covers the new
            // area.
            boolean inPrevious = lvl != 0 && (flags & 1 << lvl - 1) != 0;
            // sprites carried over from the previous stage are spawned only on a full reload
            if ((!inPrevious || isBonus) && (flags & 1 << lvl) != 0) {
                spawnFrame(frameTable, idx, fi);
            }
        }
        // Link entries are four shorts (animation, x, y, mask) and spawn as type -26 obstacles
        // whenever their area bit is set.
        for (int qi = 0; qi < quads; qi++) {
            int idx = qi * 4;
            short flags = quadTable[idx + 3];
            if ((flags & 1 << lvl) != 0) {
                spawnQuad(quadTable, idx, -1);
            }
        }
    }

    /**
     * Spawn rows are six shorts: type, x, y, flags, link and level mask.
     */
    private void spawnFrame(short[] data, int offset, int idx) {
        spawnSprite(data[offset + 0], data[offset + 1] << 16, data[offset + 2] << 16, data[offset + 3], data[offset + 5], data[offset + 4]);
    }

    /**
     * Adds half a pixel (32768 in 16.16) to the tile position. The sprite goes to the entity pool
     * or the obstacle pool depending on its type. Returns null when the chosen pool has no free
     * object.
     */
    private Sprite spawnSprite(int id, int px, int py, int flags, int levelMask, int link) {
        int idx;
        Sprite[] pool;
        if (Sprite.isEntityType(id)) {
            idx = spawnEntity((byte) id, px + 32768, py + 32768, flags);
            // Type 11 spawns three entities at the same point; only the first gets the level mask
            // and link below.
            if (id == 11) {
                spawnEntity((byte) id, px + 32768, py + 32768, flags);
                spawnEntity((byte) id, px + 32768, py + 32768, flags);
            }
            if (idx < 0) {
                return null;
            }
            pool = entities;
        } else {
            if ((idx = spawnObstacle((byte) id, px + 32768, py + 32768, flags)) < 0) {
                return null;
            }
            pool = obstacles;
        }
        Sprite sprite = pool[idx];
        sprite.levelMask = levelMask;
        sprite.setLink(link);
        return sprite;
    }

    /**
     * Returns the first object that is not alive, or -1 when the whole pool is in use. An
     * exception on one element is printed and that element is skipped.
     */
    private static int findFreeSlot(Sprite[] arr) {
        for (int i = 0; i < arr.length; i++) {
            try {
                if (arr[i].alive) {
                    continue;
                }
                return i;
            } catch (Exception e) {
                System.out.println(new StringBuffer("Exc in fnFo ").append(e).toString());
            }
        }
        return -1;
    }

    /**
     * Replaces the free pool object with a new Racer, or a Controllable for types 0 to 2, reusing
     * its draw slot so sprites and entities stay in step. The most recently spawned controllable
     * becomes the boss. Returns -1 when all 34 entities are alive.
     */
    private int spawnEntity(int type, int px, int py, int lookupIndex) {
        int idx;
        if ((idx = findFreeSlot(entities)) < 0) {
            return idx;
        }
        // Takes over the draw slot of the object it replaces.
        int slot = entities[idx].slot;
        if (type != 0 && type != 1 && type != 2) {
            entities[idx] = new Racer(canvas.uiAtlas);
        } else {
            entities[idx] = new Controllable(canvas.uiAtlas);
            boss = (Controllable) entities[idx];
        }
        entities[idx].screen = this;
        entities[idx].slot = slot;
        sprites[slot] = entities[idx];
        GameObject entity = entities[idx];
        entity.posX = px;
        entity.snapToGround(py);
        entity.lookupIndex = lookupIndex;
        entity.index = idx;
        entity.setType(type);
        // New entities go behind the player in the draw order when a free slot allows it.
        moveBack(entity);
        return idx;
    }

    /**
     * The object keeps index -1 rather than its pool position, plays its animation in a loop, and
     * is moved to slot 0 so that it is drawn first, beneath everything else.
     */
    private void spawnQuad(short[] data, int offset, int slotIdx) {
        short animId = data[offset + 0];
        short px = data[offset + 1];
        short py = data[offset + 2];
        short flags = data[offset + 3];
        int idx;
        if ((idx = findFreeSlot(obstacles)) < 0) {
            return;
        }
        Walker ob = obstacles[idx];
        ob.posX = px << 16;
        ob.snapToGround(py << 16);
        ob.levelMask = flags;
        ob.setType(-26);
        ob.index = slotIdx;
        ob.anim.play(animId, true, true);
        moveToFront(ob);
    }

    /**
     * Updates live sprites in draw-slot order.
     */
    private void updateSprites(int dt) {
        Sprite[] ents = sprites;
        for (int i = 0; i < ents.length; i++) {
            Sprite sprite = ents[i];
            if (sprite.alive) {
                sprite.update(dt);
            }
        }
    }

    /**
     * Starts the area's destination layer when bounds entry 8 is zero or more, so checking has a
     * side effect.
     */
    private boolean hasDestination() {
        short dest;
        if ((dest = map.areas[levelIndex * 10 + 8]) >= 0) {
            startLayer(dest);
            return true;
        }
        return false;
    }

    /**
     * A layer requested while one is already running waits in pendingLayer until the overlay bar
     * closes.
     */
    public final void startLayer(int layerIndex) {
        if (state == 7) {
            pendingLayer = layerIndex;
            return;
        }
        player.reset();
        actionDone = false;
        layer = map.getLayer(layerIndex);
        layer.bank = canvas.uiAtlas;
        layer.soundManager = canvas.soundManager;
        // The layer starts at the last camera request and heads for the point computeCamera wants,
        // both in whole pixels.
        layer.setPosition(targetX >> 16, targetY >> 16);
        computeCamera();
        layer.setTarget(desiredX >> 16, desiredY >> 16);
        layer.setLooping(true);
        layerText = layer.getTarget();
        arrow.playing = false;
        lineOffset = 0;
        int arrowId = layer.getArrowId();
        // Layer text is wrapped 20 pixels narrower than the screen, and narrower again by the
        // arrow frame width when the layer shows an arrow.
        if (layerText != -1) {
            int width = canvas.getWidth() - 20;
            if (arrowId != -1) {
                arrow.play(arrowId, true, true);
                width -= canvas.uiAtlas.getFrameWidth(arrowId, 0);
            }
            canvas.wrapItemText(layerText, width);
        }
        // Opens the overlay bar and enters state 7 immediately, without waiting for the next
        // update.
        startFade2();
        changeState(7);
        enterState();
    }

    /**
     * Advances the arrow and the layer, keeps the text and the arrow in step with the layer's
     * target, positions the camera, and ends the layer when it is done.
     */
    private void updateLayer(int dt) {
        arrow.update(dt);
        Layer current = layer;
        current.update(dt);
        // A held layer with text in phase 0 or 1 waits for the player and refreshes the soft keys
        // once. Without text, or in a later phase, it is finished straight away.
        if (current.isHeld() && state == 7) {
            if (current.phase <= 1 && layerText != 0) {
                if (!actionDone) {
                    refreshInput();
                    actionDone = true;
                }
            } else {
                current.phase = 1;
                current.finish();
            }
        }
        // Restarts the arrow animation whenever the layer asks for a different arrow, and stops it
        // when the id is -1.
        int arrowId = current.getArrowId();
        if (!arrow.playing || arrow.animId != arrowId) {
            if (arrowId == -1) {
                arrow.playing = false;
            } else {
                arrow.play(arrowId, true, true);
            }
        }
        // A new target text is rewrapped from its first line, and the soft keys are refreshed for
        // it.
        if (layerText != current.getTarget()) {
            layerText = current.getTarget();
            if (layerText != -1) {
                int scrollWidth = canvas.getWidth() - 20;
                if (arrowId != -1) {
                    scrollWidth -= canvas.uiAtlas.getFrameWidth(arrowId, 0);
                }
                canvas.wrapItemText(layerText, scrollWidth);
                lineOffset = 0;
                refreshInput();
            }
        }
        // Shifts the layer by the overlay bar's size, so its drawing follows the bar as it opens
        // and closes.
        current.offset = getLeftPadding() - getRightPadding();
        int tx = current.getX();
        int ty = current.getY();
        levelProgress += dt;
        // In the boss areas of stages 3 and 8 some layer kinds frame the player and the boss.
        // Every other layer moves the camera to the layer's own position.
        if (isBossArea() && isStage3() && layer.kind == 0) {
            aimCamera(true);
        } else if (isBossArea() && isStage8()) {
            if (layer.kind == 0 && layer.stage < 2 || layer.kind == 1) {
                aimCamera(true);
            } else if (layer.kind == 2) {
                aimCamera(false);
            } else {
                setCamera(tx << 16, ty << 16);
            }
        } else {
            setCamera(tx << 16, ty << 16);
        }
        // The layer ends when it reports finished, or when it is complete while held.
        boolean done = current.isFinished() || current.isComplete() && current.isHeld();
        if (done && state == 7) {
            finishLayer();
        }
    }

    /**
     * Closes the overlay bar. If this layer is the area's exit layer, the last area ends the
     * level, as dismissing a finishing message does, and any other area advances. Otherwise play
     * resumes.
     */
    private void finishLayer() {
        startFade();
        short exitLayer = map.areas[levelIndex * 10 + 9];
        int kind;
        if ((kind = layer.kind) == exitLayer) {
            int lastLevel = map.getAreaCount() - 1;
            if (levelIndex == lastLevel) {
                score += bonusCount;
                commitPoints();
                commitPickups();
                canvas.updateLastLevelFlag();
                if (canvas.atLastLevel) {
                    setPendingState(13);
                } else {
                    changeState(9);
                }
                enterState();
            } else {
                advanceLevel();
            }
        } else {
            changeState(6);
        }
        // Kind 0 only prepares images 82 and 84 and returns.
        if (kind == 0) {
            canvas.uiAtlas.prepare(82);
            canvas.uiAtlas.prepare(84);
            return;
        }
        // When the expected layer ends, type-36 obstacles time out if their mask holds every bit
        // of levelIndex + 1, using the index after any advance above. levelIndex 0 needs bit 0, 1
        // needs bit 1, and 2 needs bits 0 and 1.
        if (kind == expectedLayer) {
            Walker[] obs = obstacles;
            for (int i = 0; i < obs.length; i++) {
                Walker obj = obs[i];
                int unlock;
                if (obj.type == 36 && kind == expectedLayer && ((unlock = levelIndex + 1) & obj.levelMask) == unlock) {
                    obj.onTimeout();
                }
            }
        }
    }

    /**
     * The overlay bar has reached its target height.
     */
    private final boolean isFadeDone() {
        return fadeValue >= fadeMax;
    }

    /**
     * Draws the layer over the map, clipped between a 32-pixel top band and the 15-pixel footer.
     * Sprites are included only if the layer has a backdrop, and the player only if it has an
     * overlay.
     */
    private void paintLayer(Graphics g) {
        GameCanvas c = canvas;
        g.setClip(0, 32, c.getWidth(), c.getHeight() - 32 - 15);
        paintMap(g);
        if (layer.hasBackdrop()) {
            paintSprites(g, false);
        }
        if (layer.hasOverlay()) {
            player.paint(g);
        }
        TileMap tileMap = map;
        // Converts the tile map scroll into a screen offset, so the layer is drawn in world
        // coordinates.
        int ox = -(tileMap.scrollX >> 16) + tileMap.viewX;
        int oy = -(tileMap.scrollY >> 16) + tileMap.viewY;
        layer.draw(g, ox, oy);
        g.setClip(0, 0, c.getWidth(), c.getHeight());
        int fade;
        if ((fade = layer.getFade()) > 0) {
            // Higher layer fade values give darker grey: fade 200 gives v = 55 in each colour
            // channel.
            int v = 255 - fade & 0xff;
            c.drawFadeWithLevel(g, 0, 0, c.getWidth(), c.getHeight(), v << 16 | v << 8 | v);
        }
        if (fading) {
            paintOverlayBar(g);
        }
        // Text is shown only once the bar is fully open, 3 lines from lineOffset. When an arrow
        // plays, the text is shifted right by half the arrow width and the arrow is drawn at the
        // left.
        if (state == 7 && isFadeDone() && layer.getTarget() != -1 && layer.getTarget() != 0) {
            int textY = 24 + ((Font.getDefaultFont().getHeight() >> 1) - 1);
            int textX = c.halfWidth();
            if (arrow.playing) {
                int arrowW = c.uiAtlas.getFrameWidth(arrow.animId, 0) >> 1;
                textX += arrowW;
                arrow.draw(g, 8 + arrowW, 24);
            }
            int linesToShow;
            if ((linesToShow = c.lineCount - lineOffset) > 3) {
                linesToShow = 3;
            }
            c.drawWrappedPage(g, textX, textY, 3, lineOffset, linesToShow);
        }
        // The soft-key bar is redrawn clipped to the footer, after the full-screen fade.
        g.setClip(0, c.getHeight() - 15, c.getWidth(), 15);
        c.drawSoftKeyBar(g, true);
        g.setClip(0, 0, c.getWidth(), c.getHeight());
    }

    /**
     * Opens the bar toward 48 pixels. If the bar was closing, fadeValue is mirrored so the height
     * carries on from where it is. Closing at fadeValue 100 shows 32 pixels, and reopening at 200
     * also gives 32.
     */
    private void startFade2() {
        if (!fading || fadeTarget != 48) {
            fadeValue = fading && fadeTarget == 0 ? 300 - fadeValue : 0;
            fadeMax = 300;
            fadeStart = 0;
            fadeTarget = 48;
            fading = true;
        }
    }

    /**
     * Only a bar that is opening or open starts closing, with fadeValue mirrored the same way. A
     * fully open bar starts its close from 0.
     */
    private void startFade() {
        if (fading && fadeTarget != 0) {
            fadeValue = fadeValue < 300 ? 300 - fadeValue : 0;
            fadeMax = 300;
            fadeStart = 48;
            fadeTarget = 0;
            fading = true;
        }
    }

    /**
     * When a close completes, the bar stops and a layer waiting in pendingLayer starts.
     */
    private void updateFade(int dt) {
        if (fading && !isFadeDone()) {
            fadeValue += dt;
            if (fadeValue >= fadeMax) {
                fadeValue = fadeMax;
                if (fadeTarget == 0) {
                    fading = false;
                    if (pendingLayer != -1) {
                        startLayer(pendingLayer);
                        pendingLayer = -1;
                    }
                }
            }
        }
    }

    /**
     * The bar is drawn 20 pixels taller than the animated height.
     */
    private void paintOverlayBar(Graphics g) {
        int height = overlayHeight();
        height += 20;
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), height);
    }

    /**
     * Steps the flash counter once more than 100 ms have passed, wrapping from 31 to 0.
     */
    private void updateFlashTimer(int dt) {
        flashTimer += dt;
        if (flashTimer > 100) {
            flashIndex = flashIndex + 1 & 0x1f;
            flashTimer = 0;
        }
    }

    /**
     * Fills the screen only on even steps. The colour comes from the step modulo 10: steps 0 and 2
     * use the first colour, 4 and 6 the second, and 8 the third.
     */
    private void paintFlash(Graphics g) {
        if ((flashIndex & 1) == 0) {
            if (flashIndex % 10 < 4) {
                g.setColor(7004671);
            } else if (flashIndex % 10 < 8) {
                g.setColor(39321);
            } else {
                g.setColor(39423);
            }
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * progress is fadeValue / fadeMax as a 16.16 fraction, applied to the distance between start
     * and target. Opening from 0 to 48 at fadeValue 150 gives 24; closing from 48 to 0 at the same
     * value also gives 24.
     */
    private int overlayHeight() {
        int progress = FixedMath.div(fadeValue, fadeMax);
        int range = fadeStart - fadeTarget;
        int offset = progress * range >> 16;
        return range > 0 ? range - offset : -offset;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    /**
     * Also true for the boss-area marker -2; callers test isBossArea first.
     */
    private static boolean hasTimeLimit() {
        return currentShorts[levelIndex] != -1;
    }

    /**
     * True when the current area's LEVEL_SHORTS entry is -2.
     */
    public static final boolean isBossArea() {
        return currentShorts[levelIndex] == -2;
    }

    /**
     * Leaves the area when it is not the last one, the map reports it disabled, and the player
     * stands inside the next area.
     */
    private final void checkExit() {
        int px = player.posX >> 16;
        int py = player.posY >> 16;
        if (levelIndex < map.getAreaCount() - 1 && map.isAreaDisabled(levelIndex) && map.isInsideArea(levelIndex + 1, px, py)) {
            leaveLevel();
        }
    }

    // triggers the next area or its exit layer
    private void leaveLevel() {
        short exitLayer;
        if ((exitLayer = map.areas[levelIndex * 10 + 9]) != -1) {
            startLayer(exitLayer);
        } else {
            advanceLevel();
        }
        // On stage 7, once levelIndex is 1 after the step above, the current badges are saved for
        // a later retry of that area.
        if (isStage7() && levelIndex == 1) {
            savedRank = badges;
        }
    }

    /**
     * Completes the current area. bonusCount goes into score, pending points and pickups are
     * banked, and levelIndex moves on. Sprites that do not belong to the new area are released,
     * its entries are spawned, and its destination layer starts if it has one.
     */
    private void advanceLevel() {
        score += bonusCount;
        commitPoints();
        commitPickups();
        levelIndex++;
        if (levelIndex > 0) {
            // Carries leftover time forward. A 60000 ms limit with 45000 ms used adds 15000 ms to
            // the next area's clock.
            timeOffset = timeLimit - elapsed;
        }
        clearSpritesDead();
        spawnFromTable(false);
        hasDestination();
    }

    /**
     * Releases every live sprite except the player whose mask lacks the current area's bit. With
     * levelIndex 2, a mask of binary 011 is released and binary 110 stays.
     */
    private final void clearSpritesDead() {
        Sprite[] spriteArray = sprites;
        for (int k = spriteArray.length - 1; k >= 0; k--) {
            Sprite sprite = spriteArray[k];
            if (sprite != player && sprite.alive && (sprite.levelMask & 1 << levelIndex) == 0) {
                relocate(sprite);
            }
        }
    }

    /**
     * Puts a fresh pool object into the released sprite's pool index and draw slot, so neither
     * array ever holds null, then releases the old object.
     */
    public final void relocate(Sprite p) {
        int idx = p.slot;
        if (Sprite.isEntityType(p.type)) {
            int k = findEntityIndex(p);
            entities[k] = new GameObject(canvas.uiAtlas);
            sprites[idx] = entities[k];
        } else {
            int k = findObstacleIndex(p);
            obstacles[k] = new Walker(canvas.uiAtlas);
            sprites[idx] = obstacles[k];
        }
        sprites[idx].slot = idx;
        sprites[idx].screen = this;
        p.release();
    }

    /**
     * Finds the sprite by identity in the pool and returns -1 when it is absent.
     */
    private int findEntityIndex(Sprite p) {
        GameObject[] arr = entities;
        int k;
        for (k = 0; k < arr.length && arr[k] != p; k++) {
        }
        if (k < arr.length) {
            return k;
        }
        return -1;
    }

    private int findObstacleIndex(Sprite p) {
        Walker[] arr = obstacles;
        int k;
        for (k = 0; k < arr.length && arr[k] != p; k++) {
        }
        if (k < arr.length) {
            return k;
        }
        return -1;
    }

    /**
     * Fires each inactive map actor that the player touches, unless the player is dead, disabled
     * or heavy. Actor rows are seven shorts: a rectangle at 0 to 3, the message at 5 and the
     * target layer at 6.
     */
    private final void checkTriggers() {
        Tank p = player;
        if (p.isDead() || p.isDisabled() || p.isHeavy()) {
            return;
        }
        int count = map.getActorCount();
        for (int i = count - 1; i >= 0; i--) {
            if (!map.isActorActive(i) && checkSpriteHit(p, i)) {
                short[] st = map.actors;
                int idx = i * 7;
                short msg = st[idx + 5];
                short target = st[idx + 6];
                short[] bd = map.areas;
                int bIdx = levelIndex * 10;
                short tx = bd[bIdx + 6];
                short ty = bd[bIdx + 7];
                // In a boss area, actors with target 0 wait until the boss reaches state 32768.
                // Stage 6 then hides both the boss and the player.
                if (!isBossArea() || boss.state == 32768 || target != 0) {
                    if (isBossArea() && isStage6() && boss.state == 32768) {
                        boss.visible = false;
                        player.visible = false;
                    }
                    map.activateActor(i);
                    // A target layer starts unless LEVEL_FLAGS flags it for this level. Both
                    // flagged layers and isSpecial messages are still shown when vibrateEnabled is
                    // on.
                    if (target != -1 && (!checkFlag(canvas.selectedIndex, target) || canvas.vibrateEnabled)) {
                        startLayer(target);
                    }
                    // Message 175 needs a tickCounter of 6 or more to finish the level. A lower
                    // count sets pendingSpecial, which opens the result dialog on the next update.
                    if (msg == 175) {
                        if (tickCounter < 6) {
                            pendingSpecial = true;
                        } else {
                            handleEvent(msg, true);
                            pendingFinish = true;
                        }
                    } else if (isBossArea() && msg == 203) {
                        boss.reset();
                    } else if (msg != 0 && (!isSpecial(msg) || canvas.vibrateEnabled)) {
                        showMessage(msg);
                    }
                    // When the area's bounds entry 6 is 0 and entry 7 equals this actor's index,
                    // touching it leaves the area, except in the last area.
                    if (tx == 0 && i == ty && levelIndex != map.getAreaCount() - 1) {
                        leaveLevel();
                    }
                }
            }
        }
    }

    /**
     * Builds the message from the text table: the message text, then text 173 when positive is
     * false, then tickCounter, then text 174. It is shown through the message overlay.
     */
    public final void handleEvent(int msgIdx, boolean positive) {
        System.out.println(new StringBuffer("1111").append(msgIdx).toString());
        String msgText = WolverineApp.texts[msgIdx];
        System.out.println(new StringBuffer("2222").append(msgText).toString());
        if (!positive) {
            msgText = new StringBuffer(String.valueOf(msgText)).append(WolverineApp.texts[173]).toString();
            System.out.println(new StringBuffer("3333").append(msgText).toString());
        }
        String withCount = new StringBuffer(String.valueOf(msgText)).append(Integer.toString(tickCounter)).toString();
        System.out.println(new StringBuffer("4444").append(withCount).toString());
        String fullText = new StringBuffer(String.valueOf(withCount)).append(WolverineApp.texts[174]).toString();
        System.out.println(new StringBuffer("-----------------").append(fullText).toString());
        showText(fullText);
        // Badge messages 165 to 172 set bit msg - 164 and make that badge the newest. Message 167,
        // for example, sets bit 3 (0x8) and badgeIndex 3.
        switch (msgIdx) {
            case 165:
                badges |= 0x2;
                badgeIndex = 1;
                break;
            case 166:
                badges |= 0x4;
                badgeIndex = 2;
                break;
            case 167:
                badges |= 0x8;
                badgeIndex = 3;
                break;
            case 168:
                badges |= 0x10;
                badgeIndex = 4;
                break;
            case 169:
                badges |= 0x20;
                badgeIndex = 5;
                break;
            case 170:
                badges |= 0x40;
                badgeIndex = 6;
                break;
            case 171:
                badges |= 0x80;
                badgeIndex = 7;
                break;
            case 172:
                badges |= 0x100;
                badgeIndex = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Converts the actor's corner coordinates into an origin and a size. Corners at x 10 and 40
     * give a width of 30.
     */
    public final boolean checkSpriteHit(Tank p, int triggerIdx) {
        short[] st = map.actors;
        int idx = triggerIdx * 7;
        short y = st[idx + 1];
        short x = st[idx + 0];
        int height = st[idx + 3] - y;
        return p.containsPoint(x, y, st[idx + 2] - x, height);
    }

    /**
     * Tests bit index of the level's LEVEL_FLAGS entry. FLAG_NONE is never treated as set.
     */
    private static boolean checkFlag(int val, int index) {
        return index != FLAG_NONE && (LEVEL_FLAGS[val] & 1 << index) != 0;
    }

    /**
     * Messages listed here are shown only when canvas.vibrateEnabled is on.
     */
    private static boolean isSpecial(int msg) {
        return msg == 94 || msg == 95 || msg == 96 || msg == 97 || msg == 98 || msg == 99 || msg == 100 || msg == 101
                || msg == 102 || msg == 103 || msg == 104 || msg == 105 || msg == 106 || msg == 64 || msg == 65
                || msg == 146 || msg == 147 || msg == 149 || msg == 150 || msg == 151 || msg == 155 || msg == 156
                || msg == 148;
    }

    /**
     * Wraps the text 10 pixels narrower than the screen, opens the overlay bar and queues the
     * message state.
     */
    private void showMessage(int msg) {
        canvas.wrapItemText(msg, canvas.getWidth() - 10);
        startFade2();
        changeState(8);
    }

    private void showText(String str) {
        System.out.println(new StringBuffer("5555").append(str).toString());
        canvas.wrapText(str, canvas.getWidth() - 10);
        startFade2();
        changeState(8);
    }

    /**
     * Text appears only once the overlay bar has fully opened.
     */
    private void paintMessage(Graphics g) {
        if (!isFadeDone()) {
            return;
        }
        canvas.drawWrappedText(g, canvas.halfWidth(), 24, 3);
    }

    /**
     * Spawns an obstacle of the given type at a 16.16 position and places it in draw order by its
     * flags. Returns the pool index, or -1 when all 50 obstacles are in use.
     */
    public final int spawnAnimated(int id, int px, int py) {
        int idx;
        if ((idx = findFreeSlot(obstacles)) < 0) {
            return idx;
        }
        Walker ob = obstacles[idx];
        ob.posX = px;
        ob.placeOnFloor(py, id);
        ob.setType(id);
        ob.index = idx;
        placeObstacle(ob);
        return idx;
    }

    /**
     * Same as spawnAnimated, and also records the spawn table's flags as lookupIndex.
     */
    private int spawnObstacle(int id, int px, int py, int lookupIndex) {
        int idx;
        if ((idx = findFreeSlot(obstacles)) < 0) {
            return idx;
        }
        Walker ob = obstacles[idx];
        ob.posX = px;
        ob.placeOnFloor(py, id);
        ob.setType(id);
        ob.index = idx;
        ob.lookupIndex = lookupIndex;
        placeObstacle(ob);
        return idx;
    }

    // effects go to the back of the draw order, others by their layer flags
    private void placeObstacle(Walker ob) {
        // Flag 8 puts the obstacle after the player (drawn over it). Flag 16 puts it at slot 0,
        // and anything else goes before the player.
        if (ob.type != -8 && ob.type != -9 && ob.type != -10 && ob.type != -11 && ob.type != -12 && ob.type != -13) {
            if (ob.hasFlag(8)) {
                moveForward(ob);
            } else if (ob.hasFlag(16)) {
                moveToFront(ob);
            } else {
                moveBack(ob);
            }
        } else {
            moveToBack(ob);
        }
    }

    private void spawnEffect(int etype, int px, int py) {
        spawnAnimated(etype, px, py);
    }

    /**
     * Swaps the sprite with the first free slot after the player's slot. A sprite already at or
     * after the player's slot, or with no free slot after it, stays where it is.
     */
    private void moveForward(Sprite sp) {
        int p = player.slot;
        int idx;
        if ((idx = sp.slot) >= p) {
            return;
        }
        Sprite[] array = sprites;
        for (int i = p + 1; i < array.length; i++) {
            Sprite current = array[i];
            if (!current.alive) {
                array[i] = sp;
                sp.slot = i;
                current.slot = idx;
                array[idx] = current;
                return;
            }
        }
    }

    /**
     * Swaps the sprite into the nearest free slot below the player. If there is none and the
     * player's own object is not alive, the sprite takes the player's slot.
     */
    private void moveBack(Sprite sp) {
        int p = player.slot;
        int idx;
        if ((idx = sp.slot) <= p) {
            return;
        }
        Sprite[] array = sprites;
        for (int i = p - 1; i >= 0; i--) {
            Sprite current = array[i];
            if (!current.alive) {
                array[i] = sp;
                sp.slot = i;
                current.slot = idx;
                array[idx] = current;
                return;
            }
        }
        if (!array[p].alive) {
            int tmp = sp.slot;
            Sprite current = array[p];
            array[p] = sp;
            sp.slot = p;
            array[tmp] = current;
            current.slot = tmp;
            return;
        }
        new StringBuffer(" not possible to send bhind player ").append(sp.type).append(" index ").append(idx).toString();
    }

    /**
     * Brings the sprite to slot 0, drawn first. If slot 0 is in use, the run of live sprites
     * before the first free slot (or before the sprite) shifts up by one, keeping their order. For
     * [A, B, free, ..., sp at 5], the result is [sp, A, B, ...] with the free object at 5.
     */
    private void moveToFront(Sprite sp) {
        int idx;
        if ((idx = sp.slot) == 0) {
            return;
        }
        Sprite[] array = sprites;
        if (array[0].alive) {
            int i = 0;
            do {
                i++;
            } while (i < array.length && array[i].alive && array[i] != sp);
            if (i < array.length) {
                Sprite temp = array[i];
                for (int j = i; j > 0; j--) {
                    array[j] = array[j - 1];
                    array[j].slot = j;
                }
                array[0] = temp;
                array[0].slot = 0;
                idx = sp.slot;
            }
        }
        Sprite unalive = array[0];
        array[0] = sp;
        sp.slot = 0;
        array[idx] = unalive;
        unalive.slot = idx;
    }

    /**
     * Mirror of moveToFront for the last slot, drawn over everything. Live sprites at the end
     * shift down by one to make room.
     */
    private void moveToBack(Sprite sp) {
        Sprite[] array = sprites;
        int len = array.length - 1;
        int idx;
        if ((idx = sp.slot) == len) {
            return;
        }
        if (array[len].alive) {
            int i = len;
            while (--i >= 0 && array[i].alive && array[i] != sp) {
            }
            Sprite temp = array[i];
            for (int j = i; j < len; j++) {
                array[j] = array[j + 1];
                array[j].slot = j;
            }
            array[len] = temp;
            array[len].slot = len;
            idx = sp.slot;
        }
        Sprite unalive = array[len];
        array[len] = sp;
        sp.slot = len;
        array[idx] = unalive;
        unalive.slot = idx;
    }

    /**
     * Schedules a screen switch with these arguments for after the canvas fade-out.
     */
    private void setPendingArgs(int p, int p2) {
        pendingArg1 = p;
        pendingArg2 = p2;
        setPendingState(2);
    }

    /**
     * Starts a canvas fade-out unless one is already running. update applies the state once the
     * fade-out has finished.
     */
    private void setPendingState(int w) {
        pendingChange = w;
        if (!canvas.isFadingOut()) {
            canvas.fadeOut();
        }
    }

    /**
     * y is 16.16 and is compared with the area's max y (bounds 3).
     */
    public final boolean isBelowArea(int y) {
        return y > map.areas[levelIndex * 10 + 3] << 16;
    }

    /**
     * Each isStage method tests the selected level number.
     */
    public final boolean isStage0() {
        return canvas.selectedIndex == 0;
    }

    public final boolean isStage1() {
        return canvas.selectedIndex == 1;
    }

    public final boolean isStage2() {
        return canvas.selectedIndex == 2;
    }

    private boolean isStage3() {
        return canvas.selectedIndex == 3;
    }

    public final boolean isStage4() {
        return canvas.selectedIndex == 4;
    }

    private boolean isStage6() {
        return canvas.selectedIndex == 6;
    }

    public final boolean isStage7() {
        return canvas.selectedIndex == 7;
    }

    private boolean isStage8() {
        return canvas.selectedIndex == 8;
    }

    public final void addHold() {
        holdCount++;
    }

    /**
     * Counts a kill, optionally releases one hold, and restarts the blink of the newest strike
     * segment.
     */
    public final void addKill(boolean releaseHold) {
        bonusCount++;
        if (releaseHold) {
            holdCount--;
            if (holdCount < 0) {
                holdCount = 0;
            }
        }
        timeB = 0;
    }

    /**
     * Resets the per-area HUD state and discards pending points and pickups. A boss area shows the
     * boss bar, and a timed area starts its clock.
     */
    private void clearRoundState() {
        setHealthAlert((byte) -1);
        setHelperAlert((byte) -1);
        setTimerAlert((byte) -1);
        playerIcon = 0;
        resetTimer();
        clearPendingPickups();
        clearPendingPoints();
        hasBoss = false;
        hasGate = false;
        hasBoss = isBossArea();
        if (!hasBoss) {
            hasGate = hasTimeLimit();
            if (hasGate) {
                // The limit is the carried time plus the area's seconds. Level 1 area 1 with 15000
                // ms carried gets 135000 ms. A full reload carries nothing, because loadLevel
                // clears timeOffset first.
                startTimer(timeOffset + currentShorts[levelIndex] * 1000);
            }
        }
        if (isStage7()) {
            badgeBlinkTimer = 2000;
        }
    }

    /**
     * Advances the HUD timers that apply to the current area and stage.
     */
    private void updateRound(int dt) {
        updateHealthAlert(dt);
        updatePlayerIcon();
        if (hasBoss) {
            updateHelperAlert(dt);
        }
        if (hasGate) {
            updateTimer(dt);
        }
        if (showPoints) {
            updatePointsAnim(dt);
        }
        if (isStage4()) {
            updateEnergy(dt);
            return;
        }
        if (isStage7()) {
            updateBadgeBlink(dt);
        }
    }

    private void setTimerAlert(byte alert) {
        timerAlert = alert;
        timerAlertTimer = 0;
    }

    private void resetTimer() {
        elapsed = 0;
        timeLimit = 0;
        timerState = -1;
        setTimerAlert((byte) -1);
    }

    /**
     * The clock starts paused, with the start alert shown for 2 s.
     */
    private void startTimer(int limit) {
        elapsed = 0;
        timeLimit = limit;
        timerState = -1;
        setTimerAlert((byte) 0);
        timeText = GameCanvas.formatTime(timeLimit - elapsed);
    }

    /**
     * Extra time is taken off elapsed, so the remaining time grows. The clock pauses for another 2
     * s with the start alert.
     */
    public final void addTime(int seconds) {
        elapsed -= seconds * 1000;
        timerState = -1;
        setTimerAlert((byte) 0);
        timeText = GameCanvas.formatTime(timeLimit - elapsed);
        canvas.playSound(15, 1);
    }

    /**
     * Counts a pickup as pending for the current area.
     */
    public final void addPickup() {
        canvas.playSound(15, 1);
        pendingPickups++;
    }

    private static void resetPickups() {
        pendingPickups = 0;
        pickups = 0;
    }

    private static void clearPendingPickups() {
        pendingPickups = 0;
    }

    /**
     * Adds the level's pickups to the canvas total; called only when state 9 stores a level.
     */
    private static void storePickups() {
        GameCanvas.totalPickups += pickups;
    }

    private static void commitPickups() {
        pickups += pendingPickups;
        pendingPickups = 0;
    }

    /**
     * Counts elapsed time while the timer is running and formats the remaining time.
     */
    private void updateTimer(int dt) {
        long remaining;
        if (timerState == -1) {
            timerAlertTimer += dt;
            if (timerAlertTimer >= 2000) {
                setTimerAlert((byte) -1);
                timerState = 1;
            }
            remaining = timeLimit - elapsed;
        } else if (timerState == 1) {
            elapsed += dt;
            // When time runs out, elapsed is pinned at the limit and timeUp is set. The area's
            // expected layer starts if it has one.
            if (elapsed >= timeLimit) {
                timerState = 2;
                setTimerAlert((byte) -1);
                elapsed = timeLimit;
                timeUp = true;
                if (expectedLayer != -1) {
                    startLayer(expectedLayer);
                }
            } else if (timerAlert == -1) {
                // Switches to the warning alert in the last 20 s. With a 120000 ms limit that
                // happens at 100000 ms, and the warning sound then plays each frame for up to 20
                // s.
                if (elapsed >= timeLimit - 20000) {
                    setTimerAlert((byte) 1);
                }
            } else if (timerAlert == 1) {
                canvas.playSound(20, 1);
                timerAlertTimer += dt;
                if (timerAlertTimer >= 20000) {
                    setTimerAlert((byte) -1);
                }
            }
            remaining = timeLimit - elapsed;
        } else {
            if (timerState != 2) {
                return;
            }
            remaining = 0L;
        }
        timeText = GameCanvas.formatTime(remaining);
    }

    /**
     * Resets the stage 4 counters and the energy meter for a fresh attempt at the area.
     */
    private final void resetCounters() {
        bonusFlag = false;
        bonusCount = 0;
        holdCount = 0;
        energyRaw = 0;
        timeA = 0;
        timeB = 0;
    }

    /**
     * Energy rises by dt times holdCount and falls by 4 per ms without holds, staying between 0
     * and 10000. One hold fills an empty meter in 10 s, and filling it sets bonusFlag, which ends
     * the run.
     */
    private final void updateEnergy(int dt) {
        if (timeA < 5000) {
            timeA += dt;
        }
        if (timeB < 3000) {
            timeB += dt;
        }
        if (holdCount > 0) {
            canvas.playSound(20, 1);
            energyRaw += dt * holdCount;
            if (energyRaw > 10000) {
                energyRaw = 10000;
                bonusFlag = true;
            }
        } else {
            energyRaw -= dt << 2;
            if (energyRaw < 0) {
                energyRaw = 0;
            }
        }
    }

    /**
     * Keeps the last portrait while player.mode is outside 0 to 2.
     */
    private void updatePlayerIcon() {
        byte icon = player.mode;
        if (icon == 0 || icon == 1 || icon == 2) {
            playerIcon = icon;
        }
    }

    public final void setHealthAlert(byte alert) {
        healthAlert = alert;
        healthAlertTimer = 0;
    }

    /**
     * An alert lasts 1000 ms and is then cleared. While health stays below a quarter of the
     * maximum it is raised again on the next frame, so the bar keeps blinking. With maxHealth 200,
     * that means below 50.
     */
    private void updateHealthAlert(int dt) {
        if (healthAlert != -1) {
            if (healthAlertTimer < 1000) {
                healthAlertTimer += dt;
                return;
            }
            clearHealthAlert();
            return;
        }
        if (player.health < 25 * player.maxHealth / 100) {
            setHealthAlert((byte) 0);
        }
    }

    private void clearHealthAlert() {
        healthAlert = -1;
        healthAlertTimer = 0;
        playerIcon = 0;
    }

    private void setHelperAlert(byte alert) {
        helperAlert = alert;
        helperAlertTimer = 0;
    }

    /**
     * Same cycle as the health alert, driven by the boss's health.
     */
    private void updateHelperAlert(int dt) {
        if (helperAlert != -1) {
            if (helperAlertTimer < 1000) {
                helperAlertTimer += dt;
                return;
            }
            clearHelperAlert();
            return;
        }
        if (boss.health < 25 * boss.maxHealth / 100) {
            setHelperAlert((byte) 0);
        }
    }

    private void clearHelperAlert() {
        helperAlert = -1;
        helperAlertTimer = 0;
    }

    /**
     * Launches a point icon from the pickup's screen position toward the counter icon, and counts
     * the point as pending.
     */
    public final void spawnPoints(int px, int py) {
        canvas.playSound(15, 1);
        int sx = getCenterOffsetX() + toCellX(px);
        int sy = getCenterOffsetY() + toCellY(py);
        pointsX = sx;
        pointsY = sy;
        // Starting at (100, 116), the deltas are (-62, -100), so after 500 ms the icon is drawn at
        // (69, 66).
        pointsDx = 38 - pointsX;
        pointsDy = 16 - pointsY;
        pendingPoints++;
        showPoints = true;
        pointsAnimTimer = 0;
    }

    /**
     * Clears the level's points and anything pending.
     */
    private static void resetPoints() {
        points = 0;
        pendingPoints = 0;
        showPoints = false;
    }

    private static void clearPendingPoints() {
        pendingPoints = 0;
        showPoints = false;
    }

    private static void storePoints() {
        GameCanvas.totalPoints += points;
    }

    /**
     * Banks the pending points into the level total.
     */
    private static void commitPoints() {
        points += pendingPoints;
        showPoints = false;
        pendingPoints = 0;
    }

    /**
     * Ends the flight after 1000 ms.
     */
    private void updatePointsAnim(int dt) {
        if (showPoints && pointsAnimTimer < 1000) {
            pointsAnimTimer += dt;
            if (pointsAnimTimer >= 1000) {
                pointsAnimTimer = 1000;
                showPoints = false;
            }
        }
    }

    /**
     * Draws the bars and points every frame. It adds the timer in timed areas, the energy panel on
     * stage 4, the badge strip on stage 7, and the charge bar when the boss is kind 2 and engaged.
     */
    private void paintHud(Graphics g) {
        paintBars(g);
        paintPoints(g);
        if (hasGate) {
            paintTimer(g);
        } else if (!hasBoss && isStage4()) {
            paintEnergy(g);
        }
        if (isStage7()) {
            paintBadges(g);
            if (badgeResetPending) {
                paintBadgeReset(g);
                badgeResetPending = false;
            }
        }
        if (boss != null && boss.kind == 2 && boss.engaged) {
            paintCharge(g);
        }
    }

    private void updateBadgeBlink(int dt) {
        if (badgeBlinkTimer < 2000) {
            badgeBlinkTimer += dt;
        }
    }

    private void resetBadgeBlink() {
        badgeBlinkTimer = 0;
    }

    /**
     * Draws 8 badge slots 25 pixels apart from x 2, on a black strip above the footer. Earned
     * badges 4 and 8 have their own frames.
     */
    private void paintBadges(Graphics g) {
        ImageBank bank = canvas.uiAtlas;
        int y = canvas.getHeight() - 22;
        g.setColor(0);
        g.fillRect(0, y - 1, canvas.getWidth(), 24);
        for (int i = 1; i <= 8; i++) {
            int frame;
            if ((badges & 1 << i) == 0) {
                frame = 78;
            } else if (i == 8) {
                frame = 83;
            } else if (i == 4) {
                frame = 84;
            } else {
                frame = 82;
            }
            bank.drawAt(g, frame, 0, 2 + 25 * (i - 1), y);
        }
        // For 2 s after a badge is earned, its slot alternates with the empty frame every 250 ms.
        if (badgeBlinkTimer < 2000 && (badgeBlinkTimer / 250 & 1) == 0) {
            bank.drawAt(g, 78, 0, 2 + 25 * (badgeIndex - 1), y);
        }
    }

    /**
     * Mode 4 restores the saved badges and draws empty frames over slots 5 to 8. Mode 8 clears
     * every badge.
     */
    private void paintBadgeReset(Graphics g) {
        ImageBank bank = canvas.uiAtlas;
        int y = canvas.getHeight() - 22;
        if (badgeResetMode > 0) {
            if (badgeResetMode == 4) {
                badges = savedRank;
                for (int i = 1; i <= 8; i++) {
                    if (i > 4) {
                        bank.drawAt(g, 78, 0, 2 + 25 * (i - 1), y);
                    }
                }
                return;
            }
            if (badgeResetMode == 8) {
                badges = 0;
                for (int i = 1; i <= 8; i++) {
                    bank.drawAt(g, 78, 0, 2 + 25 * (i - 1), y);
                }
            }
        }
    }

    /**
     * Derives the bar frame layout from the widths of the HUD frames in the image bank.
     */
    private void layoutHud() {
        GameCanvas gc = GameCanvas.getInstance();
        ImageBank bank = gc.uiAtlas;
        short width = (short) gc.getWidth();
        hudLeft = (short) (0 + bank.getFrameWidth(87, 0));
        hudRight = (short) (width - bank.getFrameWidth(90, 0));
        hudRightCap = (short) (hudRight - (bank.getFrameWidth(88, 0) - 4));
        hudFillWidth = (short) (hudRightCap - hudLeft);
        hudTileWidth = (short) bank.getFrameWidth(89, 0);
        helperLeft = (short) (hudLeft + 3);
        helperFillLeft = (short) (helperLeft + bank.getFrameWidth(85, 0));
        helperTileWidth = (short) bank.getFrameWidth(86, 0);
        helperFillWidth = (short) (hudRight - helperFillLeft);
        // The health bar starts at x 41 and ends at hudRightCap + 26. The boss bar starts at x 72
        // and ends at hudRight.
        healthBarWidth = (short) (hudRightCap + 26 - 41);
        helperBarWidth = (short) (hudRight - 72);
    }

    /**
     * Draws the bar fills first, then the frame art over them, the player portrait, and the boss
     * frame and icon.
     */
    private void paintBars(Graphics g) {
        ImageBank bank = canvas.uiAtlas;
        // Fill is proportional to health: 30 of 120 on a 160-pixel bar gives 40 pixels.
        int filled = player.health * healthBarWidth / player.maxHealth;
        g.setColor(16711680);
        g.fillRect(41, 6, healthBarWidth, 4);
        g.setColor(65280);
        g.fillRect(41, 6, filled, 4);
        // The boss bar is hidden while the boss is invisible or its state has any bit of 0x40c000.
        // For boss type 1 only bit 0x400000 counts.
        boolean showBoss = hasBoss && boss.visible && (boss.state & 0x40c000) == 0;
        if (hasBoss && boss.visible && boss.type == 1) {
            showBoss = (boss.state & 0x400000) == 0;
        }
        if (showBoss) {
            int helperFilled;
            // A living boss always shows at least one pixel. Kind 1 never shows less than a tenth
            // of the bar.
            if ((helperFilled = boss.health * helperBarWidth / boss.maxHealth) == 0 && boss.health > 0) {
                helperFilled = 1;
            }
            if (boss.kind == 1 && boss.health < boss.maxHealth / 10) {
                helperFilled = boss.maxHealth / 10 * helperBarWidth / boss.maxHealth;
            }
            g.setColor(16711680);
            g.fillRect(72, 14, helperBarWidth, 4);
            g.setColor(65280);
            // The boss bar fills from its right end.
            g.fillRect(72 + helperBarWidth - helperFilled, 14, helperFilled, 4);
            if (helperAlert != -1 && (helperAlertTimer / 125 & 1) == 0) {
                switch (helperAlert) {
                    case 0:
                        g.setColor(16711680);
                        g.drawRect(72, 14, helperBarWidth - 1, 3);
                        break;
                    case 1:
                        g.setColor(16751616);
                        g.drawRect(72 + helperBarWidth - helperFilled, 14, helperFilled - 1, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        if (healthAlert != -1 && (healthAlertTimer / 125 & 1) == 0) {
            switch (healthAlert) {
                case 0:
                    g.setColor(16711680);
                    g.drawRect(41, 6, healthBarWidth - 1, 3);
                    break;
                case 1:
                    g.setColor(16751616);
                    g.drawRect(41, 6, healthBarWidth - 1, 3);
                    break;
                default:
                    break;
            }
        }
        bank.drawAt(g, 87, 0, 0, 0);
        for (int x = 0; x < hudFillWidth; x += hudTileWidth) {
            bank.drawAt(g, 89, 0, hudLeft + x, 0);
        }
        bank.drawAt(g, 88, 0, hudRightCap, 0);
        if (playerIcon == 0) {
            bank.drawAt(g, 71, 0, 2, 1);
        } else if (playerIcon == 1) {
            bank.drawAt(g, 72, 0, 2, 1);
        } else if (playerIcon == 2) {
            bank.drawAt(g, 73, 0, 2, 1);
        }
        if (showBoss) {
            bank.drawAt(g, 85, 0, helperLeft, 12);
            for (int x = 0; x < helperFillWidth; x += helperTileWidth) {
                bank.drawAt(g, 86, 0, helperFillLeft + x, 18);
            }
            bank.drawAt(g, 90, 0, hudRight, 0);
            // The hurt icon is shown in state 8192 or below 40 percent health. A boss kind other
            // than 0 to 2 gets no icon.
            boolean hurt = boss.state == 8192 || boss.health < (boss.maxHealth << 2) / 10;
            int icon;
            if (boss.kind == 0) {
                icon = hurt ? 79 : 74;
            } else if (boss.kind == 1) {
                icon = hurt ? 80 : 75;
            } else {
                if (boss.kind != 2) {
                    return;
                }
                icon = hurt ? 81 : 76;
            }
            bank.drawAt(g, icon, 0, hudRight + 5, 2);
        }
    }

    /**
     * Stage 4 panel: three strike segments for bonusCount and a meter filled by energyRaw out of
     * 10000.
     */
    private void paintEnergy(Graphics g) {
        int y = canvas.getHeight() - 16;
        ImageBank bank = canvas.uiAtlas;
        int frameWidth = canvas.getWidth() - 37;
        int trackWidth = frameWidth - 2;
        int meterWidth = trackWidth - 2;
        // On a 240-pixel screen the frame is 203 wide, the track 201, the meter 199, and each
        // strike segment (197) / 3 = 65. Energy 5000 fills 99 pixels.
        int strikeWidth = (trackWidth - 4) / 3;
        int filled = energyRaw * meterWidth / 10000;
        boolean blink = timeA < 5000 && (timeA / 625 & 1) == 0 || energyRaw > 0 && (energyRaw / 625 & 1) == 0;
        bank.draw(g, 3);
        g.fillRect(16, y + 3, frameWidth, 10);
        g.fillRect(0, y, 16, 16);
        bank.draw(g, 23);
        g.fillRect(17, y + 9, trackWidth, 5);
        bank.draw(g, 24);
        g.fillRect(18, y + 10, meterWidth, 4);
        for (int i = 1; i <= 3; i++) {
            if (i <= bonusCount) {
                // The newest strike blinks every 625 ms during the 3 s after a kill.
                if (i != bonusCount || timeB >= 3000 || (timeB / 625 & 1) != 0) {
                    g.setColor(16724480);
                } else {
                    bank.draw(g, 1);
                }
            } else {
                bank.draw(g, 1);
            }
            g.fillRect(17 + (i - 1) * (strikeWidth + 2), y + 4, strikeWidth, 4);
        }
        g.setColor(blink ? 4408131 : 6250335);
        g.drawRect(1, y + 1, 13, 13);
        g.drawRect(17, y + 9, meterWidth + 1, 5);
        if (timeA < 5000 && blink || energyRaw != 0 || timeA >= 5000) {
            g.setColor(16776960);
            g.fillRect(18, y + 10, meterWidth, 4);
            g.setColor(blink ? 16776960 : 16724480);
            g.fillRect(7, y + 3, 3, 7);
            g.fillRect(7, y + 11, 3, 2);
            g.setColor(16724480);
            g.fillRect(18, y + 10, filled, 4);
        }
    }

    /**
     * The time text sits inside the timer frame, and the alert outline blinks every 250 ms.
     */
    private void paintTimer(Graphics g) {
        canvas.uiAtlas.drawAt(g, 90, 0, hudRight, 0);
        LocalizedStrings.drawString(timeText, 19 + hudRight, 18, 65);
        if (timerAlert != -1 && (timerAlertTimer / 250 & 1) == 0) {
            int color;
            switch (timerAlert) {
                case 0:
                    color = 65280;
                    break;
                case 1:
                    color = 16711680;
                    break;
                default:
                    return;
            }
            g.setColor(color);
            g.drawRect(5 + hudRight, 4, 26, 24);
        }
    }

    /**
     * Shows banked plus pending points. A space after the colon pads totals under 100, so 42 reads
     * ": 42" and 150 reads ":150".
     */
    private void paintPoints(Graphics g) {
        GameCanvas gc = canvas;
        ImageBank bank = gc.uiAtlas;
        bank.drawAt(g, 70, 0, 38, 16);
        int total = points + pendingPoints;
        gc.drawFormattedText(g, new StringBuffer(String.valueOf(total < 100 ? ": " : ":")).append(total).toString(), 45, 13, 20);
        if (showPoints) {
            bank.drawAt(g, 70, 0, pointsX + pointsAnimTimer * pointsDx / 1000, pointsY + pointsAnimTimer * pointsDy / 1000);
        }
    }

    /**
     * Fills the charge bar with the share of player.getKills() out of player.maxKills.
     */
    private void paintCharge(Graphics g) {
        int y = canvas.getHeight() - 16;
        int barY = y + 5;
        int barWidth = canvas.getWidth() - 41;
        int fillY = barY + 2;
        int fillWidth = barWidth - 4;
        ImageBank bank = canvas.uiAtlas;
        bank.drawAt(g, 77, 0, 1, y);
        bank.draw(g, 3);
        g.drawRect(19, barY, barWidth, 10);
        bank.draw(g, 22);
        g.fillRect(21, fillY, fillWidth, 6);
        int filled = player.getKills() * fillWidth / player.maxKills;
        bank.draw(g, 25);
        g.fillRect(21, fillY, filled, 6);
    }

    /**
     * The pause menu is built once and reused. Each opening selects item 48 again.
     */
    private void openPauseMenu() {
        menuOpen = true;
        if (pauseMenu == null) {
            short[] menu = MenuScreen.createMenu(10);
            MenuScreen.setMenuTitle(menu, 47);
            MenuScreen.addMenuItem(menu, 48);
            MenuScreen.addMenuItem(menu, 49);
            MenuScreen.addMenuItem(menu, 25);
            MenuScreen.addMenuItem(menu, 26);
            MenuScreen.addMenuItem(menu, 50);
            pauseMenu = menu;
        }
        MenuScreen.selectItemById(pauseMenu, (short) 48);
        refreshInput();
    }

    /**
     * Writes nextState directly, because changeState(6) would be ignored while the state is
     * already 6. enterState then runs, and the soft keys are refreshed.
     */
    private void resumeMenu() {
        menuOpen = false;
        nextState = 6;
        refreshInput();
    }

    /**
     * Built on each entry to state 12. Item 30 toggles the sound manager and item 32 toggles
     * vibrateEnabled.
     */
    private void buildRestartMenu() {
        short[] menu = MenuScreen.createMenu(3);
        MenuScreen.setMenuTitle(menu, 25);
        MenuScreen.addToggleItem(menu, 30, true);
        MenuScreen.addToggleItem(menu, 32, true);
        optionsMenu = menu;
    }

    /**
     * Both items of the leave menu open a help page.
     */
    private void buildLeaveMenu() {
        short[] menu = MenuScreen.createMenu(2);
        MenuScreen.setMenuTitle(menu, 26);
        MenuScreen.addMenuItem(menu, 28);
        MenuScreen.addMenuItem(menu, 29);
        quitMenu = menu;
    }

    /**
     * While the menu is open, every key comes here, and the current state chooses which menu
     * reacts. Masks 0x2004 and 0x4100 move the selection up and down in every menu.
     */
    private void handleMenuKeys(int keyCode, int keyType) {
        GameCanvas c = canvas;
        if (state == 10) {
            handleIntro(keyCode, keyType);
            return;
        }
        // Confirming a leave-menu item opens its help page and moves to state 10. The back key
        // returns to state 6, with the pause menu still open.
        if (state == 11) {
            if (keyType != 16 && (keyCode & 0x1020) == 0) {
                if (keyType == 4) {
                    c.clearSoftKeys();
                    changeState(6);
                }
            } else {
                c.clearSoftKeys();
                GameCanvas.clearKeyState(4128);
                switch (MenuScreen.getSelectedItem(quitMenu)) {
                    case 28:
                        canvas.openHelpMenu(57, 28);
                        break;
                    case 29:
                        canvas.openHelpMenu(58, 29);
                        break;
                    default:
                        break;
                }
                changeState(10);
            }
            if ((keyCode & 0x2004) != 0) {
                GameCanvas.clearKeyState(8196);
                MenuScreen.selectPrevious(quitMenu);
            }
            if ((keyCode & 0x4100) != 0) {
                GameCanvas.clearKeyState(16640);
                MenuScreen.selectNext(quitMenu);
            }
            return;
        }
        if (state == 12) {
            if (keyType != 16 && (keyCode & 0x1020) == 0) {
                if (keyType == 4) {
                    c.clearSoftKeys();
                    changeState(6);
                }
            } else {
                c.clearSoftKeys();
                GameCanvas.clearKeyState(4128);
                switch (MenuScreen.getSelectedItem(optionsMenu)) {
                    case 30:
                        canvas.soundManager.setEnabled(!canvas.soundManager.enabled);
                        if (!canvas.soundManager.enabled) {
                            canvas.stopMusic();
                            break;
                        }
                        canvas.playSound(3, 1);
                        break;
                    case 32:
                        canvas.vibrateEnabled = !canvas.vibrateEnabled;
                        break;
                    default:
                        break;
                }
            }
            if ((keyCode & 0x2004) != 0) {
                GameCanvas.clearKeyState(8196);
                MenuScreen.selectPrevious(optionsMenu);
            }
            if ((keyCode & 0x4100) != 0) {
                GameCanvas.clearKeyState(16640);
                MenuScreen.selectNext(optionsMenu);
            }
            return;
        }
        // The result dialog opened from the pause menu is handled by handleActionKey.
        if (state == 4) {
            handleActionKey(keyCode, keyType);
            return;
        }
        // In the pause menu, the back key resumes play and confirm runs the selected item.
        if (keyType == 4) {
            c.clearSoftKeys();
            resumeMenu();
        }
        if (keyType == 16 || (keyCode & 0x1020) != 0) {
            c.clearSoftKeys();
            GameCanvas.clearKeyState(4128);
            pressMenuItem(MenuScreen.getSelectedItem(pauseMenu));
        }
        if ((keyCode & 0x2004) != 0) {
            GameCanvas.clearKeyState(8196);
            MenuScreen.selectPrevious(pauseMenu);
        }
        if ((keyCode & 0x4100) != 0) {
            GameCanvas.clearKeyState(16640);
            MenuScreen.selectNext(pauseMenu);
        }
    }

    /**
     * Only when back in area 0, music stops, then after a 200 ms pause the level music restarts,
     * chosen as in handleTitleKey.
     */
    private void tryBonusExit() {
        if (levelIndex == 0) {
            canvas.stopMusic();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            if (isBossArea()) {
                canvas.playSound(5, 1);
            } else if (hasTimeLimit()) {
                canvas.playSound(19, 1);
            } else {
                canvas.playSound(14, 1);
            }
        }
    }

    /**
     * Handles the result dialog. A failure dialog (title 89 or 90) stops the music before acting.
     */
    private void handleActionKey(int keyCode, int keyType) {
        GameCanvas gc = canvas;
        if (keyType == 4 || keyType == 256 || keyType == 128 || (keyCode & 0x1020) != 0) {
            if (resultTitle == 89 || resultTitle == 90) {
                gc.stopMusic();
            }
            // keyType 4 or 256 runs leftAction. Other accepted presses run rightAction.
            byte action = keyType != 256 && keyType != 4 ? rightAction : leftAction;
            gc.clearSoftKeys();
            GameCanvas.clearKeyState(4128);
            switch (action) {
                case 0:
                    gc.setSoftKeyActions(0, 0);
                    setPendingArgs(1, -1);
                    break;
                case 1:
                    resumeMenu();
                    startLevel();
                    tryBonusExit();
                    return;
                case 2:
                    // With no ending condition active, action 2 simply resumes play, unless
                    // pendingSpecial asks for a retry. A retry restores tickCounter and reloads
                    // the area through state 5 after a fade.
                    if (!player.isExpired() && !timeUp && !bonusFlag && (bonusCount <= 3 || !isStage4())) {
                        if (pendingSpecial) {
                            tickCounter = bonusBase;
                            if (levelIndex == 1) {
                                badgeResetMode = 4;
                            } else if (levelIndex == 0) {
                                badgeResetMode = 8;
                            }
                            badgeResetPending = true;
                            gc.setSoftKeyActions(0, 0);
                            setPendingState(5);
                            timeUp = false;
                            pendingSpecial = false;
                            tryBonusExit();
                            return;
                        }
                        changeState(6);
                        return;
                    }
                    // After a loss, the area is reloaded through state 5 after a fade, with its
                    // counters reset. Stage 7 also restores the badge state that matches the area.
                    gc.setSoftKeyActions(0, 0);
                    setPendingState(5);
                    timeUp = false;
                    resetCounters();
                    if (isStage7() && levelIndex == 1) {
                        badgeResetPending = true;
                        badgeResetMode = 4;
                        tickCounter = bonusBase;
                    } else if (isStage7() && levelIndex == 0) {
                        badgeResetPending = true;
                        badgeResetMode = 8;
                        bonusBase = 0;
                        tickCounter = 0;
                    }
                    tryBonusExit();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a pause menu choice. Items 49 and 50 open confirm dialogs whose left key resumes; the
     * right key restarts the level (49) or leaves it (50).
     */
    private void pressMenuItem(int selection) {
        switch (selection) {
            case 25:
                changeState(12);
                return;
            case 26:
                changeState(11);
                return;
            case 48:
                resumeMenu();
                return;
            case 49:
                changeState(4);
                leftAction = 2;
                rightAction = 1;
                resultTitle = 49;
                resultText = 42;
                return;
            case 50:
                changeState(4);
                leftAction = 2;
                rightAction = 0;
                resultTitle = 44;
                resultText = 45;
                return;
            default:
                return;
        }
    }
}
