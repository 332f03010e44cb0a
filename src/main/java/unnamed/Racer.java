/*
 * Runs one AI-driven racer. onWake loads a parameter row and screen-width distances for the spawn
 * code. Each update advances the animation and handles the defeat animations, then calls
 * applyState: its decide step picks a logical state through chooseAction (classes -2, -3) or
 * handleSlide (-4, -5) and maps that state to an animation or to move flags. An attack runs from
 * setState(8, cmd) through pendingCmd to dispatchAnim on the next update, which sets busy so that
 * updateSpin turns animation hotspots into hit boxes. Hits arrive through onHitEx.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Racer extends GameObject {
    /**
     * onWake reads each row as [0] maxHealth, [1] idleAnim, [2] waitTime, [4] midDist, [5]
     * brakeDist, [6] maxAngle and [7] accel. Slot [3] is read only from PARAMS_SMALL, as the cap
     * on chooseAction's back-off timer. Distances are 16.16 fixed point, as the >> 16 conversions
     * to the bounds fields show, so 2621440 is 40 << 16, or 40 pixels.
     */
    private static final int[] PARAMS_MAIN = {1600, 1500, 400, 1000, 2621440, 2621440, 1310720, 2560};
    /**
     * Slots [1] and [2] hold zero in the rows for classes -4 and -5. Those two slots feed only
     * chooseAction's idle and wait timers, and those classes decide through handleSlide instead.
     */
    private static final int[] PARAMS_MID = {1000, 0, 0, 0, 2949120, 0, 1310720, 0};
    private static final int[] PARAMS_BIG = {1000, 0, 0, 0, 2621440, 3276800, 1310720, 0};
    /**
     * Gives accel 3072, against 2560 for PARAMS_MAIN. The two rows with accel 0 hand
     * moveHorizontally a zero amount in move states 3 and 4.
     */
    private static final int[] PARAMS_SMALL = {2000, 2000, 400, 1000, 3276800, 2621440, 1310720, 3072};

    /**
     * Read in two ways. playAnim passes animSet[index] to anim.play, and
     * ArrowButton.toTicks(animSet[n]) sets the timer of the state that plays slot n. For example,
     * state 1 plays slot 1 and sets its timer from animSet[1].
     */
    private short[] animSet;

    /**
     * Holds the spawn code 3 to 15 given to onWake. It shadows super.type, which gets the class
     * code -2 to -5, so this.type == 5 and super.type == -3 read different fields.
     */
    public int type;

    private int targetX;
    private int targetY;

    /**
     * Holds the logical state, 0 to 12, or -1 after a hit. It shadows super.state, which setAnim
     * sets to the animation id. applyState maps this value to an animation on every frame, and
     * setState saves the old value in prevState.
     */
    private int state;
    private int prevState;
    /**
     * Action argument of the last setAnim call. decide, chooseAction and handleSlide test
     * super.state 8192 with actionId 11 to detect the spin started by enterSpinOut.
     */
    private int actionId;
    /**
     * Latch for two calls. While it is clear, a decision starts an attack and sets it; the next
     * decision clears it and picks the follow-up state. chooseAction, startBrakeSequence and
     * updateArrows all use it this way.
     */
    private boolean turnPending;

    /**
     * Set only when a kill comes from player action 8. While it is false, the defeat animation is
     * limited with setRepeat(1).
     */
    private boolean scoreFlag;
    /**
     * Attack rounds left before a rest state for class -3. It starts at 3 and is reset to 3 after
     * each rest. It stays 0 for codes 5 and 6, which therefore rest after every round.
     */
    private int roundsLeft;

    /**
     * Command last started by dispatchAnim, or -1. setState resets it, so it names the running
     * command only until the next state change.
     */
    private byte lastCommand;
    /**
     * decide counts it down by delta and makes a new decision only once it is negative. -1 forces
     * a decision on the next frame. -400 also makes every chooseAction branch guarded by timer !=
     * -400 fail.
     */
    private int timer;
    /**
     * Used as a raw timer value, without toTicks, after a flank move and when chooseAction idles
     * out of range.
     */
    private int waitTime;
    /**
     * chooseAction's patrol branch sets the timer to this first; the value stays when the branch
     * ends in move state 3 or 4.
     */
    private int idleAnim;
    /**
     * While positive, decide only subtracts delta and returns. finishDeath sets it to 1000 when a
     * racer respawns.
     */
    private int delay;

    /**
     * Range for checkCondition(4), and the brake-window threshold while braking. setBounds fills
     * it from class and screen width, and stage 0 halves it.
     */
    private int nearDist;
    /**
     * Range for checkCondition(64); setBounds fills it.
     */
    private int farDist;
    /**
     * Range for checkCondition(32). draw also keeps the state-11 crosshair at least this far from
     * the racer.
     */
    private int midDist;
    /**
     * checkCondition(16) fails once |getDistance()| reaches this value, 20 pixels in every row.
     */
    private int maxAngle;
    /**
     * Width of the window behind the racer tested by checkCondition(8). The stage rules in onWake
     * overwrite it.
     */
    private int brakeDist;

    /**
     * True when the base lookupIndex is set. The racer then patrols between rangeMin and rangeMax,
     * both in 16.16.
     */
    private boolean hasWaypoints;
    /**
     * Keeps the reaction at a range edge to once per arrival; chooseAction clears it when posX is
     * back inside the range.
     */
    private boolean waypointReached;
    private int rangeMin;
    private int rangeMax;
    /**
     * Action passed to setAnim(8, ...) while moving: 1 for patrol, 2 for a flank (forced mirrored
     * frames), 3 for an approach with a clear path.
     */
    private int turnMode;

    /**
     * Slide speed left after a kill. boostStep spends it, and update calls boostStep only while it
     * is positive.
     */
    private int boostLeft;
    /**
     * -1 slides against the facing direction until boostStep finds a wall, then +1.
     */
    private int boostDir;
    /**
     * Animation frame whose hotspot last made a hit box. dispatchAnim resets it to -1 so the first
     * hotspot frame counts.
     */
    private int lastPathIdx;

    /**
     * Blocks movement and decisions until recoverTimer runs out.
     */
    private boolean stunned;
    /**
     * Public latch. On stage 4, update sets it once and calls screen.addHold; checkCondition(8)
     * and setAnim read it; commitPosition clears it.
     */
    public boolean braking;
    /**
     * Set on the first decision made while the racer is on screen. After that, chooseAction no
     * longer idles the racer for being off screen.
     */
    private boolean crashed;
    /**
     * Stun countdown. -1 means inactive.
     */
    private int recoverTimer;

    /**
     * Command queued by setCollisionBox and played by the next update's dispatchAnim; -1 means
     * none.
     */
    private byte pendingCmd;
    /**
     * Repeat count that dispatchAnim hands to setRepeat for command 0. setState zeroes it, so
     * callers assign it after setState.
     */
    private byte hornCount;
    /**
     * True from dispatchAnim until updateSpin sees the animation stop. While it is set, movement,
     * chooseAction and applyState's mapping pause.
     */
    private boolean busy;
    /**
     * Follows player.isFighting() for class -4 and picks the target lane: 40 px rather than 52 px
     * from posY.
     */
    private boolean isTurbo;
    /**
     * Step counter of the updateArrows sequence. draw also uses it to shrink the state-10 circle
     * and to close in the state-11 crosshair.
     */
    private int stepCount;
    /**
     * Collects delta so that states 10 and 11 advance one step per 100 units.
     */
    private int frameCount;

    /**
     * Static, so every Racer shares it. Waking any racer resets it to 6, and deaths of codes 5 and
     * 6 count it down in finishDeath.
     */
    public static int phase;

    /**
     * Horizontal move per unit of delta in states 3 and 4. For example, 2560 × delta 50 = 128000,
     * about 1.95 px per update.
     */
    private int accel;
    /**
     * Engagement flag that decide recomputes: true when the player is inside the vertical band and
     * within near, far or brake range.
     */
    private boolean drifting;

    /**
     * moveFlags starts at 0, so nothing moves before onWake runs.
     */
    public Racer(ImageBank images) {
        super(images);
        moveFlags = 0;
    }

    /**
     * Reinitialises every per-life field for spawn code type. Order matters: setBounds must fill
     * nearDist before the stage rules halve it or copy it into brakeDist, and maxHealth passes
     * through several halvings before health is set at the end.
     */
    public final void onWake(int type) {
        this.busy = false;
        this.stunned = false;
        this.braking = false;
        this.crashed = false;
        this.moveFlags = 0;
        this.pendingCmd = -1;
        this.hornCount = 0;

        this.actionId = -1;
        // Resets the shared phase counter for all racers, not just this one.
        phase = 6;
        this.timer = 0;
        this.recoverTimer = -1;
        this.delay = 0;
        this.lastPathIdx = -1;

        this.layers = 9;
        this.group = 2;

        // Only codes 3 to 15 select a parameter row, and the reads from params below need that
        // row.
        int[] params = null;
        this.type = type;
        this.roundsLeft = 0;

        // from here on the local type holds the vehicle class code shared by all variants
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 6:
                params = PARAMS_MAIN;
                this.animSet = Vars.soldierAnimsMain;
                // dir 1 moves toward negative x and draws mirrored; dir 2 moves toward positive x.
                // Odd spawn codes in each group face 1.
                this.dir = (type == 3 || type == 5) ? (byte) 1 : (byte) 2;
                this.roundsLeft = 3;
                // Codes 5 and 6 start in entrance state 5 and play no attack rounds.
                if (type == 5 || type == 6) {
                    this.state = 5;
                    this.prevState = this.state;
                    this.roundsLeft = 0;
                }
                type = -3;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                params = PARAMS_SMALL;
                this.animSet = Vars.soldierAnimsSmall;
                this.dir = (type == 7 || type == 9) ? (byte) 1 : (byte) 2;
                type = -2;
                break;
            case 12:
            case 13:
                params = PARAMS_BIG;
                this.animSet = Vars.soldierAnimsBig;
                this.dir = (type == 12) ? (byte) 1 : (byte) 2;
                type = -5;
                break;
            case 14:
            case 15:
                params = PARAMS_MID;
                this.animSet = Vars.soldierAnimsMid;
                this.dir = (type == 14) ? (byte) 1 : (byte) 2;
                type = -4;
                break;
            default:
                break;
        }

        // Read before the stage rules, which may halve it up to three times.
        this.maxHealth = params[0];
        this.accel = params[7];

        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.radiusX = 32;
        this.radiusY = 5;
        // Hit box 30 px wide, centred on posX (983040 = 15 << 16), and 55 px tall from posY. These
        // are the same values resetBox restores.
        this.hitOffsetX = -983040;
        this.hitOffsetY = -3604480;
        this.hitWidth = 1966080;
        this.hitHeight = 3604480;
        // Integer pixel copies of the 16.16 box, kept in step wherever the box changes.
        this.boundsX = this.hitOffsetX >> 16;
        this.boundsY = this.hitOffsetY >> 16;
        this.boundsW = this.hitWidth >> 16;
        this.boundsH = this.hitHeight >> 16;

        this.waitTime = params[2];
        this.idleAnim = params[1];

        // Gets the class code, so the four vehicle groups share the distance tables.
        setBounds(type);

        this.midDist = params[4];
        this.brakeDist = params[5];
        this.maxAngle = params[6];

        this.turnPending = false;
        this.scoreFlag = false;
        // Snaps to the ground. The target starts at the spawn point, so a commitPosition before
        // any targeting leaves the racer in place.
        this.posY = findGroundY();
        this.targetX = this.posX;
        this.targetY = this.posY;

        // From here the base class sees the class code, while this.type keeps the spawn code.
        super.type = (short) type;
        this.alive = true;
        this.visible = true;
        this.drifting = false;
        this.isTurbo = false;
        this.stepCount = 0;
        this.flags = 1;
        this.flags &= ~8;

        this.waypointReached = false;
        this.hasWaypoints = false;
        this.rangeMin = -1;
        this.rangeMax = -1;

        // Stage rules apply in order. Example for code 5 with PARAMS_MAIN on stage 0: maxHealth
        // 1600 → 800 here, 400 at the code-5 rule, then 200 at the final stage-0/1 rule.
        if (screen.isStage0()) {
            this.nearDist >>= 1;
            this.brakeDist = 5898240;
            this.maxHealth >>= 1;
        }
        if (screen.isStage4()) {
            this.brakeDist = 2293760;
        }
        // On stage 2, classes -2 and -3 use the near range as their brake window. These checks
        // still read the local class code.
        if (screen.isStage2() && type != -5 && type != -4) {
            this.brakeDist = this.nearDist;
        }
        if (this.type == 5 || this.type == 6) {
            this.maxHealth >>= 1;
            this.brakeDist = this.nearDist;
        }
        // Map lookup columns 0 and 1 give the patrol range in pixels, shifted into 16.16.
        if (this.lookupIndex != -1) {
            this.hasWaypoints = true;
            this.rangeMin = screen.map.getLookupValue(this.lookupIndex, 0) << 16;
            this.rangeMax = screen.map.getLookupValue(this.lookupIndex, 1) << 16;
        }

        // Code 11 starts hidden and keeps its previous logical state. decide reveals it once no
        // other actor overlaps it.
        if (this.type == 11) {
            this.visible = false;
            this.maxHealth >>= 1;
            this.brakeDist = this.nearDist;
        } else if (this.type != 5 && this.type != 6) {
            // Classes -4 and -5 start in state 1 with animation 65536; the others start idle.
            if (type != -4 && type != -5) {
                this.state = 0;
                setAnim(1, -1);
            } else {
                this.state = 1;
                setAnim(65536, -1);
            }
        } else {
            // Codes 5 and 6 play their entrance animation; the timer comes from the same slot 14
            // that setAnim(0x40000) plays.
            this.state = 5;
            setAnim(262144, -1);
            this.timer = ArrowButton.toTicks(this.animSet[14]);
        }

        this.prevState = this.state;
        // Stage 0 halves health a second time here, after the halving at its own rule above.
        if (screen.isStage1() || screen.isStage0()) {
            this.maxHealth >>= 1;
        }
        // Full health is set last, so it reflects every halving.
        this.health = this.maxHealth;
    }

    /**
     * Fills nearDist and farDist per class for three screen-width tiers: up to 128, up to 176, and
     * wider. The first two tiers differ only in class -2's far range, 58 px against 60 px. An
     * unknown class leaves both fields unchanged.
     */
    private void setBounds(int type) {
        GameCanvas canvas = GameCanvas.getInstance();
        int screenWidth = canvas.getWidth();
        if (screenWidth <= 128) {
            switch (type) {
                case -4:
                    this.nearDist = 4587520;
                    this.farDist = 20971520;
                    return;
                case -5:
                    // A near range of 0 means isInRange passes only when facing 2 at xDiff exactly
                    // 0, and never when facing 1.
                    this.nearDist = 0;
                    this.farDist = 8847360;
                    return;
                case -3:
                    this.nearDist = 9175040;
                    this.farDist = 5242880;
                    return;
                case -2:
                    this.nearDist = 9175040;
                    this.farDist = 3801088;
                    return;
                default:
                    return;
            }
        }
        if (screenWidth <= 176) {
            switch (type) {
                case -4:
                    this.nearDist = 4587520;
                    this.farDist = 20971520;
                    return;
                case -5:
                    this.nearDist = 0;
                    this.farDist = 8847360;
                    return;
                case -3:
                    this.nearDist = 9175040;
                    this.farDist = 5242880;
                    return;
                case -2:
                    this.nearDist = 9175040;
                    this.farDist = 3932160;
                    return;
                default:
                    return;
            }
        }
        // The widest tier lengthens class -5's far range and the near ranges of -3 and -2, to 170,
        // 170 and 180 px.
        switch (type) {
            case -4:
                this.nearDist = 4587520;
                this.farDist = 20971520;
                return;
            case -5:
                this.nearDist = 0;
                this.farDist = 11141120;
                return;
            case -3:
                this.nearDist = 11141120;
                this.farDist = 5242880;
                return;
            case -2:
                this.nearDist = 11796480;
                this.farDist = 3932160;
                return;
            default:
                return;
        }
    }

    public final void update(int delta) {
        // inputValid is read after anim.update, so it turns false on the very frame the defeat
        // animation ends.
        anim.update(delta);
        boolean inputValid = anim.playing;

        // Defeat animations skip all AI. 16384 slides while boostLeft lasts and switches to 32768
        // once the racer is below the area or the animation stops; the next update then calls
        // finishDeath.
        switch (super.state) {
            case 16384:
                if (this.boostLeft > 0) {
                    boostStep(delta);
                }
                if (screen.isBelowArea(this.posY) || !inputValid) {
                    setAnim(32768, -1);
                }
                return;
            case 32768:
                finishDeath();
                return;
        }

        // The stage-4 braking latch sets once, so addHold runs once per life; commitPosition
        // clears the latch.
        if (screen.isStage4() && !this.braking && checkCondition(2) && (checkCondition(4) || checkCondition(8)) && !isBlockedAhead(1)) {
            this.braking = true;
            screen.addHold();
        }

        // When the countdown crosses zero, the stun ends and timer -1 forces a fresh decision.
        if (this.recoverTimer >= 0) {
            this.recoverTimer -= delta;
            if (this.recoverTimer < 0) {
                this.timer = -1;
                this.stunned = false;
            }
        }

        // A command queued by setState(8, cmd) starts one update later, and the queue is cleared
        // so it plays once.
        if (this.pendingCmd != -1) {
            dispatchAnim(this.pendingCmd);
            this.pendingCmd = -1;
        }

        if (this.busy) {
            updateSpin();
        }

        // Runs even while stunned or busy, because decide keeps counting delay and timer and
        // tracking engagement.
        applyState(delta);

        // States 3 and 4 move only here. Bit 1 moves toward negative x, bit 2 toward positive x,
        // and an obstacle probe at both offsets stops the step.
        if (!this.stunned && !this.busy) {
            if ((this.moveFlags & 1) != 0) {
                if (!hasObstacleAhead(-40) && !hasObstacleAhead(-48)) {
                    this.dir = 1;
                    if (!hasRivalNearby()) {
                        if (super.state != 8) {
                            setAnim(8, this.turnMode);
                        }
                        // posX >> 4 keeps 12 fractional bits. If the move leaves it unchanged, the
                        // racer counts as stuck.
                        int tx = this.posX >> 4;
                        moveHorizontally(-this.accel * delta);
                        // The step ends here on stage 4, after real movement, or when the player
                        // is outside the vertical band. Otherwise a stuck racer stops: class -3
                        // and waypoint racers get timer -400, so their next chooseAction skips the
                        // guarded branches.
                        if (screen.isStage4() || tx != (this.posX >> 4) || !checkCondition(2)) {
                            return;
                        }
                        this.moveFlags &= ~3;
                        if (super.type == -3 || this.hasWaypoints) {
                            this.timer = -400;
                            return;
                        }
                    }
                }
            } else if ((this.moveFlags & 2) != 0) {
                if (!hasObstacleAhead(40) && !hasObstacleAhead(48)) {
                    this.dir = 2;
                    if (!hasRivalNearby()) {
                        if (super.state != 8) {
                            setAnim(8, this.turnMode);
                        }
                        int tx = this.posX >> 4;
                        moveHorizontally(this.accel * delta);
                        if (screen.isStage4() || !hasRivalNearby() && (tx != (this.posX >> 4) || !checkCondition(2))) {
                            return;
                        }
                        this.moveFlags &= ~3;
                        if (super.type == -3 || this.hasWaypoints) {
                            this.timer = -400;
                            return;
                        }
                        // Faces the side getDistance() points to: 1 when it is negative, 2
                        // otherwise.
                        this.dir = (getDistance() < 0) ? (byte) 1 : (byte) 2;
                    }
                }
            } else {
                return;
            }
            // A stuck racer that is neither class -3 nor on waypoints falls back to chasing, with
            // the state-1 timer.
            setState(1, -1);
            setAnim(65536, -1);
            this.timer = ArrowButton.toTicks(this.animSet[1]);
        }
    }

    /**
     * Runs each update while busy. Each new animation frame with a hotspot adds one hit, and when
     * the animation stops the racer leaves busy with timer -1.
     */
    private void updateSpin() {
        if (this.anim.playing) {
            int[] buffer = Sprite.scratch;
            // Comparing against lastPathIdx means a frame held over several updates adds its hit
            // only once.
            if (this.anim.getHotspot(buffer) && this.lastPathIdx != this.anim.frame) {
                this.lastPathIdx = this.anim.frame;
                // Hotspot offsets become absolute pixels by adding the racer's position.
                buffer[1] += this.posY >> 16;

                // Class -4 with a non-zero command aims at targetX, which draw keeps updating,
                // using a 4×4 box. The y is shifted 16 px in turbo when the player is within 16 px
                // vertically and outside near range.
                if (super.type == -4 && this.lastCommand != 0) {
                    buffer[0] = this.targetX >> 16;
                    boolean nearPlayer = ((this.posY - this.screen.player.posY) >> 16) < 16;
                    if (this.isTurbo && !checkCondition(4) && nearPlayer) {
                        buffer[1] += 16;
                    }
                    buffer[2] = 4;
                    buffer[3] = 4;
                    // Each hit frame moves the aim 18 px along y.
                    this.targetY -= 18 << 16;
                } else {
                    buffer[0] += this.posX >> 16;
                }

                // Class -5 with a non-zero command spawns an animated object instead of a hit box:
                // -18 when facing 2, -17 when facing 1.
                if (super.type == -5 && this.lastCommand != 0) {
                    this.screen.spawnAnimated(this.dir == 2 ? -18 : -17, buffer[0] << 16, buffer[1] << 16);
                } else {
                    this.screen.addHitBox(buffer, this.group, hitDamage(), this);
                }
            }
        } else {
            // Ending busy with timer -1 hands control straight back to decide.
            this.timer = -1;
            this.busy = false;
        }
    }

    /**
     * Slides the defeated racer. Example: boostLeft 3072, delta 50, dir 2, boostDir -1 moves by
     * -153600, about -2.3 px. boostLeft then drops by 200, and by 400 more on the last animation
     * frame.
     */
    private final void boostStep(int delta) {
        // The first frame of the action-16 defeat animation holds still.
        if (this.actionId == 16 && this.anim.frame == 0) {
            return;
        }
        int sign = (this.dir == 2) ? 1 : -1;
        // Probes only while sliding backward, from 47 px in tile-sized steps. The first blocked
        // tile reverses the slide for good, since the probe does not run again once boostDir is
        // +1.
        if (this.boostDir == -1) {
            for (int step = 47; step > 0; step -= TileMap.getTileSize()) {
                int dir = this.dir;
                // Actions 16 and 17 probe on the side opposite the facing.
                if (this.actionId == 16 || this.actionId == 17) {
                    dir = (this.dir == 2) ? 1 : 2;
                }
                if (isBlocked(dir, this.posX + (sign * this.boostDir * step << 16), this.posY, true, 3)) {
                    this.boostDir *= -1;
                    break;
                }
            }
        }
        moveHorizontally(this.boostLeft * sign * this.boostDir * delta);
        this.boostLeft -= (delta << 2);
        if (this.anim.frame == this.anim.frameCount() - 1) {
            this.boostLeft -= (delta << 3);
        }
    }

    /**
     * True when another live, visible entity of a valid type overlaps this racer within 50 px
     * horizontally (3276800 = 50 << 16). decide uses it to hold back code 11's appearance.
     */
    private final boolean hasActorNearby() {
        GameObject[] entities = this.screen.entities;
        for (int j = entities.length - 1; j >= 0; j--) {
            GameObject entity = entities[j];
            if (entity.type != -128 && entity.alive && entity.visible && this.alive
                    && GameObject.isValidType(entity.type) && this.index != entity.index
                    && overlaps(entity) && Math.abs(entity.posX - this.posX) < 3276800) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans obstacles from last to first. The first obstacle that matches decides the result, so a
     * later one is never checked once an earlier one returns.
     */
    private final boolean hasObstacleAhead(int delta) {
        Walker[] obstacles = this.screen.obstacles;
        for (int k = obstacles.length - 1; k >= 0; k--) {
            Walker obstacle = obstacles[k];
            if (obstacle.type == 29 || Walker.isTypeA(obstacle.type)
                    || obstacle.type == 35 || obstacle.type == 36
                    || obstacle.type == 33 || obstacle.type == 34) {
                if (obstacle.alive && obstacle.visible && this.alive) {
                    int relative = this.posX - obstacle.posX;
                    int playerRelative = this.posX - this.screen.player.posX;

                    // For types 29, 33, 34, 35 and 36, an obstacle lying on the opposite side of
                    // the racer from the player returns false and ends the scan. Equal x counts as
                    // blocking.
                    if (obstacle.type == 29 && overlapsHorizontally(obstacle, delta) && overlapsVertically(obstacle)) {
                        if ((relative < 0 && playerRelative > 0) || (relative > 0 && playerRelative < 0)) {
                            return false;
                        }
                        return true;
                    }

                    // Type-A obstacles block whatever side the player is on.
                    if (Walker.isTypeA(obstacle.type) && overlapsHorizontally(obstacle, delta) && overlapsVertically(obstacle)) {
                        return true;
                    }

                    if ((obstacle.type == 35 || obstacle.type == 36) && overlapsHorizontally(obstacle, delta) && overlapsVerticallyWithin(obstacle, -50)) {
                        if ((relative < 0 && playerRelative > 0) || (relative > 0 && playerRelative < 0)) {
                            return false;
                        }
                        return true;
                    }

                    if (obstacle.type == 33 && overlapsHorizontally(obstacle, delta) && overlapsVerticallyWithin(obstacle, -80)) {
                        if ((relative < 0 && playerRelative > 0) || (relative > 0 && playerRelative < 0)) {
                            return false;
                        }
                        return true;
                    }

                    // Type 34 probes a fixed ±16 offset whatever the delta magnitude; a delta of 0
                    // stays 0.
                    if (obstacle.type == 34) {
                        int scaledDelta = delta;
                        if (delta < 0) {
                            scaledDelta = -16;
                        } else if (delta > 0) {
                            scaledDelta = 16;
                        }
                        if (overlapsHorizontally(obstacle, scaledDelta) && overlapsVerticallyWithin(obstacle, 20)) {
                            if ((relative < 0 && playerRelative > 0) || (relative > 0 && playerRelative < 0)) {
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called from update for animation 32768. It drops the Tank target if it points here, then
     * respawns, hides or relocates the racer.
     */
    private final void finishDeath() {
        if (Tank.lastTargetId == this.index) {
            Tank.lastTargetId = -129;
        }
        // Codes 5 and 6 share phase. From 6, four deaths respawn the racer at its target (phase 5,
        // 4, 3, 2); the fifth hides it at phase 1. decide brings it back, and the sixth death
        // reaches 0 and ends the follow.
        if (phase > 0 && (this.type == 5 || this.type == 6)) {
            phase--;
            if (phase > 1) {
                commitPosition();
                setState(0, -1);
                setAnim(1, -1);
                this.delay = 1000;
                this.health = this.maxHealth;
                this.flags &= ~8;
            } else {
                this.visible = false;
                this.screen.relocate(this);
            }
            if (phase == 0) {
                this.screen.player.clearFlee();
                this.screen.setFollow(null, 0);
            }
        } else {
            // Any other racer, or codes 5 and 6 once phase is 0, is hidden and handed to
            // screen.relocate.
            this.visible = false;
            this.screen.relocate(this);
        }
    }

    /**
     * Makes one decision step per update. All the AI waits on delay and timer here; chooseAction
     * or handleSlide runs only once timer goes negative.
     */
    private final void decide(int delta) {
        // The AI runs while the player is neither disabled nor dead, or while this racer is in an
        // entrance animation. Otherwise the else branch idles it.
        if (!this.screen.player.isDisabled() && !this.screen.player.isDead() || isBoosting() || isBraking()) {
            if (!isDisabled() && !isDead() && this.health > 0) {
                // Codes 9 and 10 never act.
                if (this.type == 9 || this.type == 10) {
                    return;
                }
                if (this.delay > 0) {
                    this.delay -= delta;
                    return;
                }
                // Hidden codes 5 and 6, after finishDeath hid them, reappear at their target and
                // replay the entrance.
                if (!this.visible && (this.type == 5 || this.type == 6)) {
                    commitPosition();
                    this.visible = true;
                    setState(5, -1);
                    setAnim(262144, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[14]);
                }
                // Code 11 appears only once no actor overlaps its spot, facing the getDistance
                // side, and plays the 0x80000 entrance for animSet[16].
                if (this.type == 11 && !this.visible) {
                    if (hasActorNearby()) {
                        return;
                    }
                    commitPosition();
                    this.visible = true;
                    this.dir = (getDistance() < 0) ? (byte) 1 : (byte) 2;
                    setState(9, -1);
                    setAnim(524288, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[16]);
                }
                if (!this.visible) {
                    return;
                }
                // Touching a blocking obstacle kills outright: damage maxHealth with flag 1 skips
                // onHitEx's facing check, and health never exceeds maxHealth.
                if (hasObstacleAhead(0)) {
                    onHitEx(this.maxHealth, this.screen.player, 1);
                    return;
                }
                // Entrance animations carry no hit box.
                if (isBoosting() || isBraking()) {
                    clearBox();
                }
                // Engagement needs the player in the vertical band plus near, far or brake range.
                // Its first frame forces timer -1 for an immediate decision.
                if (!isBoosting() && !isBraking() && checkCondition(2)
                        && (checkCondition(4) || checkCondition(64) || checkCondition(8))) {
                    if (!this.drifting) {
                        this.timer = -1;
                    }
                    this.drifting = true;
                } else {
                    this.drifting = false;
                }
                // A waypoint racer that leaves its range while moving, and is not engaged, decides
                // again at once so chooseAction can turn it.
                if (this.hasWaypoints && (this.posX < this.rangeMin || this.posX > this.rangeMax) && !this.drifting && super.state == 8) {
                    this.timer = -1;
                }
                // A counter when the engaged player jumps within midDist and this racer has full
                // health: class -3 uses command 0 and class -2 command 6, unless that command is
                // already running.
                if (this.drifting && this.screen.player.isJumping() && checkCondition(32) && this.health == this.maxHealth
                        && this.type != 5 && this.type != 6) {
                    if (super.type == -3 && this.lastCommand != 0) {
                        setState(8, 0);
                        this.timer = ArrowButton.toTicks(this.animSet[5]);
                    } else if (super.type == -2 && this.lastCommand != 6) {
                        setState(8, 6);
                        this.timer = ArrowButton.toTicks(this.animSet[13]);
                    }
                }
                // The spin from enterSpinOut pushes the player 16 px (1048576 = 16 << 16) along
                // the racer's facing, then counter-attacks. hornCount is set after setState, which
                // zeroes it.
                if (this.drifting && super.state == 8192 && this.actionId == 11 && this.screen.player.state != 1073741824) {
                    this.flags &= ~8;
                    if (super.type == -2) {
                        int launch = (this.dir == 2) ? 1048576 : -1048576;
                        this.screen.player.moveHorizontally(launch);
                        setState(8, 6);
                        this.timer = ArrowButton.toTicks(this.animSet[13]);
                    } else {
                        int launch = (this.dir == 2) ? 1048576 : -1048576;
                        this.screen.player.moveHorizontally(launch);
                        setState(8, 0);
                        this.timer = ArrowButton.toTicks(this.animSet[5]);
                        this.hornCount = 2;
                    }
                }
                // Decisions wait here until the timer goes negative.
                if (this.timer >= 0) {
                    this.timer -= delta;
                    return;
                }
                // After an entrance ends, the box returns and the racer idles. Engagement is
                // re-checked without the entrance exclusion.
                if (isBoosting() || isBraking()) {
                    resetBox();
                    setState(0, -1);
                    if (checkCondition(2) && (checkCondition(4) || checkCondition(64) || checkCondition(8))) {
                        this.drifting = true;
                    }
                }
                // Classes -3 and -2 share chooseAction; -4 and -5 share handleSlide.
                if (super.type == -3 || super.type == -2) {
                    chooseAction();
                } else if (super.type == -4 || super.type == -5) {
                    handleSlide(delta);
                }
            }
        } else {
            // The idle branch for a disabled or dead player. Class -4 also re-aims its lane.
            if (super.type == -4) {
                resetTargetLane();
                setState(1, -1);
            } else {
                setState(0, -1);
            }
        }
    }

    /**
     * Picks the next state for classes -2 and -3. Guards are tested top to bottom and the first
     * match wins. Most branches set timer from the animSet slot the state plays.
     */
    private final void chooseAction() {
        if (this.stunned || this.busy) {
            return;
        }
        this.anim.forceFlip = false;
        // turnDir is 1 when getDistance() is negative, 2 otherwise.
        int turnDir = getDistance();
        turnDir = (turnDir < 0) ? 1 : 2;

        // Same spin reaction as decide's, reached when the racer is not engaged.
        if (super.state == 8192 && this.actionId == 11) {
            if (super.type == -3) {
                if (this.lastCommand != 0) {
                    this.flags &= ~8;
                    int launch = (this.dir == 2) ? 1048576 : -1048576;
                    this.screen.player.moveHorizontally(launch);
                    setState(8, 0);
                    this.timer = ArrowButton.toTicks(this.animSet[5]);
                    this.hornCount = 2;
                    return;
                }
            } else if (this.lastCommand != 6) {
                int launch = (this.dir == 2) ? 1048576 : -1048576;
                this.screen.player.moveHorizontally(launch);
                this.flags &= ~8;
                setState(8, 6);
                this.timer = ArrowButton.toTicks(this.animSet[13]);
                return;
            }
        }

        // Class -2, off stages 0 and 1, follows command 4 with command 5 while in far range.
        if (!this.screen.isStage1() && !this.screen.isStage0() && super.type == -2 && checkCondition(64) && this.lastCommand == 4) {
            setState(8, 5);
            this.timer = ArrowButton.toTicks(this.animSet[12]);
            return;
        }

        // After commands 3 to 6, class -2 backs off. Example: health 2000 of 2000 gives 200 × 100
        // = 20000, capped to PARAMS_SMALL[3] = 1000. health > 0 holds here because decide checks
        // it.
        if (super.type == -2 && (this.lastCommand == 3 || this.lastCommand == 4 || this.lastCommand == 5 || this.lastCommand == 6)) {
            this.dir = (byte) turnDir;
            setState(1, -1);
            this.timer = 200 * (this.maxHealth * 100 / this.health);
            if (this.timer > PARAMS_SMALL[3]) {
                this.timer = PARAMS_SMALL[3];
            }
            return;
        }

        // At or past an edge of its range, a waypoint racer reacts once: it chases when the player
        // is close, otherwise it idles. waypointReached blocks a repeat until it is back inside.
        boolean leftLimit = false;
        boolean rightLimit = false;
        if (this.hasWaypoints) {
            if (this.posX <= this.rangeMin) {
                leftLimit = true;
            } else if (this.posX >= this.rangeMax) {
                rightLimit = true;
            } else {
                this.waypointReached = false;
            }

            if (!this.waypointReached && (leftLimit || rightLimit)) {
                if (checkCondition(2) && (checkCondition(4) || checkCondition(8))) {
                    this.dir = (byte) turnDir;
                    setState(1, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[1]);
                } else {
                    setState(0, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[0]);
                }
                this.waypointReached = true;
                return;
            }
        }

        // stay idle until the car has been on screen once
        GameCanvas canvas = GameCanvas.getInstance();
        if (!this.crashed && (
                (this.posX >> 16) < Math.abs(this.screen.getCenterOffsetX()) - (canvas.getWidth() >> 1)
                || (this.posX >> 16) > Math.abs(this.screen.getCenterOffsetX()) + canvas.getWidth() + canvas.halfWidth()
                || (this.posY >> 16) < Math.abs(this.screen.getCenterOffsetY()) - canvas.halfHeight()
                || (this.posY >> 16) > Math.abs(this.screen.getCenterOffsetY()) + canvas.getHeight() + canvas.halfHeight())) {
            setState(0, -1);
            this.timer = ArrowButton.toTicks(this.animSet[0]);
            return;
        }

        // The first decision made on screen latches crashed, so the off-screen idle check never
        // runs again this life.
        this.crashed = true;
        // The patrol branch: not engaged, or at an edge with the player outside far range. The
        // timer starts at idleAnim, which only move states 3 and 4 keep.
        if (this.timer != -400 && (!this.drifting || (leftLimit || rightLimit) && !checkCondition(64))) {
            this.timer = this.idleAnim;
            // isAttacking reads the logical state 8, so an attacking or braking racer turns and
            // chases instead of patrolling.
            if (!isAttacking() && !this.braking) {
                if (!this.hasWaypoints) {
                    if (this.turnMode == 2) {
                        this.dir = (byte) turnDir;
                    }
                    setState(0, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[0]);
                } else if (super.state == 8 && !leftLimit && !rightLimit) {
                    setState(0, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[0]);
                } else if ((!leftLimit && !rightLimit) || !this.drifting) {
                    if (!leftLimit) {
                        if (rightLimit) {
                            this.turnMode = 1;
                            setState(3, -1);
                        } else if (this.dir == 1) {
                            this.turnMode = 1;
                            setState(3, -1);
                        } else {
                            this.turnMode = 1;
                            setState(4, -1);
                        }
                    } else {
                        this.turnMode = 1;
                        setState(4, -1);
                    }
                } else if (checkCondition(64) || !checkCondition(2048)) {
                    this.dir = (byte) turnDir;
                    setState(1, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[1]);
                } else {
                    this.turnMode = 1;
                    if (turnDir == 1) {
                        setState(3, -1);
                    } else {
                        setState(4, -1);
                    }
                }
            } else {
                this.dir = (byte) turnDir;
                setState(1, -1);
                this.timer = ArrowButton.toTicks(this.animSet[1]);
            }
            this.drifting = false;
            return;
        }

        // From here on, a timer of -400 skips every branch and lands in the far-range attack at
        // the end.
        if (!this.hasWaypoints && !this.drifting && this.timer != -400) {
            setState(0, -1);
            this.timer = ArrowButton.toTicks(this.animSet[0]);
        } else if (checkCondition(16) && checkCondition(4096) && this.screen.player.isHanging() && this.prevState != 3 && this.prevState != 4 && this.timer != -400) {
            this.turnMode = 2;
            if (this.screen.player.dir == 2) {
                this.dir = 1;
                setState(4, -1);
            } else {
                this.dir = 2;
                setState(3, -1);
            }
            this.timer = this.waitTime;
        } else if (checkCondition(8) && this.timer != -400) {
            this.dir = (this.dir == 2) ? (byte) 1 : (byte) 2;
            setState(1, -1);
            this.timer = ArrowButton.toTicks(this.animSet[1]);
        } else if (super.type == -3 && checkCondition(32) && this.timer != -400) {
            if (this.screen.player.isStunned() && this.screen.player.dir == this.dir || this.lastCommand == 0) {
                setState(1, -1);
                this.timer = ArrowButton.toTicks(this.animSet[1]);
            } else {
                setState(8, 0);
                this.timer = ArrowButton.toTicks(this.animSet[5]);
            }
        } else if (super.type == -3 && checkCondition(64) && this.screen.player.isAirborne() && !checkCondition(2) && this.timer != -400) {
            setState(1, -1);
            this.timer = ArrowButton.toTicks(this.animSet[1]);
        } else if (super.type == -2 && checkCondition(64) && this.screen.player.isFighting() && this.timer != -400) {
            boolean isClose = ((this.posY - this.screen.player.posY) >> 16) < 16;
            if (this.screen.player.isStunned() && this.screen.player.dir == this.dir || this.screen.player.isAirborne() && !checkCondition(2)) {
                setState(1, -1);
                this.timer = ArrowButton.toTicks(this.animSet[1]);
            } else if (!isClose) {
                this.dir = (byte) turnDir;
                setState(8, 4);
                this.timer = ArrowButton.toTicks(this.animSet[11]);
            } else {
                this.dir = (byte) turnDir;
                setState(8, 3);
                this.timer = ArrowButton.toTicks(this.animSet[10]);
            }
        } else {
            // Outside far range: it approaches when near with the path ahead clear, using turnMode
            // 3, or 1 if blocked somewhere ahead. Otherwise it idles for waitTime.
            if (!checkCondition(64) && this.timer != -400) {
                if (checkCondition(4) && checkCondition(2048)) {
                    if (!isBlockedAhead(3)) {
                        this.turnMode = 3;
                    } else {
                        this.turnMode = 1;
                    }
                    if (turnDir == 1) {
                        setState(3, -1);
                    } else {
                        setState(4, -1);
                    }
                } else {
                    setState(0, -1);
                    this.timer = this.waitTime;
                }
                return;
            }
            // In far range, class -2 uses command 4 unless the player is airborne outside the
            // band.
            if (super.type == -2) {
                if (this.screen.player.isAirborne() && !checkCondition(2)) {
                    setState(1, -1);
                    this.timer = ArrowButton.toTicks(this.animSet[1]);
                } else {
                    this.dir = (byte) turnDir;
                    setState(8, 4);
                    this.timer = ArrowButton.toTicks(this.animSet[11]);
                }
            } else {
                this.dir = (byte) turnDir;
                // Class -3 alternates: a combo attack (2 if the player is fighting, else 1), then
                // a follow-up. Example: roundsLeft 3 → 2 → 1 chases, and the third round reaches 0
                // and rests in state 6 or 7 with roundsLeft back at 3.
                if (!this.turnPending) {
                    this.turnPending = true;
                    if (this.screen.player.isFighting()) {
                        setState(8, 2);
                        this.timer = ArrowButton.toTicks(this.animSet[7]);
                    } else {
                        setState(8, 1);
                        this.timer = ArrowButton.toTicks(this.animSet[6]);
                    }
                } else {
                    this.busy = false;
                    this.turnPending = false;
                    if (this.type != 5 && this.type != 6) {
                        this.roundsLeft--;
                    }
                    if (this.roundsLeft > 0 && this.type != 5 && this.type != 6) {
                        if (this.lastCommand == 2) {
                            setState(2, -1);
                            this.timer = ArrowButton.toTicks(this.animSet[2]);
                        } else {
                            setState(1, -1);
                            this.timer = ArrowButton.toTicks(this.animSet[1]);
                        }
                    } else {
                        this.roundsLeft = 3;
                        if (this.lastCommand == 2) {
                            setState(7, -1);
                            this.timer = ArrowButton.toTicks(this.animSet[9]);
                        } else {
                            setState(6, -1);
                            this.timer = ArrowButton.toTicks(this.animSet[8]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the next state for classes -4 and -5, in the same first-match order as chooseAction.
     * Every branch that does not return falls through to chasing at the end.
     */
    private final void handleSlide(int delta) {
        if (this.stunned) {
            return;
        }
        this.anim.forceFlip = false;
        int turnDir = getDistance();
        turnDir = (turnDir < 0) ? 1 : 2;

        // The spin reaction. Here it requires a non-zero command and also re-aims class -4's lane.
        if (super.state == 8192 && this.actionId == 11 && this.lastCommand != 0) {
            if (super.type == -4) {
                resetTargetLane();
            }
            this.flags &= ~8;
            int launch = (this.dir == 2) ? 1048576 : -1048576;
            this.screen.player.moveHorizontally(launch);
            setState(8, 0);
            this.timer = ArrowButton.toTicks(this.animSet[5]);
            this.hornCount = 2;
            return;
        }

        // Not engaged: class -5 idles, while class -4 re-aims and chases.
        if (!this.drifting) {
            if (super.type != -4) {
                setState(0, -1);
                this.timer = ArrowButton.toTicks(this.animSet[0]);
                return;
            }
            resetTargetLane();
        } else if (checkCondition(32)) {
            if (super.type == -4) {
                resetTargetLane();
            }
            if ((!this.screen.player.isStunned() || this.screen.player.dir != this.dir) && this.lastCommand != 0) {
                setState(8, 0);
                this.timer = ArrowButton.toTicks(this.animSet[5]);
                return;
            }
        } else if (checkCondition(8)) {
            this.dir = (this.dir == 2) ? (byte) 1 : (byte) 2;
        } else if (checkCondition(64)) {
            this.dir = (byte) turnDir;
            if (super.type == -4) {
                updateArrows(delta);
            } else {
                startBrakeSequence();
            }
            return;
        } else {
            if (super.type == -4) {
                resetTargetLane();
            }
        }
        setState(1, -1);
        this.timer = ArrowButton.toTicks(this.animSet[1]);
    }

    /**
     * Aims 40 px from posY when the player is fighting, 52 px otherwise (2621440 = 40 << 16,
     * 3407872 = 52 << 16), and restarts the step count.
     */
    private final void resetTargetLane() {
        this.isTurbo = this.screen.player.isFighting();
        this.targetY = this.isTurbo ? this.posY - 2621440 : this.posY - 3407872;
        this.stepCount = 0;
    }

    /**
     * Runs class -4's targeting sequence: any other state enters 11, then 11 → 10 → attack state 8
     * → 12 → rest. States 10 and 11 step once per 100 units of delta; states 8 and 12 step on
     * every call.
     */
    private void updateArrows(int delta) {
        if (this.state == 11 || this.state == 10) {
            this.frameCount += delta;
            if (this.frameCount < 100) {
                return;
            }
        }
        // Reached only when a step is due, so the accumulator restarts here.
        this.frameCount = 0;

        switch (this.state) {
            // After the attack, the sequence moves to the approach, state 12.
            case 8:
                setState(12, -1);
                this.stepCount = 0;
                break;
            // Three steps in state 10 (stepCount past 2) start the attack, with command 2 in turbo
            // and near range, command 1 otherwise.
            case 10:
                this.targetY = this.isTurbo ? this.posY - 2621440 : this.posY - 3407872;
                this.stepCount++;
                if (this.stepCount > 2) {
                    this.stepCount = 0;
                    this.turnPending = true;
                    if (this.isTurbo && checkCondition(4)) {
                        setState(8, 2);
                        this.timer = ArrowButton.toTicks(this.animSet[7]);
                    } else {
                        setState(8, 1);
                        this.timer = ArrowButton.toTicks(this.animSet[6]);
                    }
                }
                break;
            // State 11 lasts ten steps. Changing turbo mode restarts the count, so a player who
            // keeps switching between fighting and not fighting holds the racer here.
            case 11:
                this.stepCount++;
                if (this.stepCount > 9) {
                    this.stepCount = 0;
                    this.targetY = this.isTurbo ? this.posY - 2621440 : this.posY - 3407872;
                    setState(10, -1);
                } else {
                    if (this.screen.player.isFighting()) {
                        if (!this.isTurbo) {
                            this.stepCount = 0;
                        }
                        this.isTurbo = true;
                    } else {
                        if (this.isTurbo) {
                            this.stepCount = 0;
                        }
                        this.isTurbo = false;
                    }
                    // The aim bobs with the step count. Example: step 1 gives 4 × (2 − 3) = −4 px,
                    // step 4 gives +8 px, step 6 gives 0.
                    int step = (4 * (2 - Math.abs(4 - (this.stepCount & 7)))) << 16;
                    this.targetY = this.isTurbo ? this.posY - 2621440 + step : this.posY - 3407872 + step;
                }
                break;
            // State 12 moves the aim 6, 5, 4, 3, 2, then 1 px (21 px in total), then moves the
            // racer onto the target and rests.
            case 12:
                if (this.stepCount < 6) {
                    this.targetY += (6 - this.stepCount) << 16;
                    this.stepCount++;
                } else {
                    // Copying the position into the target keeps a later commitPosition from
                    // moving the racer.
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                    this.busy = false;
                    this.turnPending = false;
                    this.stepCount = 0;
                    if (this.isTurbo && checkCondition(4)) {
                        setState(7, -1);
                        this.timer = ArrowButton.toTicks(this.animSet[9]);
                    } else {
                        setState(6, -1);
                        this.timer = ArrowButton.toTicks(this.animSet[8]);
                    }
                }
                break;
            // Entry from any other state. The aim sits 6 px beside the player (393216 = 6 << 16),
            // on the side of the previous targetX.
            default:
                resetTargetLane();
                setState(11, -1);
                this.targetX = this.screen.player.posX + ((this.screen.player.posX < this.targetX) ? 393216 : -393216);
                break;
        }
    }

    /**
     * The two-call brake attack for class -5: command 2 or 1 by the player's fighting state, then
     * state 2 or 1 on the next decision.
     */
    private void startBrakeSequence() {
        if (!this.turnPending) {
            this.turnPending = true;
            if (this.screen.player.isFighting()) {
                setState(8, 2);
                this.timer = ArrowButton.toTicks(this.animSet[7]);
            } else {
                setState(8, 1);
                this.timer = ArrowButton.toTicks(this.animSet[6]);
            }
        } else {
            this.busy = false;
            this.turnPending = false;
            if (this.screen.player.isFighting()) {
                setState(2, -1);
                this.timer = ArrowButton.toTicks(this.animSet[2]);
            } else {
                setState(1, -1);
                this.timer = ArrowButton.toTicks(this.animSet[1]);
            }
        }
    }

    /**
     * Tests one condition bit. Bits 2, 4, 8, 0x20 and 0x40 return their own result at once; the
     * other bits return false on failure and true once all pass. Every call in this class passes a
     * single bit.
     */
    private boolean checkCondition(int flags) {
        // The vertical band, where yDiff is the racer minus the player: 25 to 120 px (1638400 = 25
        // << 16) when the player is airborne, −18 to 50 px on the ground.
        if ((flags & 2) != 0) {
            int yDiff = this.posY - this.screen.player.posY;
            if (this.screen.player.isAirborne() && yDiff > 1638400 && yDiff < 7864320) {
                return true;
            }
            if (!this.screen.player.isAirborne() && yDiff > -1179648 && yDiff < 3276800) {
                return true;
            }
            return false;
        }
        if ((flags & 4) != 0) {
            return isInRange(this.nearDist);
        }
        // The window behind the facing: up to threshold on the side opposite isInRange's. It is
        // inclusive on the dir-2 side and exclusive on the dir-1 side.
        if ((flags & 8) != 0) {
            int xDiff = getDistance();
            int threshold = this.brakeDist;
            if (this.braking) {
                threshold = this.nearDist;
            }
            if (this.dir == 2 && -xDiff <= threshold && xDiff <= 0) {
                return true;
            }
            if (this.dir == 1 && xDiff >= 0 && xDiff < threshold) {
                return true;
            }
            return false;
        }
        // Fails once the horizontal distance reaches maxAngle.
        if ((flags & 0x10) != 0 && Math.abs(getDistance()) >= this.maxAngle) {
            return false;
        }
        if ((flags & 0x20) != 0) {
            return isInRange(this.midDist);
        }
        if ((flags & 0x40) != 0) {
            return isInRange(this.farDist);
        }
        if ((flags & 0x80) != 0 && !this.screen.player.isStunned()) {
            return false;
        }
        if ((flags & 0x100) != 0) {
            if (this.dir == 1 && getDistance() > 0) {
                return false;
            }
            if (this.dir == 2 && getDistance() < 0) {
                return false;
            }
        }
        if ((flags & 0x200) != 0 && getDistance() > 0) {
            return false;
        }
        if ((flags & 0x400) != 0 && getDistance() < 0) {
            return false;
        }
        // The ahead side must be clear both at the feet and 50 px higher, three tiles out. 0x1000
        // applies the same test behind.
        if ((flags & 0x800) != 0) {
            if (isBlockedSide(this.dir, 3)) {
                return false;
            }
            if (isBlocked(this.dir, this.posX, this.posY - 3276800, false, 3)) {
                return false;
            }
        }
        if ((flags & 0x1000) != 0) {
            int oppositeDir = (this.dir == 1) ? 2 : 1;
            if (isBlockedSide(oppositeDir, 3)) {
                return false;
            }
            if (isBlocked(oppositeDir, this.posX, this.posY - 3276800, false, 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes when getDistance() lies on the facing side within range. Example, range 140 px:
     * facing 2 accepts 0 to 140 inclusive, while facing 1 accepts −139 but not −140.
     */
    private boolean isInRange(int range) {
        int xDiff = getDistance();
        if (this.dir == 2 && xDiff <= range && xDiff >= 0) {
            return true;
        }
        if (this.dir == 1 && xDiff <= 0 && xDiff > -range) {
            return true;
        }
        return false;
    }

    /**
     * Probes one tile above the feet, at every whole tile between the racer and the getDistance
     * point, farthest first. A distance under one tile probes nothing and returns false.
     */
    private boolean isBlockedAhead(int param) {
        for (int steps = (Math.abs(getDistance()) >> 16) / TileMap.getTileSize(); steps > 0; steps--) {
            int dir = (this.dir == 2) ? 1 : -1;
            if (isBlocked(this.dir, this.posX + (dir * steps * TileMap.getTileSize() << 16), this.posY - (TileMap.getTileSize() << 16), false, param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the logical state, not the animation id.
     */
    public final boolean isAttacking() {
        return this.state == 8;
    }

    /**
     * True during the 0x40000 entrance of codes 5 and 6.
     */
    public final boolean isBoosting() {
        return super.state == 262144;
    }

    /**
     * True during the 0x80000 entrance of code 11.
     */
    public final boolean isBraking() {
        return super.state == 524288;
    }

    /**
     * Runs only for code 11. It finds another code-11 racer still in its entrance that overlaps
     * within 50 px; update then holds this racer's movement until that one finishes.
     */
    private boolean hasRivalNearby() {
        if (this.type != 11) {
            return false;
        }
        GameObject[] entities = this.screen.entities;
        for (int i = entities.length - 1; i >= 0; i--) {
            GameObject entity = entities[i];
            if (entity.type != -128 && entity.type != -1 && entity.alive && entity.visible && this.alive
                    && GameObject.isValidType(entity.type) && this.index != entity.index
                    && ((Racer) entity).type == 11
                    && ((Racer) entity).isBraking() && overlaps(entity)
                    && Math.abs(entity.posX - this.posX) < 3276800) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the logical state. It clears hornCount and lastCommand, so callers set those
     * afterward.
     */
    private final void setState(int newState, int arg) {
        this.prevState = this.state;
        this.state = newState;
        this.hornCount = 0;
        this.lastCommand = -1;
        // Non-moving states stop movement here. States 3 and 4 leave moveFlags for applyState to
        // set.
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
                this.moveFlags = 0;
                break;
            // Attack state 8 stores 4096 in super.state, which matches no update case, and queues
            // arg as the command for the next update.
            case 8:
                super.state = 4096;
                setCollisionBox(arg);
                break;
            default:
                break;
        }
    }

    /**
     * Decides first, then shows the result. Stun and busy keep the current animation.
     */
    private final void applyState(int delta) {
        decide(delta);
        if (this.stunned || this.busy) {
            return;
        }

        // Re-applied every update, so the animation follows each state change without any separate
        // trigger.
        switch (this.state) {
            case 0:
                setAnim(1, -1);
                break;
            case 1:
                setAnim(0x10000, 20);
                break;
            case 2:
                setAnim(0x10000, 21);
                break;
            // States 3 and 4 set exactly one direction bit, which update acts on.
            case 3:
                this.moveFlags |= 1;
                this.moveFlags &= ~2;
                break;
            case 4:
                this.moveFlags &= ~1;
                this.moveFlags |= 2;
                break;
            // Does not restart the entrance while it is still playing.
            case 5:
                if (!isBoosting()) {
                    setAnim(0x40000, -1);
                }
                break;
            case 6:
                setAnim(0x20000, 18);
                break;
            case 7:
                setAnim(0x20000, 19);
                break;
            case 9:
                setAnim(0x80000, -1);
                break;
            // Targeting states use the fast chase frames in turbo and near range.
            case 10:
            case 11:
            case 12:
                if (this.isTurbo && checkCondition(4)) {
                    setAnim(0x10000, 21);
                } else {
                    setAnim(0x10000, 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays animId with an action variant and keeps the hit box in step with it. super.state is
     * assigned last, so isBoosting() below still reads the previous animation.
     */
    public final void setAnim(int animId, int action) {
        this.actionId = action;
        // dir 1 draws mirrored and dir 2 normal; cases 8, 0x40000 and 0x80000 override this.
        int priority = (this.dir == 1) ? ImageBank.MIRRORED : ImageBank.NORMAL;
        this.anim.forceFlip = false;

        switch (animId) {
            case 1:
                if (this.braking) {
                    playAnim(1, false, true, priority);
                } else {
                    playAnim(0, false, true, priority);
                }
                break;
            // Move frames: action 2 forces mirrored skid frame 3, action 3 or braking uses 3,
            // everything else uses 4.
            case 8: {
                this.anim.forceFlip = false;
                int skidId = 4;
                if (action == 2) {
                    this.anim.forceFlip = true;
                    skidId = 3;
                    priority = ImageBank.MIRRORED;
                } else if (action == 3 || this.braking) {
                    skidId = 3;
                }
                playAnim(skidId, false, true, priority);
                break;
            }
            // Hit or spin reaction with a sound. Actions 11, 12 and 13 select slots 19, 20 and 21;
            // any other action plays nothing new.
            case 8192:
                GameCanvas.getInstance().playSound(0, 1);
                if (action == 11) {
                    playAnim(19, false, false, priority);
                } else if (action == 12) {
                    playAnim(20, true, false, priority);
                } else if (action == 13) {
                    playAnim(21, true, false, priority);
                }
                break;
            // Defeat slide: slot 22, or 23 for action 16, or 24 for action 17.
            case 16384: {
                int pitId = 22;
                if (action == 16) {
                    pitId = 23;
                } else if (action == 17) {
                    pitId = 24;
                }
                playAnim(pitId, false, false, priority);
                if (!this.scoreFlag) {
                    this.anim.setRepeat(1);
                }
                break;
            }
            case 0x10000: {
                int id = 1;
                if (action == 21) {
                    id = 2;
                }
                playAnim(id, false, true, priority);
                break;
            }
            case 0x20000: {
                int baseId = 8;
                if (action == 19) {
                    baseId = 9;
                }
                playAnim(baseId, false, false, priority);
                break;
            }
            // The entrance forces facing by code: 1 for code 5, 2 for code 6.
            case 0x40000:
                this.dir = (this.type == 5) ? (byte) 1 : (byte) 2;
                this.anim.forceFlip = false;
                playAnim(14, false, false, (this.dir == 1) ? ImageBank.MIRRORED : ImageBank.NORMAL);
                break;
            // Code 11's entrance picks its frames by facing instead of mirroring. When
            // GameCanvas's selectedIndex is 7, slots 17/18 replace 15/16.
            case 0x80000: {
                int brakeId = (this.dir == 1) ? 15 : 16;
                if (GameCanvas.getInstance().selectedIndex == 7) {
                    brakeId = (this.dir == 1) ? 17 : 18;
                }
                playAnim(brakeId, false, false, ImageBank.NORMAL);
                break;
            }
            default:
                break;
        }

        // Animations other than defeat and the 0x80000 entrance keep a box, restoring a cleared
        // one for visible racers, unless the previous animation was the 0x40000 entrance.
        if (animId != 16384 && animId != 32768 && animId != 0x80000 && !isBoosting()) {
            if (this.visible) {
                if (this.hitWidth == 0) {
                    resetBox();
                }
                // Action 19, the state-7 rest, uses a 35 px tall box (2293760 = 35 << 16) instead
                // of 55 px.
                if (action == 19) {
                    this.hitOffsetY = -2293760;
                    this.hitHeight = 2293760;
                } else {
                    this.hitOffsetY = -3604480;
                    this.hitHeight = 3604480;
                }
            }
        } else {
            clearBox();
        }
        this.boundsY = this.hitOffsetY >> 16;
        this.boundsH = this.hitHeight >> 16;
        super.state = animId;
    }

    /**
     * Restores the default 30×55 px box, matching onWake.
     */
    private final void resetBox() {
        this.hitOffsetX = -983040;
        this.hitOffsetY = -3604480;
        this.hitWidth = 1966080;
        this.hitHeight = 3604480;
        this.boundsX = this.hitOffsetX >> 16;
        this.boundsY = this.hitOffsetY >> 16;
        this.boundsW = this.hitWidth >> 16;
        this.boundsH = this.hitHeight >> 16;
    }

    /**
     * Moves the racer onto its target and clears every per-life flag. It leaves the racer hidden;
     * callers that want it shown set visible afterward.
     */
    private final void commitPosition() {
        clearBox();
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.visible = false;
        this.stunned = false;
        this.busy = false;
        this.braking = false;
        this.crashed = false;
        this.turnPending = false;
        this.scoreFlag = false;
    }

    /**
     * A zero-width box also marks the cleared state, which setAnim checks through hitWidth == 0.
     */
    private final void clearBox() {
        this.hitOffsetX = 0;
        this.hitOffsetY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.boundsX = this.hitOffsetX >> 16;
        this.boundsY = this.hitOffsetY >> 16;
        this.boundsW = this.hitWidth >> 16;
        this.boundsH = this.hitHeight >> 16;
    }

    /**
     * index selects an animSet slot, not an animation id.
     */
    private final void playAnim(int index, boolean restart, boolean loop, int transform) {
        this.anim.play(this.animSet[index], restart, loop, transform);
    }

    /**
     * Stops movement and queues command for dispatchAnim. Command 2 uses the 35 px box, every
     * other command 55 px.
     */
    private final void setCollisionBox(int command) {
        this.moveFlags &= ~3;
        this.pendingCmd = (byte) command;
        if (this.pendingCmd == 2) {
            this.hitOffsetY = -2293760;
            this.hitHeight = 2293760;
        } else {
            this.hitOffsetY = -3604480;
            this.hitHeight = 3604480;
        }
        this.boundsY = this.hitOffsetY >> 16;
        this.boundsH = this.hitHeight >> 16;
    }

    /**
     * Starts command animIndex. It sets the player's pushSpeed (for example 786432 = 12 px) and
     * plays slot 5, 6 or 7 for commands 0 to 2 and slots 10 to 13 for commands 3 to 6, which are
     * the same slots whose toTicks values timed the attack.
     */
    private final void dispatchAnim(int animIndex) {
        int flip = (this.dir == 1) ? ImageBank.MIRRORED : ImageBank.NORMAL;
        switch (animIndex) {
            case 0:
                this.screen.player.pushSpeed = 786432;
                playAnim(5, false, false, flip);
                this.anim.setRepeat(this.hornCount);
                break;
            case 1:
                if (super.type == -4) {
                    GameCanvas.getInstance().playSound(8, 1);
                    this.screen.player.pushSpeed = 786432;
                } else if (super.type == -5) {
                    GameCanvas.getInstance().playSound(11, 1);
                    this.screen.player.pushSpeed = 0;
                } else {
                    GameCanvas.getInstance().playSound(7, 1);
                    this.screen.player.pushSpeed = 0;
                }
                playAnim(6, false, false, flip);
                break;
            case 2:
                if (super.type == -4) {
                    GameCanvas.getInstance().playSound(8, 1);
                    this.screen.player.pushSpeed = 1572864;
                } else if (super.type == -5) {
                    GameCanvas.getInstance().playSound(11, 1);
                    this.screen.player.pushSpeed = 0;
                } else {
                    GameCanvas.getInstance().playSound(7, 1);
                    this.screen.player.pushSpeed = 0;
                }
                playAnim(7, false, false, flip);
                break;
            case 3:
                this.screen.player.pushSpeed = 786432;
                playAnim(10, false, false, flip);
                break;
            case 4:
                this.screen.player.pushSpeed = 327680;
                playAnim(11, false, false, flip);
                break;
            case 5:
                this.screen.player.pushSpeed = 524288;
                playAnim(12, false, false, flip);
                break;
            case 6:
                this.screen.player.pushSpeed = 524288;
                playAnim(13, false, false, flip);
                break;
            default:
                this.screen.player.pushSpeed = 0;
                break;
        }
        // Recording the command and setting busy hands the animation to updateSpin, which ends
        // busy when the animation stops.
        this.lastPathIdx = -1;
        this.lastCommand = (byte) animIndex;
        this.busy = true;
    }

    /**
     * True when the player faces this racer's side; equal x counts for both facings.
     */
    public final boolean isFacedByPlayer() {
        int xDiff = this.screen.player.posX - this.posX;
        if (this.screen.player.dir == 2 && xDiff <= 0) {
            return true;
        }
        if (this.screen.player.dir == 1 && xDiff >= 0) {
            return true;
        }
        return false;
    }

    public final void onHit(int param, Sprite source) {
        onHitEx(param, source, 0);
    }

    /**
     * Applies param damage from source; flag 1 marks an obstacle kill from decide. A racer in an
     * entrance animation takes no hits.
     */
    public final void onHitEx(int param, Sprite source, int flag) {
        if (isBoosting() || isBraking()) {
            return;
        }
        // A player hit while the player faces away from this racer only turns the racer, unless
        // flag is 1.
        if (source.type == -1 && !isFacedByPlayer() && flag != 1) {
            this.dir = (source.dir == 2) ? (byte) 1 : (byte) 2;
            return;
        }
        this.timer = -1;
        this.state = -1;
        this.moveFlags &= ~3;
        byte cmd = this.screen.player.getAction();
        // Instant kill when the player's action is outside {0, 1, 2, 4, 5} without flag 1, or when
        // a racer other than codes 5 and 6 faces the same way as the player.
        if (cmd != 0 && cmd != 1 && cmd != 2 && cmd != 5 && cmd != 4 && flag != 1
                || this.dir == this.screen.player.dir && this.type != 5 && this.type != 6) {
            this.stunned = false;
            this.recoverTimer = -1;
            this.health = 0;
        }
        if (isDisabled() || isDead() || !this.visible) {
            return;
        }
        this.busy = false;
        // The racer turns to face the source.
        this.dir = (source.dir == 2) ? (byte) 1 : (byte) 2;
        // Damage equal to the remaining health kills. Example: health 800 takes 400 and survives
        // at 400; the next 400 fails health > param and goes to the kill below.
        if (this.health > param && this.health > 0) {
            this.health -= param;
            if (this.health < 400) {
                Tank.lastTargetId = this.index;
            }
            // Class -2 hit by action 4 in player mode 2 takes the damage without a stun.
            if (super.type != -2 || cmd != 4 || this.screen.player.mode != 2) {
                this.stunned = true;
                this.recoverTimer = ArrowButton.toTicks(this.animSet[20]);
                this.timer = this.recoverTimer;
                setAnim(8192, 12);
                // The push moves along the facing's opposite side, 12 px for action 4 on class -2
                // and 6 px otherwise, and only when both sides are clear.
                if (checkCondition(4096) && checkCondition(2048)) {
                    if (cmd == 4 && super.type == -2) {
                        moveHorizontally(this.dir == 1 ? 786432 : -786432);
                    } else {
                        moveHorizontally(this.dir == 1 ? 393216 : -393216);
                    }
                }
            }
            return;
        }
        // From here the racer is defeated.
        this.screen.addKill(this.screen.isStage4() && this.braking);
        this.health = 0;
        this.recoverTimer = -1;
        this.boostLeft = 0;
        this.boostDir = -1;
        this.flags &= ~8;
        // The slide speed follows the player's action: 3072 by default, 5376 for 3, 3840 for 4,
        // and 4608 with flag bit 8 for 7 and 8. Flag 1 with any other action gives 0, meaning no
        // slide.
        this.boostLeft = 3072;
        if (cmd == 3) {
            this.boostLeft = 5376;
        } else if (cmd == 4) {
            this.boostLeft = 3840;
        } else if (cmd == 8 || cmd == 7) {
            this.flags |= 8;
            this.boostLeft = 4608;
        } else if (flag == 1) {
            this.boostLeft = 0;
        }
        // Action 7 with the rear clear shifts the racer 16 px before sliding.
        if (cmd == 7 && checkCondition(4096)) {
            moveHorizontally(this.dir == 2 ? -1048576 : 1048576);
        }
        if (cmd == 8) {
            this.scoreFlag = true;
        }
        // Actions 7 and 8 pick defeat action 16; the rest pick 17. The same action values steer
        // boostStep's wall probe.
        if (cmd == 8 || cmd == 7) {
            setAnim(16384, 16);
        } else {
            setAnim(16384, 17);
        }
    }

    /**
     * The running command while busy; otherwise -1.
     */
    public final byte pendingCommand() {
        return this.busy ? this.lastCommand : -1;
    }

    /**
     * Base 400, 800 for commands 3 and 4, and 2400 for class -4's targeted commands, which
     * overrides both. Stages 0 and 1 take two thirds with integer division, so 400 → 266 and 2400
     * → 1600.
     */
    private final int hitDamage() {
        int damage = 400;
        if (this.lastCommand == 3 || this.lastCommand == 4) {
            damage = 800;
        }
        if (super.type == -4 && this.lastCommand != 0) {
            damage = 2400;
        }
        if (this.screen.isStage1() || this.screen.isStage0()) {
            damage = damage * 2 / 3;
        }
        return damage;
    }

    /**
     * Spins this racer round to face the player and sets the player 1 px away on the racer's
     * facing side. The stun lasts animSet[19], and decide detects the spin through action 11.
     */
    public final void enterSpinOut() {
        if (this.screen.player.dir == 1) {
            this.dir = 2;
            this.screen.player.posX = this.posX + 65536;
        } else {
            this.dir = 1;
            this.screen.player.posX = this.posX - 65536;
        }
        this.stunned = true;
        this.recoverTimer = ArrowButton.toTicks(this.animSet[19]);
        this.timer = this.recoverTimer;
        this.state = -1;
        this.flags |= 8;
        setAnim(8192, 11);
        this.lastCommand = -1;
    }

    /**
     * Probes from the current position and requires floor.
     */
    private final boolean isBlockedSide(int side, int distance) {
        return isBlocked(side, this.posX, this.posY, true, distance);
    }

    /**
     * Walks distance tile columns from the racer toward side, on the rows at and below the hit
     * box's bottom centre.
     */
    private final boolean isBlocked(int side, int x, int y, boolean needFloor, int distance) {
        TileMap tilemap = this.screen.map;
        // With a cleared box, the sample point falls back to x, y itself.
        int mx = x + this.hitOffsetX + (this.hitWidth >> 1);
        int my = y + this.hitOffsetY + this.hitHeight;
        int cellX = TileMap.fixedToTile(mx);
        int cellY = TileMap.fixedToTile(my);
        int step = (side == 2) ? 1 : -1;
        // distance 3 checks the current column and two beyond it.
        for (int wd = 0; wd < distance; wd++) {
            int tn = cellX + step * wd;
            int bn = cellY + 1;
            // a missing floor tile or a solid tile at body height blocks the way
            if ((tilemap.getTileFlags(tn, bn) & 5) == 0 && needFloor) {
                return true;
            }
            if ((tilemap.getTileFlags(tn, bn - 1) & 5) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws class -4's crosshair during targeting states 8, 10, 11 and 12. It also recomputes
     * targetX, which updateSpin then reads, so drawing feeds hit placement.
     */
    public final void draw(Graphics g) {
        // Other states draw nothing and leave targetX alone.
        if (this.state != 10 && this.state != 11 && this.state != 8 && this.state != 12) {
            return;
        }
        if (this.state == 8 && this.lastCommand == 0) {
            return;
        }
        if (this.stunned || isDisabled() || isDead()) {
            return;
        }
        // Nothing is drawn while the player is within mid range.
        if (checkCondition(32)) {
            return;
        }
        // Outside state 11, the crosshair sits 6 px beside the player, on the side facing the
        // racer.
        if (this.state != 11) {
            this.targetX = this.screen.player.posX + ((this.screen.player.posX < this.posX) ? 393216 : -393216);
        } else {
            int turnDir = (this.screen.player.posX < this.posX) ? 1 : 2;
            // In state 11, the offset shrinks by 4 px per step from 42 px (2752512 = 42 << 16).
            // Step 3 gives 30 px.
            this.targetX = this.screen.player.posX + ((turnDir == 1) ? 2752512 - (this.stepCount * 4 << 16) : -(2752512 - (this.stepCount * 4 << 16)));
            // The crosshair is kept at least midDist − 6 px away from the racer.
            if (turnDir == 1 && this.targetX > this.posX - this.midDist) {
                this.targetX = this.posX - this.midDist + 393216;
            } else if (turnDir == 2 && this.targetX < this.posX + this.midDist) {
                this.targetX = this.posX + this.midDist - 393216;
            }
        }

        int screenX = this.screen.getCenterOffsetX() + GameScreen.toCellX(this.targetX);
        int screenY = this.screen.getCenterOffsetY() + GameScreen.toCellY(this.targetY);

        // Red by default; green in state 8 and in state 10, where the circle shrinks from 5 px to
        // 3 px as stepCount goes 0 to 2.
        int radius = 5;
        g.setColor(0xFF0000);
        if (this.state != 8) {
            if (this.state == 10) {
                radius = 5 - this.stepCount;
                g.setColor(0xFF00);
            }
        } else {
            g.setColor(0xFF00);
        }

        // A centre pixel with four 4 px arms, each starting 2 px from the centre.
        g.fillRect(screenX, screenY, 1, 1);
        g.drawLine(screenX - 2 - 4, screenY, screenX - 2, screenY);
        g.drawLine(screenX + 2 + 4, screenY, screenX + 2, screenY);
        g.drawLine(screenX, screenY - 2 - 4, screenX, screenY - 2);
        g.drawLine(screenX, screenY + 2 + 4, screenX, screenY + 2);

        // State 8 shows the crosshair without a circle.
        if (radius > 0 && this.state != 8) {
            g.drawArc(screenX - radius, screenY - radius, radius << 1, radius << 1, 0, 360);
        }
    }

    /**
     * Health bar 20×3 px, 66 px above the soldier. The fill never shows less than a fifth: with
     * maxHealth 1600 and health 100, 320·20/1600 = 4 px. The grounded band here starts at −36 px
     * instead of −18.
     */
    public final void drawHealthBar(Graphics g) {
        // The bar shows while engaged, or in near, far or brake range with the player inside the
        // widened vertical band.
        boolean show = this.drifting;
        if (!this.drifting && (checkCondition(4) || checkCondition(64) || checkCondition(8))) {
            int tx = this.posY - this.screen.player.posY;
            if ((this.screen.player.isAirborne() && tx > 1638400 && tx < 7864320) || (!this.screen.player.isAirborne() && tx > -2359296 && tx < 3276800)) {
                show = true;
            }
        }
        // Hidden for defeated racers and during both entrance animations.
        if (!show || this.health <= 0 || isBoosting() || super.state == 0x80000) {
            return;
        }

        // Centres the 20 px bar on the racer.
        int x = this.screen.getCenterOffsetX() + GameScreen.toCellX(this.posX) - 10;
        int y = this.screen.getCenterOffsetY() + GameScreen.toCellY(this.posY);

        g.setColor(0xFF0000);
        g.fillRect(x, y - 66, 20, 3);

        g.setColor(0xFF00);
        // At full health the fill is 20 px; at 800 of 1600 it is 10 px.
        int filledWidth = this.health;
        if (this.health < this.maxHealth / 5) {
            filledWidth = this.maxHealth / 5;
        }
        g.fillRect(x, y - 66, (filledWidth * 20) / this.maxHealth, 3);
    }
}
