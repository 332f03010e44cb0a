/*
 * Drives one stage enemy as a state machine whose states are single-bit int values and whose
 * positions are 16.16 fixed point, with ">> 16" giving pixels. onWake picks a per-stage row from
 * the static tables. Each tick onIdle advances the animation sequencer and measures the offset to
 * the player. It then lets decideAction write a request code into nextState and pendingMove. If a
 * request was made, applyPending turns it into a setState call; otherwise a per-state handler
 * moves the sprite or waits for its clip to end. setState chooses and plays the clip, resets
 * per-state counters and restores the hitbox. hitTarget applies incoming damage and can force the
 * hurt or knockdown states.
 */
package unnamed;

public final class PlayerSprite extends GameObject {
    /**
     * Per-stage parameter rows: row 0 is used for stage 1 and row 1 for stage 2. loadStage copies
     * index 0 into maxHealth, 1 to 3 into the move thresholds, 4 to 7 into the distance rings
     * (16.16, so 23592960 >> 16 is 360 px), 8 to 11 into inherited fields, 12 to 15 into the
     * hitbox, and 18 into the drop count.
     */
    private static final int[][] levelParams = new int[][]{
        new int[]{6000, 1300, 1000, 500, 23592960, 3735552, 2949120, 2162688, -1, 0, 40, 6, -983040, -3866624, 1966080, 3866624, -2097152, 2097152, 25},
        new int[]{8000, 1500, 1000, 1200, 23592960, 6225920, 3670016, 2359296, -1, 0, 40, 6, -983040, -3801088, 1966080, 3801088, -2097152, 2097152, 25}
    };

    /**
     * Per-stage clip ids, indexed by the local clip slot passed to playClip. For example, slot 3
     * (the walk clip from onStep) maps to id 17 on stage 1 and 33 on stage 2.
     */
    private static final short[][] frameTable = new short[][]{
        {8, 21, -1, 17, 9, 20, 19, 7, 18, 14, 16, 15, 12, -1, 11, 10, 8, -1, -1, -1, 13},
        {28, -1, -1, 33, 22, 26, 23, 37, 40, 34, 29, -1, 27, -1, 24, 25, -1, -1, 38, 39, 28}
    };

    /**
     * Pixels moved per animation frame while walking on stage 2, read by handleHit with the
     * sequencer frame as index, so that clip's frames must stay within 0 to 3.
     */
    private final byte[] pushPower = new byte[]{4, 4, 6, 2};
    /**
     * Hop path for the stage-1 action-2 attack, indexed by stepIndex. Row 0 multiplies pushDir to
     * give the horizontal step in pixels, and row 1 is the vertical step in pixels. Step 3, for
     * example, moves 1*pushDir px sideways and 8 px toward smaller Y, while step 10 moves
     * 3*pushDir px and 9 px back.
     */
    private final byte[][] strideTable = new byte[][]{
        new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 0, 0, -8, -8, -8, -8, -7, -6, -5, 9, 12, 8, 8, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Close-range attack actions per side; each row has one entry, so shotIndex wraps back to 0
     * after every use.
     */
    private static final byte[][] shotPatterns = new byte[][]{
        new byte[]{0},
        new byte[]{0}
    };

    /**
     * Near-range attack actions cycled by altIndex: stage 1 walks 4, 3, 0, 4, 3 and stage 2
     * alternates 0 and 3.
     */
    private static final byte[][] altPatterns = new byte[][]{
        new byte[]{4, 3, 0, 4, 3},
        new byte[]{0, 3}
    };

    /**
     * Attack action used when the player's isBusy2 reports true on stage 2, cycled by sweepIndex.
     */
    private static final byte[][] sweepPatterns = new byte[][]{
        new byte[]{2},
        new byte[]{2}
    };

    /**
     * Actions cycled by shotIndex while finished is set, wrapping modulo 6.
     */
    private static final byte[] idlePattern = new byte[]{5, 5, 4, 5, 4, 4};

    /**
     * Pixels moved per animation frame during the 131072 push state, indexed by [side][frame]; row
     * 0 covers 10 frames and row 1 covers 8.
     */
    private static final byte[][] pushSteps = new byte[][]{
        new byte[]{9, 4, 7, 6, 9, 8, 5, 9, 6, 4},
        new byte[]{20, 8, 12, 4, 20, 8, 12, 4}
    };

    /**
     * Row of levelParams kept so that setState can restore boxY and boxHeight on every transition.
     */
    private int[] currentParams;
    private short[] tileIds;
    /**
     * Request code written by decideAction and read by applyPending. The value 1 means no request,
     * and onIdle resets it to 1 after each use.
     */
    private int nextState;
    /**
     * Action byte that goes with a request; applyPending passes it to setState as the clip
     * selector.
     */
    private byte pendingMove;
    /**
     * Health band from updateSpeedBand: 0 above 70% of max, 1 above 30%, 2 otherwise.
     */
    private byte speedBand;
    /**
     * Time since the last attack was chosen; an attack is only picked once it reaches the
     * threshold chosen in decideAction.
     */
    private int moveTimer;
    private int idleTimer;
    private int thresholdHigh;
    private int thresholdMid;
    private int thresholdLow;
    /**
     * Time the hurt state (8192) lasts before updateIdleTimer moves on; updateSpeedBand overwrites
     * it every tick.
     */
    private int idleThreshold;
    /**
     * Four distance rings in 16.16 units, compared with |deltaX| by isWithinRange: close (bit 4)
     * is the tightest, then near (8), mid (16) and wide (32).
     */
    private int distanceWide;
    private int distanceMid;
    private int distanceNear;
    private int distanceClose;
    /**
     * Player position minus own position, in 16.16 units. A value of zero or below means the
     * player's X is not greater than this sprite's.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Set once an attack box has been sent for the current hitbox span, so a span that lasts
     * several frames registers only once.
     */
    private boolean hitOnce = false;
    /**
     * Set when the current attack has spawned its projectile or sent its hitbox. For some actions
     * hitTarget ignores hits until this is set.
     */
    private boolean armed = false;
    /**
     * Time accumulated toward the next 200-point health regain in advanceScroll.
     */
    private int scrollTicker = 0;
    private byte initialCount = 0;
    /**
     * Drops still available; hitTarget spends them and advanceScroll stops healing once this
     * reaches 0.
     */
    private byte remaining = 0;
    /**
     * Base regen interval set per stage (600 or 800); advanceScroll lengthens it as drops are
     * used.
     */
    private short timeLimit = 0;
    /**
     * Ground Y captured at load; for stage 1, setState snaps posY back to it on every transition,
     * which undoes the vertical hop from processHeld.
     */
    private int startY = 0;
    /**
     * Counts stage-2 attack requests made while the player is in its 2048 state; more than 4 in a
     * row forces action 2.
     */
    private byte comboCount = 0;
    /**
     * While true, decideAction uses the alternate branch and hitTarget ignores all damage.
     */
    public boolean finished = false;
    /**
     * Makes the low-health scene 1 trigger fire at most once per load.
     */
    private boolean bonusUsed = false;
    /**
     * Counts guard repeats in countAttacks; the third consecutive repeat turns into a
     * counterattack.
     */
    private byte hitStreak = 0;
    /**
     * Number of times the hurt clip has been replayed while the player keeps attacking;
     * updateIdleTimer allows 2.
     */
    private byte retries = 0;
    /**
     * Last sequencer frame already acted on, so per-frame movement happens once per frame and not
     * once per tick.
     */
    private byte lastStep = 0;
    /**
     * stepIndex and accumulator: the hop step counter and the time left over toward the next
     * 100-unit step in processHeld; setState sets stepIndex to -1 so that the first step uses
     * index 0.
     */
    private byte stepIndex = 0;
    private short accumulator = 0;
    /**
     * Signed horizontal multiplier for strideTable row 0, set by chooseFollowUp and replaced by ±4
     * after step 10.
     */
    private int pushDir = 0;
    /**
     * Indices into shotPatterns (also idlePattern), altPatterns and sweepPatterns; each is wrapped
     * modulo its row length after use.
     */
    private byte shotIndex;
    private byte altIndex;
    private byte sweepIndex;
    /**
     * Pixel X bounds of the current area, read from camera.areas in loadStage and used to clamp
     * placement in followTarget and isDropClear.
     */
    private int bottomEdge = 0;
    private int topEdge = 0;
    /**
     * Inner X margins (200 px in from each bound on stage 2, 48 px on stage 1); on stage 2, a
     * player beyond them makes the sprite relocate.
     */
    private int bandTop = 0;
    private int bandBottom = 0;

    /**
     * 0 on stage 1 and 1 on stage 2; most branches use it to choose behaviour.
     */
    public byte side;
    /**
     * Action that selected the current clip, or -1 when none applies.
     */
    public byte action;

    public PlayerSprite(TileSource screen) {
        super(screen);

        // stance is a per-tick push direction: bit 2 pushes toward greater X and bit 1 toward
        // smaller X. pushByPattern clears it after each use.
        this.stance = 0;
    }

    public final void onWake(int data) {
        // Treats the wake data as the stage index passed to loadStage.
        this.loadStage(data);
    }

    /**
     * Resets all per-stage state from the tables. Only stages 1 and 2 are handled; any other value
     * leaves params null, and reading params[0] then throws a NullPointerException.
     */
    private void loadStage(int stageIndex) {
        this.action = -1;
        this.speedBand = 0;
        this.nextState = 1;
        this.collisionGroup = 1;
        this.spawnType = 2;
        this.drawOrder = 1;
        this.pendingMove = -1;
        this.fallLimit = 1677721600;
        int[] params = null;

        // tileIds and side must be set here before anything below, because idleThreshold, playClip
        // and the margin choice all read them.
        switch(stageIndex) {
            case 1:
                params = levelParams[0];
                this.tileIds = frameTable[0];
                this.facing = 1;
                this.side = 0;
                this.timeLimit = 600;
                break;
            case 2:
                params = levelParams[1];
                this.tileIds = frameTable[1];
                this.facing = 1;
                this.side = 1;
                this.timeLimit = 800;
        }

        this.currentParams = params;
        this.maxHealth = params[0];
        this.thresholdHigh = params[1];
        this.thresholdMid = params[2];
        this.thresholdLow = params[3];
        this.distanceWide = params[4];
        this.distanceMid = params[5];
        this.distanceNear = params[6];
        this.distanceClose = params[7];
        this.linkId = params[8];
        this.spawnFlags = params[9];
        this.scoreValue = params[10];
        this.weight = params[11];
        this.boxX = params[12];
        this.boxY = params[13];
        this.boxWidth = params[14];
        this.boxHeight = params[15];
        // Drops start full; advanceScroll uses initialCount minus remaining to work out how many
        // have been spent.
        this.initialCount = (byte)params[18];
        this.remaining = this.initialCount;
        // Pixel copies of the hitbox are used for overlap tests in moveWithCollision and for drop
        // placement in hitTarget.
        this.boxXPx = this.boxX >> 16;
        this.boxYPx = this.boxY >> 16;
        this.boxWidthPx = this.boxWidth >> 16;
        this.boxHeightPx = this.boxHeight >> 16;
        this.typeId = (short)stageIndex;
        this.solid = true;
        this.collidable = true;
        // Starting value only; updateSpeedBand replaces it on the first tick.
        this.idleThreshold = Sequencer.getDuration(this.tileIds[12]);
        this.moveTimer = 0;
        this.idleTimer = 0;
        this.health = this.maxHealth;
        this.shotIndex = 0;
        this.altIndex = 0;
        this.sweepIndex = 0;
        // startY is taken from the ground position before setState runs, so the stage-1 snap in
        // setState finds posY equal to startY and leaves it unchanged.
        this.posY = this.findGroundY();
        this.startY = this.posY;
        // Enters state 4194304, which decideAction never overrides and onIdle has no handler for,
        // so the sprite stays there until resetState is called.
        this.setState(4194304, (byte)-1);
        TileMap cam = this.screen.camera;
        int stageNum = GameScreen.getStageIndex();
        // Each stage owns 10 ints in camera.areas; entries 0 and 2 give the X bounds.
        this.bottomEdge = cam.areas[stageNum * 10 + 2];
        this.topEdge = cam.areas[stageNum * 10 + 0];
        if (this.side == 1) {
            this.bandTop = this.topEdge + 200;
            this.bandBottom = this.bottomEdge - 200;
        } else {
            this.bandTop = this.topEdge + 48;
            this.bandBottom = this.bottomEdge - 48;
        }

    }

    /**
     * Per-tick update, where i is the elapsed time. A request from decideAction replaces the
     * per-state handler for that tick.
     */
    public final void onIdle(int i) {
        Sequencer seq = this.sequencer;
        // The sequencer is advanced first, so that playing and frame describe this tick's
        // animation for every check below.
        seq.update(i);
        boolean playing = seq.playing;
        // The offsets are refreshed before decideAction, which reads them through isWithinRange.
        // moveWithCollision refreshes deltaX again after a move.
        this.deltaX = this.screen.player.posX - this.posX;
        this.deltaY = this.screen.player.posY - this.posY;
        this.advanceScroll(i);
        this.updateSpeedBand();
        this.decideAction(i);
        // A request is consumed in the same tick it was made, and nextState goes back to 1 so it
        // cannot fire twice.
        if (this.nextState != 1) {
            this.applyPending();
            this.nextState = 1;
        } else {
            int st = this.state;
            switch(st) {
                case 4:
                    this.handleHit();
                    break;
                case 16384:
                    // Knockdown slide for stage 1. For each new frame it probes 32 px (2097152 >>
                    // 16) to one side. It then moves 64 px in the opposite direction, scaled by
                    // 65536 / i, or 64 px toward the probed side when that tile has flag bit 4.
                    if (playing && this.side == 0) {
                        short b = seq.frame;
                        if (this.lastStep != b) {
                            this.lastStep = (byte)b;
                            int dirx;
                            if (this.action == 15) {
                                dirx = -64;
                                if (this.isBlockedAt(2097152 * (this.facing == 2 ? 1 : -1))) {
                                    dirx = 64;
                                }

                                // With i = 16 and dirx = -64, for example, the move is
                                // -64*65536/16 = -262144, which is 4 px toward smaller X times the
                                // facing sign.
                                this.moveWithCollision(dirx * (this.facing == 2 ? 1 : -1) * 65536 / i);
                            } else if (this.action == 16) {
                                dirx = -64;
                                if (this.isBlockedAt(2097152 * (this.facing == 2 ? -1 : 1))) {
                                    dirx = 64;
                                }

                                this.moveWithCollision(dirx * (this.facing == 2 ? -1 : 1) * 65536 / i);
                            }
                        }
                    }

                    // The knockdown ends in state 32768 once the sprite is offscreen or the clip
                    // stops. That state has no handler here and is masked out of decideAction and
                    // advanceScroll.
                    if (!this.screen.isOffscreen(this.posY) && playing) {
                        break;
                    }

                    this.setState(32768, (byte)-1);
                    break;
                case 65536:
                    this.idleIfNotDone();
                    break;
                case 131072:
                    this.pushByPattern();
                    break;
                case 262144:
                    this.waitIfIdle();
                    break;
                case 524288:
                    this.turnAround();
                    break;
                case 1048576:
                    this.tryRetreat();
                    break;
                case 2097152:
                    this.settleCamera();
                    break;
                case 2048:
                    this.countAttacks();
                    break;
                case 4096:
                    this.processHeld(i);
                    break;
                case 8192:
                    this.updateIdleTimer(i);
                    break;
                default:
                    break;
            }
        }

        // setState zeroes stateTimer, so a state entered this tick starts at i and not at 0.
        this.stateTimer += i;
    }

    /**
     * Regains 200 health each time scrollTicker passes the current segment, as long as drops
     * remain and the state is not 16384 or 32768 (mask 49152).
     */
    private final void advanceScroll(int i) {
        if (this.remaining > 0 && (this.state & 49152) == 0) {
            // The segment grows by 20 for each drop spent. On stage 1, for example, with 25 drops
            // and 22 left, the segment is 600 + 3*20 = 660.
            int segment = (int)this.timeLimit + (this.initialCount - this.remaining) * 20;
            this.scrollTicker += i;
            if (this.scrollTicker >= segment) {
                this.health += 200;
                // Modulo keeps the overshoot, so a long tick does not lose time toward the next
                // regain.
                this.scrollTicker %= segment;
                if (this.health > this.maxHealth) {
                    this.health = this.maxHealth;
                }
            }
        }

    }

    /**
     * Uses integer thresholds from maxHealth. For stage 1 (6000), health above 4200 is band 0 with
     * 750, above 1800 is band 1 with 250, and the rest is band 2 with 150.
     */
    private final void updateSpeedBand() {
        if (this.health > 7 * this.maxHealth / 10) {
            this.speedBand = 0;
            this.idleThreshold = 750;
        } else if (this.health > 3 * this.maxHealth / 10) {
            this.speedBand = 1;
            this.idleThreshold = 250;
        } else {
            this.speedBand = 2;
            this.idleThreshold = 150;
        }

    }

    /**
     * Returns to the idle state 1 with no action; this is the only shown way out of the 4194304
     * state.
     */
    public final void resetState() {
        this.setState(1, (byte)-1);
    }

    /**
     * Chooses the next request from the distance rings and facing. It runs only when the state is
     * outside 8192, 16384, 32768 and 4194304 (mask 4251648), with a separate check while hurt.
     */
    private void decideAction(int i) {
        if ((this.state & 4251648) == 0) {
            if (this.state == 1) {
                this.moveTimer += i;
            }

            // Band 0 uses thresholdMid and bands 1 and 2 use thresholdHigh. On stage 1, for
            // example, a healthy sprite waits 1000 and a weakened one waits 1300.
            int threshold = this.speedBand != 0 ? this.thresholdHigh : (this.speedBand != 1 ? this.thresholdMid : this.thresholdLow);
            boolean bKeepMoving = this.moveTimer >= threshold;
            // The request is cleared up front, so any branch that sets nothing leaves the sprite
            // in its current state.
            this.nextState = 1;
            this.pendingMove = -1;
            Vehicle player = this.screen.player;
            int pst = player.state;
            // low health on the second stage triggers the bonus scene once
            if (!this.bonusUsed && this.side == 1 && (this.health < this.maxHealth >> 2 || this.health < this.maxHealth >> 1 && this.remaining == 0)) {
                this.finished = true;
                this.bonusUsed = true;
                this.nextState = 2048;
                this.shotIndex = 0;
                this.screen.openScene(1);
            }

            // The rings are tested from tightest to widest, so only the first ring the player
            // falls inside decides the request.
            if (!this.finished) {
                this.isWithinRange(2);
                if (this.isWithinRange(4)) {
                    // Bit 256 means this sprite faces the player; when it does not and is idle,
                    // request 2 turns it around without changing state.
                    if (this.isWithinRange(256)) {
                        if (this.state == 1) {
                            // On stage 2, checkNearEdge may already have requested relocation
                            // (2048), and in that case no attack is chosen.
                            if (!this.checkNearEdge()) {
                                if (bKeepMoving) {
                                    // The attack goes ahead unless the player faces this sprite
                                    // while in its 4096 state; in that case request 128 raises the
                                    // guard.
                                    if (player.facing == this.facing || player.state != 4096) {
                                        if (this.screen.player.isBusy2()) {
                                            if (this.side == 1) {
                                                this.nextState = 64;
                                                this.pendingMove = sweepPatterns[this.side][this.sweepIndex];
                                                ++this.sweepIndex;
                                                this.sweepIndex = (byte)(this.sweepIndex % sweepPatterns[this.side].length);
                                                this.moveTimer = 0;
                                            } else if (this.side == 0) {
                                                this.nextState = 64;
                                                this.pendingMove = this.chooseFollowUp();
                                                this.moveTimer = 0;
                                            }
                                        } else {
                                            this.nextState = 64;
                                            this.pendingMove = shotPatterns[this.side][this.shotIndex];
                                            // Action 0 on stage 1 needs clear ground ahead, per
                                            // isDropClear; otherwise it falls back to action 1.
                                            if (this.side == 0 && this.pendingMove == 0 && !this.isDropClear()) {
                                                this.pendingMove = 1;
                                            }

                                            ++this.shotIndex;
                                            this.shotIndex = (byte)(this.shotIndex % shotPatterns[this.side].length);
                                            this.moveTimer = 0;
                                        }
                                    } else {
                                        this.nextState = 128;
                                    }
                                } else if (player.facing != this.facing && player.state == 4096) {
                                    this.nextState = 128;
                                }
                            }
                        } else if (this.state == 131072) {
                            this.nextState = 16;
                        }
                    } else if (this.state == 1) {
                        this.nextState = 2;
                    }
                } else if (this.isWithinRange(8)) {
                    if (this.isWithinRange(256)) {
                        if (this.state == 1) {
                            if (!this.checkNearEdge()) {
                                if (bKeepMoving) {
                                    if (player.facing == this.facing || player.state != 4096) {
                                        if (this.screen.player.isBusy2()) {
                                            if (this.side == 1) {
                                                this.nextState = 64;
                                                this.pendingMove = sweepPatterns[this.side][this.sweepIndex];
                                                ++this.sweepIndex;
                                                this.sweepIndex = (byte)(this.sweepIndex % sweepPatterns[this.side].length);
                                                this.moveTimer = 0;
                                            } else if (this.side == 0) {
                                                this.nextState = 64;
                                                this.pendingMove = this.chooseFollowUp();
                                                this.moveTimer = 0;
                                            }
                                        } else {
                                            byte move;
                                            if (this.side == 1) {
                                                this.nextState = 64;
                                                this.pendingMove = altPatterns[this.side][this.altIndex];
                                                ++this.altIndex;
                                                this.altIndex = (byte)(this.altIndex % altPatterns[this.side].length);
                                            } else if (this.side == 0) {
                                                this.nextState = 64;
                                                this.pendingMove = altPatterns[this.side][this.altIndex];
                                                // On stage 1, when the player is in its 2048 state
                                                // and both face each other, actions 4 and 3 become 6
                                                // and 5. For example, the first entry 4 becomes 6,
                                                // which plays clip 11.
                                                if (pst == 2048 && this.isWithinRange(4096) && (this.pendingMove == 4 || this.pendingMove == 3)) {
                                                    move = this.pendingMove;
                                                    this.pendingMove = (byte)(move + 2);
                                                }

                                                if (this.pendingMove == 0 && !this.isDropClear()) {
                                                    this.pendingMove = 1;
                                                }

                                                ++this.altIndex;
                                                this.altIndex = (byte)(this.altIndex % altPatterns[this.side].length);
                                            }

                                            this.moveTimer = 0;
                                        }
                                    } else {
                                        this.nextState = 128;
                                    }
                                } else if (player.facing != this.facing && player.state == 4096) {
                                    this.nextState = 128;
                                }
                            }
                        } else if (this.state == 131072) {
                            this.nextState = 16;
                        }
                    } else if (this.state == 1) {
                        this.nextState = 2;
                    }
                } else if (this.isWithinRange(16)) {
                    if (this.isWithinRange(256)) {
                        if (this.state == 1) {
                            if (!this.checkNearEdge()) {
                                if (player.facing != this.facing && player.state == 4096) {
                                    this.nextState = 128;
                                } else {
                                    // In the mid ring, an idle sprite walks (state 4) toward the
                                    // player instead of attacking.
                                    this.nextState = 4;
                                }
                            }
                        } else if (this.state == 131072) {
                            // While pushing, stance is set each tick so that pushByPattern moves
                            // the sprite. Reaching the clip's last frame requests idle instead.
                            if (this.sequencer.frame == this.sequencer.lastFrame()) {
                                this.nextState = 16;
                            } else if (this.facing == 2) {
                                this.stance = 2;
                            } else {
                                this.stance = 1;
                            }
                        } else if (this.state == 4 && !this.sequencer.playing) {
                            this.nextState = 4;
                        }
                    } else if (this.state == 1) {
                        this.nextState = 2;
                    } else if (this.state == 131072) {
                        this.nextState = 16;
                    } else if ((this.state & 4) != 0 && !this.sequencer.playing) {
                        this.nextState = 2;
                    }
                } else if (this.isWithinRange(32)) {
                    if (this.isWithinRange(256)) {
                        // In the wide ring, from idle, walk or 262144 (mask 262149), stage 2
                        // relocates and stage 1 starts a push.
                        if ((this.state & 262149) != 0) {
                            if (this.side == 1) {
                                this.nextState = 2048;
                            } else {
                                this.nextState = 8;
                            }
                        } else if (this.state == 131072) {
                            if (this.facing == 2) {
                                this.stance = 2;
                            } else {
                                this.stance = 1;
                            }
                        }
                    } else if (this.state == 1) {
                        this.nextState = 2;
                    } else if (this.state == 131072) {
                        this.nextState = 16;
                    } else if ((this.state & 4) != 0 && !this.sequencer.playing) {
                        this.nextState = 2;
                    }
                }
                return;
            }

            // Finished branch: moveTimer gains i here as well. Relocation, attack and hold states
            // (2097152, 1048576, 4096) block any new choice, except a 4096 whose clip has ended
            // once the timer has run out.
            this.moveTimer += i;
            boolean bAttack = this.moveTimer >= threshold;
            if ((this.state & 3149824) != 0 && (this.state != 4096 || !bAttack || this.sequencer.playing)) {
                return;
            }

            // Inside the mid ring, the sprite relocates to the far end of the area, because
            // followTarget places it away from the player while finished is set.
            if (this.isWithinRange(16)) {
                this.nextState = 2048;
            } else if (player.isCharged()) {
                this.finished = false;
                this.shotIndex = 0;
                this.nextState = 2048;
                this.screen.openScene(2);
            } else {
                this.moveTimer = 0;
                this.nextState = 64;
                // idlePattern shares shotIndex, which opening either scene resets to 0, so
                // finished mode always starts from its first entry.
                this.pendingMove = idlePattern[this.shotIndex];
                ++this.shotIndex;
                this.shotIndex = (byte)(this.shotIndex % idlePattern.length);
            }
        } else if (this.state == 8192 && !this.bonusUsed && this.side == 1 && (this.health < this.maxHealth >> 2 || this.health < this.maxHealth >> 1 && this.remaining == 0)) {
            this.bonusUsed = true;
            this.finished = true;
            this.nextState = 2048;
            this.shotIndex = 0;
            this.screen.openScene(1);
        }
    }

    /**
     * Stage 2 only: requests relocation when the player is past bandTop on the smaller-X side, or
     * past bandBottom on the greater-X side. The true result tells the caller that a request was
     * made.
     */
    private boolean checkNearEdge() {
        boolean result = false;
        int x;
        if (this.side == 1 && (((x = this.screen.player.posX >> 16) < this.bandTop && this.isWithinRange(512) || x > this.bandBottom && this.isWithinRange(1024)))) {
            this.nextState = 2048;
            result = true;
        }

        return result;
    }

    /**
     * Teleports horizontally and then enters state 1048576, whose handler tryRetreat runs after
     * the clip ends.
     */
    private void followTarget() {
        Vehicle player = this.screen.player;
        int pCx = player.posX >> 16;
        if (this.finished) {
            // When finished, the sprite goes to the end of the area away from the player. With
            // bounds 0 and 640, for example, a player at 100 px puts the sprite at 640 minus half
            // its width.
            this.posX = pCx <= this.topEdge + (this.bottomEdge - this.topEdge >> 1) ? this.bottomEdge - (this.boxWidth >> 17) << 16 : this.topEdge + (this.boxWidth >> 17) << 16;
        } else {
            int gap;
            int newX;
            // Near either margin, the sprite is placed on the margin side of the player, 16 px
            // plus half the summed widths away, and clamped so its half width stays inside the
            // bounds.
            if (pCx < this.bandTop) {
                // boxWidth >> 17 is half the hitbox width in pixels; the gap adds the player's
                // boxXPx to the own width before halving.
                gap = (this.boxWidth >> 16) + player.boxXPx >> 1;
                newX = pCx - (16 + gap);
                if (newX < this.topEdge + (this.boxWidth >> 17)) {
                    newX = this.topEdge + (this.boxWidth >> 17);
                }

                this.posX = newX << 16;
            } else if (pCx > this.bandBottom) {
                gap = (this.boxWidth >> 16) + player.boxXPx >> 1;
                newX = pCx + (16 + gap);
                if (newX > this.bottomEdge - (this.boxWidth >> 17)) {
                    newX = this.bottomEdge - (this.boxWidth >> 17);
                }

                this.posX = newX << 16;
            } else if (this.isWithinRange(512)) {
                gap = (this.boxWidth >> 16) + player.boxXPx >> 1;
                this.posX = (pCx - (16 + gap)) << 16;
            } else if (this.isWithinRange(1024)) {
                gap = (this.boxWidth >> 16) + player.boxXPx >> 1;
                this.posX = (pCx + (16 + gap)) << 16;
            }
        }

        // deltaX is refreshed so that the facing choice on the next line sees the new position.
        this.deltaX = player.posX - this.posX;
        this.facing = this.isWithinRange(512) ? 1 : 2;
        this.setState(1048576, (byte)-1);
    }

    /**
     * Translates request codes into real states; some codes act only on one side, and code 2
     * changes facing alone.
     */
    private void applyPending() {
        switch(this.nextState) {
            case 1:
                break;
            case 2:
                this.facing = this.isWithinRange(512) ? 1 : 2;
                break;
            case 4:
                this.setState(4, (byte)-1);
                break;
            // Requests 8 and 16 act only on stage 1; on stage 2 they are dropped.
            case 8:
                if (this.side == 0) {
                    this.setState(131072, (byte)-1);
                }
                break;
            case 16:
                if (this.side == 0) {
                    this.setState(1, (byte)-1);
                }
                break;
            case 32:
                this.setState(65536, (byte)-1);
                break;
            // Stage-2 combo guard: the fifth consecutive attack request made while the player is
            // in its 2048 state is replaced by action 2, and the count restarts.
            case 64:
                if (this.side == 1 && !this.finished) {
                    if (this.screen.player.state == 2048) {
                        this.comboCount = (byte)(this.comboCount + 1);
                    } else {
                        this.comboCount = 0;
                    }

                    if (this.comboCount > 4) {
                        this.pendingMove = 2;
                        this.comboCount = 0;
                    }
                }

                this.setState(4096, this.pendingMove);
                break;
            case 128:
                this.setState(2048, (byte)-1);
                this.hitStreak = 0;
                break;
            case 256:
                this.setState(8192, this.pendingMove);
                break;
            case 512:
                this.setState(16384, this.pendingMove);
                break;
            case 1024:
                this.setState(1048576, this.pendingMove);
                break;
            case 2048:
                this.setState(2097152, this.pendingMove);
        }

    }

    /**
     * Answers one question per call, selected by the lowest set bit of mask, so combined masks are
     * never evaluated together.
     */
    private boolean isWithinRange(int mask) {
        if ((mask & 2) != 0) {
            // Shift binds looser than +, so this compares |deltaX| with half the sum of both pixel
            // widths.
            return Math.abs(this.deltaX) > this.boxWidthPx + this.screen.player.boxWidthPx >> 1 ? false : true;
        } else if ((mask & 4) != 0) {
            return Math.abs(this.deltaX) > this.distanceClose ? false : true;
        } else if ((mask & 8) != 0) {
            return Math.abs(this.deltaX) > this.distanceNear ? false : true;
        } else if ((mask & 16) != 0) {
            return Math.abs(this.deltaX) > this.distanceMid ? false : true;
        } else if ((mask & 32) != 0) {
            return Math.abs(this.deltaX) > this.distanceWide ? false : true;
        } else if ((mask & 64) != 0) {
            return Math.abs(this.deltaX) > this.distanceWide;
        } else if ((mask & 128) != 0) {
            return this.screen.player.isAttacking();
        } else if ((mask & 256) != 0) {
            // True when facing 1 (drawn FACE_LEFT) and the player has the smaller X, or facing 2
            // (FACE_RIGHT) and the player has the greater X.
            return this.facing == 1 && this.deltaX < 0 || this.facing == 2 && this.deltaX > 0;
        } else if ((mask & 512) != 0) {
            return this.deltaX <= 0;
        } else if ((mask & 1024) != 0) {
            return this.deltaX > 0;
        } else if ((mask & 2048) != 0) {
            return Math.abs(this.deltaY) > 6291456;
        } else if ((mask & 4096) != 0) {
            // Both face opposite ways and this sprite faces the player, meaning the two face each
            // other.
            return this.facing != this.screen.player.facing && this.isWithinRange(256);
        } else {
            return false;
        }
    }

    /**
     * Reads flag bit 4 of the tile at the given X offset, one row below the tile row containing
     * posY.
     */
    private final boolean isBlockedAt(int offset) {
        int footTileX = (this.posX + offset >> 16 + TileMap.getTileShift());
        int footTileY = (this.posY >> 16 + TileMap.getTileShift()) + 1;
        TileMap ts = this.screen.camera;
        return (ts.getTileFlags(footTileX, footTileY) & 4) != 0;
    }

    /**
     * Moves posX by dx, stopping at solid tiles (flag bit 1) and at a solid player box. It returns
     * true when either one limited the move.
     */
    private final boolean moveWithCollision(int dx) {
        boolean blocked = false;
        int newX = this.posX + dx;
        int wx1 = this.posX + this.boxX;
        int wx2 = wx1 + this.boxWidth;
        int wy1 = this.posY + this.boxY;
        int wy2 = wy1 + this.boxHeight;
        TileMap map = this.screen.camera;
        // Tile coordinates come from shifting out the 16 fraction bits plus the tile size shift.
        int tx1 = wx1 >> 16 + TileMap.getTileShift();
        int tx2 = wx2 >> 16 + TileMap.getTileShift();
        int ty1 = wy1 >> 16 + TileMap.getTileShift();
        int ty2 = wy2 >> 16 + TileMap.getTileShift();
        int hitTile = -1;

        // already inside a solid tile: do not move
        for(int x = tx1; x < tx2; ++x) {
            for(int y = ty1; y <= ty2; ++y) {
                if ((map.getTileFlags(x, y) & 1) != 0) {
                    return true;
                }
            }
        }

        // Scans columns from the leading edge to where the edge would land, and stops at the first
        // column with a solid tile in any row the box covers.
        if (dx > 0) {
            int tx = tx2;

            for(int endTx = wx2 + dx >> 16 + TileMap.getTileShift(); tx <= endTx; ++tx) {
                for(int y = ty1; y <= ty2; ++y) {
                    if ((map.getTileFlags(tx, y) & 1) != 0) {
                        hitTile = tx;
                        tx = endTx + 1;
                        y = ty2 + 1;
                    }
                }
            }

            if (hitTile != -1) {
                // The new X is the pixel just before the hit column (hitTile << 4), minus half the
                // width. For hitTile 10, for example, that gives 159 px minus half the width.
                newX = (hitTile << 4) - 1 << 16;
                newX -= this.boxWidth >> 1;
                blocked = true;
            }
        } else {
            int tx = tx1;

            for(int endTx = wx1 + dx >> 16 + TileMap.getTileShift(); tx >= endTx; --tx) {
                for(int y = ty1; y <= ty2; ++y) {
                    if ((map.getTileFlags(tx, y) & 1) != 0) {
                        hitTile = tx;
                        tx = endTx - 1;
                        y = ty2 + 1;
                    }
                }
            }

            if (hitTile != -1) {
                // Moving toward smaller X, the sprite stops at the first pixel after the hit
                // column, (hitTile + 1) * 16, plus half the width.
                newX = hitTile + 1 << 4 << 16;
                newX += this.boxWidth >> 1;
                blocked = true;
            }
        }

        // nx is a second candidate from player contact, computed separately from the tile
        // candidate newX.
        int nx = this.posX + dx;
        Vehicle other = this.screen.player;
        // The player blocks only when both are collidable, the player is solid, and the player is
        // not in its 8192 state, airborne or stunned.
        if (other.state != 8192 && !other.isAirborne() && !other.isStunned() && other.collidable && this.collidable) {
            int otherX = other.posX;
            int a1 = this.posX + dx;
            a1 += this.boxXPx;
            int a2 = a1 + this.boxWidthPx;
            int b1 = otherX + other.boxXPx;
            int b2 = b1 + other.boxWidthPx;
            if (dx < 0) {
                if (other.solid && (a1 + 0 < b2 && a1 + 0 > b1)) {
                    nx = b2 + 65536 - 0;
                    nx += this.boxWidth >> 1;
                    blocked = true;
                }
            } else if (dx > 0 && (other.solid && (a2 - 0 > b1 && a2 - 0 < b2))) {
                nx = b1 + 0;
                nx -= this.boxWidth >> 1;
                nx -= 65536;
                blocked = true;
            }
        }

        // The more restrictive candidate wins. For example, with dx = +5 px, a tile limit at +3 px
        // and no player contact, the move is +3 px.
        if (dx < 0) {
            this.posX = newX > nx ? newX : nx;
        } else {
            this.posX = newX < nx ? newX : nx;
        }

        this.deltaX = this.screen.player.posX - this.posX;
        return blocked;
    }

    /**
     * For each new frame, moves pushSteps pixels in the direction given by stance. A blocked move
     * ends the push with state 262144, which setState turns into idle on stage 1.
     */
    private final void pushByPattern() {
        Sequencer seq = this.sequencer;
        short b = seq.frame;
        if (this.lastStep != b) {
            this.lastStep = (byte)b;
            boolean hit;
            if ((this.stance & 2) != 0) {
                hit = this.moveWithCollision(pushSteps[this.side][b] << 16);
            } else {
                hit = (this.stance & 1) != 0 && this.moveWithCollision(-(pushSteps[this.side][b] << 16));
            }

            if (hit) {
                this.setState(262144, (byte)-1);
            }
        }

        // stance is cleared on every call, so the push stops on any tick where decideAction does
        // not set it again.
        this.stance = 0;
    }

    /**
     * After the clip ends, flips facing and goes idle. Stage 1 never gets here, because setState
     * maps 524288 to idle.
     */
    private final void turnAround() {
        if (!this.sequencer.playing) {
            this.facing = this.facing == 1 ? 2 : 1;
            this.setState(1, (byte)-1);
        }

    }

    /**
     * Leaves 262144 for idle once its clip ends.
     */
    private final void waitIfIdle() {
        if (!this.sequencer.playing) {
            this.setState(1, (byte)-1);
        }

    }

    /**
     * Walk state 4: for each new frame, moves toward the facing direction, then goes idle when the
     * clip stops.
     */
    private final void handleHit() {
        if (this.sequencer.playing) {
            if (this.side == 0) {
                Sequencer seq = this.sequencer;
                short b = seq.frame;
                if (this.lastStep != b) {
                    this.lastStep = (byte)b;
                    // Stage 1 steps a fixed 3 px (196608 >> 16) per frame.
                    int dx = this.facing == 2 ? 196608 : -196608;
                    this.moveWithCollision(dx);
                    this.stance = 0;
                }
            } else if (this.side == 1) {
                Sequencer seqx = this.sequencer;
                short bx = seqx.frame;
                if (this.lastStep != bx) {
                    this.lastStep = (byte)bx;
                    int dx = this.facing == 2 ? this.pushPower[bx] << 16 : -(this.pushPower[bx] << 16);
                    this.moveWithCollision(dx);
                    this.stance = 0;
                }
            }
        } else {
            this.setState(1, (byte)-1);
        }

    }

    /**
     * Leaves 65536 for idle once its clip ends.
     */
    private final void idleIfNotDone() {
        if (!this.sequencer.playing) {
            this.setState(1, (byte)-1);
        }

    }

    /**
     * After the relocation clip, faces the player; if the player is inside the near or close ring
     * it attacks with action 3 and restarts altIndex, otherwise it goes idle.
     */
    private final void tryRetreat() {
        if (!this.sequencer.playing) {
            this.facing = this.isWithinRange(512) ? 1 : 2;
            if (!this.isWithinRange(8) && !this.isWithinRange(4)) {
                this.setState(1, (byte)-1);
            } else {
                this.setState(4096, (byte)3);
                this.altIndex = 0;
            }
        }

    }

    /**
     * Waits for the 2097152 clip to end before repositioning through followTarget.
     */
    private final void settleCamera() {
        if (!this.sequencer.playing) {
            this.followTarget();
        }

    }

    /**
     * Guard state 2048: each time the clip ends while the player stays in its 4096 state, the
     * guard replays. On the third replay it becomes attack action 1, and if the player has left
     * that state it goes idle.
     */
    private final void countAttacks() {
        if (!this.sequencer.playing) {
            if (this.screen.player.state == 4096) {
                ++this.hitStreak;
                if (this.hitStreak >= 3) {
                    if (this.side == 0) {
                        this.setState(4096, (byte)1);
                        this.hitStreak = 0;
                    } else if (this.side == 1) {
                        this.setState(4096, (byte)1);
                        this.hitStreak = 0;
                    }
                } else {
                    this.setState(2048, (byte)-1);
                }
            } else {
                this.setState(1, (byte)-1);
            }
        }

    }

    /**
     * Returns action 1 when the player faces the same way and the ground ahead is clear. Otherwise
     * it prepares the hop direction for action 2.
     */
    private byte chooseFollowUp() {
        byte result;
        if (this.screen.player.facing == this.facing && this.isDropClear()) {
            result = 1;
        } else {
            // For example, an offset of 140 px gives 140 / 14 = 10, so pushDir is 10 when facing 2
            // and -10 when facing 1.
            this.pushDir = Math.abs((this.getPanelOffsetBottom() >> 16) / 14) * (this.facing == 2 ? 1 : -1);
            result = 2;
        }

        return result;
    }

    /**
     * True only if the point 65 px ahead (4259840 >> 16) lies within the area bounds and its tile,
     * one row above the row holding posY, lacks flag bit 1.
     */
    private boolean isDropClear() {
        int offset = this.facing == 2 ? 4259840 : -4259840;
        int px = (this.posX + offset >> 16 + TileMap.getTileShift());
        int py = (this.posY >> 16 + TileMap.getTileShift()) - 1;
        TileMap map = this.screen.camera;
        if (this.topEdge <= this.posX + offset >> 16 && this.bottomEdge >= this.posX + offset >> 16) {
            return (map.getTileFlags(px, py) & 1) == 0;
        } else {
            return false;
        }
    }

    /**
     * Attack state 4096: runs the action's movement or projectile, sends the hitbox, and returns
     * to idle when the clip ends.
     */
    private void processHeld(int i) {
        Sequencer seq = this.sequencer;
        boolean act = seq.playing;
        if (act) {
            if (this.side == 0 && this.action == 2) {
                // Advances one hop step per 100 units of elapsed time, carrying any remainder
                // forward.
                this.accumulator += (short)i;
                if (this.accumulator > 100) {
                    ++this.stepIndex;
                    this.accumulator = (short)(this.accumulator - 100);
                    byte s = this.stepIndex;
                    // After step 10 the hop direction is fixed at ±4 to match facing, which
                    // replaces the value from chooseFollowUp.
                    if (this.stepIndex > 10) {
                        this.pushDir = this.facing == 2 ? 4 : -4;
                    }

                    this.moveWithCollision(this.strideTable[0][s] * this.pushDir << 16);
                    this.posY += this.strideTable[1][s] << 16;
                }
            } else if (this.side == 1) {
                // Stage-2 actions 4 and 5 spawn one projectile on frame 3 and use armed so it is
                // spawned only once.
                if (this.action == 4) {
                    if (seq.frame == 3 && !this.armed) {
                        this.armed = true;
                        if (this.facing == 2) {
                            this.screen.spawn(-23, this.posX + 3538944, this.posY - 1900544);
                        } else {
                            this.screen.spawn(-22, this.posX - 3538944, this.posY - 1900544);
                        }
                    }
                } else if (this.action == 5 && seq.frame == 3 && !this.armed) {
                    this.armed = true;
                    if (this.facing == 2) {
                        this.screen.spawn(-21, this.posX + 2359296, this.posY - 3145728);
                    } else {
                        this.screen.spawn(-20, this.posX - 2359296, this.posY - 3145728);
                    }
                }
            }

            // The sequencer fills the hitbox array; the first two entries are made absolute by
            // adding the sprite's pixel position.
            int[] q = Actor.hitbox;
            if (seq.getHitbox(q)) {
                if (!this.hitOnce) {
                    q[0] += this.posX >> 16;
                    q[1] += this.posY >> 16;
                    this.screen.addAttack(q, this.spawnType, this.speedFor(this.action), this);
                    this.hitOnce = true;
                    this.armed = true;
                }
            } else {
                // Clearing hitOnce on frames without a hitbox lets a clip with two separate hitbox
                // spans attack twice.
                this.hitOnce = false;
            }
        } else if (this.side != 1 || this.action != 4 && this.action != 5) {
            this.setState(1, (byte)-1);
        }

    }

    /**
     * Hurt state 8192: once idleThreshold has passed, it decides between replaying the hurt clip,
     * guarding, turning around or going idle.
     */
    private final void updateIdleTimer(int i) {
        this.idleTimer += i;
        if (this.idleTimer >= this.idleThreshold) {
            if (this.screen.player.isAttacking()) {
                // If the player is still attacking, the hurt clip replays up to twice; the third
                // time it guards when facing the player and turns around otherwise.
                if (this.retries < 2) {
                    ++this.retries;
                    this.setState(8192, (byte)11);
                    this.idleTimer = 0;
                } else {
                    if (this.isWithinRange(256)) {
                        this.setState(2048, (byte)-1);
                        this.hitStreak = 0;
                    } else {
                        this.setState(524288, (byte)-1);
                    }

                    this.retries = 0;
                }
            } else {
                this.setState(1, (byte)-1);
                this.idleTimer = 0;
                this.retries = 0;
            }

            // Pattern indices are set to their last entry, so the next attack after being hurt
            // uses the last action of each row. For example, altPatterns[0] gives 3 before
            // wrapping to 4.
            this.shotIndex = (byte)(shotPatterns[this.side].length - 1);
            this.altIndex = (byte)(altPatterns[this.side].length - 1);
            this.sweepIndex = (byte)(sweepPatterns[this.side].length - 1);
        }

    }

    /**
     * Value passed to addAttack for each action; any action not listed for a side gives 0.
     */
    private int speedFor(byte pat) {
        int result = 0;
        if (this.side == 0) {
            if (pat == 3 || pat == 4) {
                result = 400;
            } else if (pat == 2) {
                result = 800;
            } else if (pat == 1) {
                result = 900;
            } else if (pat == 0) {
                result = 1200;
            }
        } else if (this.side == 1) {
            if (pat == 1) {
                result = 400;
            } else if (pat == 0) {
                result = 600;
            } else if (pat == 2) {
                result = 800;
            } else if (pat == 3) {
                result = 1200;
            }
        }

        return result;
    }

    /**
     * Plays the clip for states that setState does not handle itself; states not listed here play
     * nothing.
     */
    public final void onStep(int st) {
        int orientation = this.facing == 1 ? TileSource.FACE_LEFT : TileSource.FACE_RIGHT;
        switch(st) {
            case 1:
                this.playClip(0, true, true, orientation);
                break;
            case 4:
                this.playClip(3, true, false, orientation);
                this.lastStep = 0;
                break;
            case 2048:
                this.playClip(4, true, false, orientation);
                break;
            case 65536:
                this.playClip(16, true, false, orientation);
                break;
            case 131072:
                this.playClip(1, true, true, orientation);
                this.lastStep = 0;
                break;
            case 262144:
                // When the player is below 32% of max health and this sprite is in band 0, clip 16
                // is used in place of 2. For example, a player with max 1000 qualifies below 320.
                boolean rsync = this.screen.player.health < 32 * this.screen.player.maxHealth / 100;
                boolean close = this.speedBand == 0;
                this.playClip(rsync && close ? 16 : 2, true, false, orientation);
                break;
            case 524288:
                this.playClip(17, true, false, orientation);
                break;
            case 1048576:
                this.playClip(18, true, false, orientation);
                break;
            case 2097152:
                this.playClip(19, true, false, orientation);
                break;
            case 4194304:
                this.playClip(20, true, true, orientation);
        }

    }

    /**
     * Central transition: applies stage-1 adjustments, plays the clip for the new state, and
     * resets per-state data. Handlers rely on it to reset lastStep and the attack flags.
     */
    private void setState(int newState, byte action) {
        int orientation = this.facing == 1 ? TileSource.FACE_LEFT : TileSource.FACE_RIGHT;
        if (this.side == 0) {
            // Stage 1 snaps back to ground level on each transition, which ends any vertical
            // offset left by the action-2 hop.
            if (this.state != -1 && this.posY != this.startY) {
                this.posY = this.startY;
            }

            // Stage 1 has no turn-around or blocked-push states; both become idle with no action.
            if (newState == 524288 || newState == 262144) {
                newState = 1;
                action = -1;
            }

            if (newState == 4096) {
                this.pendingMove = action;
            }
        }

        switch(newState) {
            // Entering an attack clears the frame tracker, the hit flags and the hop counters, so
            // processHeld starts fresh.
            case 4096:
                this.lastStep = -1;
                this.hitOnce = false;
                this.armed = false;
                this.stepIndex = -1;
                this.accumulator = 0;
                int clip = 0;
                // Actions 0 to 6 map to clip slots 5 to 11; any other action falls back to slot 0.
                if (action == 0) {
                    clip = 5;
                } else if (action == 1) {
                    clip = 6;
                } else if (action == 2) {
                    clip = 7;
                } else if (action == 3) {
                    clip = 8;
                } else if (action == 4) {
                    clip = 9;
                } else if (action == 5) {
                    clip = 10;
                } else if (action == 6) {
                    clip = 11;
                }

                this.playClip(clip, true, false, orientation);
                break;
            // Resets idleTimer so each hurt clip gets its full idleThreshold; action 11 plays slot
            // 12 and 12 plays slot 13.
            case 8192:
                this.idleTimer = 0;
                int hurtClip = 0;
                if (action == 11) {
                    hurtClip = 12;
                } else if (action == 12) {
                    hurtClip = 13;
                }

                this.playClip(hurtClip, true, false, orientation);
                break;
            // Knockdown action 15 plays slot 14 and 16 plays slot 15. lastStep is set to 0, so
            // frame 0 does not count as a new frame.
            case 16384:
                int fallClip = 0;
                if (action == 15) {
                    fallClip = 14;
                } else if (action == 16) {
                    fallClip = 15;
                }

                this.playClip(fallClip, true, false, orientation);
                this.lastStep = 0;
                break;
            default:
                this.onStep(newState);
        }

        this.state = newState;
        this.action = action;
        this.stateTimer = 0;
        // boxY and boxHeight are restored from the stage row on every transition.
        this.boxY = this.currentParams[13];
        this.boxHeight = this.currentParams[15];
    }

    /**
     * Maps the local clip slot to this stage's sequence id through tileIds.
     */
    private final void playClip(int seqIndex, boolean loop, boolean force, int orientation) {
        this.sequencer.play(this.tileIds[seqIndex], loop, force, orientation);
    }

    /**
     * True when the player faces this sprite: facing 2 with this sprite at the same or greater X,
     * or facing 1 with it at the same or smaller X.
     */
    private boolean isChasing() {
        int dc = this.screen.player.posX - this.posX;
        return this.screen.player.facing == 2 && dc <= 0 || this.screen.player.facing == 1 && dc >= 0;
    }

    /**
     * Applies a hit from the player only when finished is clear and the player faces this sprite;
     * the player's phase selects drops and knockback strength.
     */
    public final void hitTarget(int damage, Actor other) {
        if (!this.finished) {
            if (this.isChasing()) {
                byte pat = this.screen.player.getPhase();
                int thr = 0;
                int pushPx = 0;
                // Stage 1 cannot be brought below 10% of max health, takes double damage when hit
                // from behind, and is knocked back 6 px, or 12 px for phases 3 and 4. Stage 2 uses
                // a floor of 0 and no knockback.
                if (this.side == 0) {
                    thr = this.maxHealth / 10;
                    if (!this.isWithinRange(256)) {
                        damage <<= 1;
                    }

                    pushPx = 393216;
                    if (pat == 3 || pat == 4) {
                        pushPx = 786432;
                    }
                }

                // On stage 1, a hit during walking or pushing (mask 131076) causes no damage and
                // starts the guard.
                if (this.side == 0 && (this.state & 131076) != 0) {
                    this.setState(2048, (byte)-1);
                    this.hitStreak = 0;
                } else if ((this.state & 3155968) == 0) {
                    int i;
                    if (pat == 3) {
                        i = 0;

                        while(i < 3 && this.remaining > 0) {
                            this.screen.spawn(-6, this.posX + (this.boxXPx + (i & 1) * (this.boxWidthPx >> 2) << 16), this.posY + (this.boxYPx + this.boxHeightPx - i * 6 << 16));
                            --this.remaining;
                            ++i;
                        }
                    } else if (pat == 4) {
                        i = 0;

                        while(i < 2 && this.remaining > 0) {
                            this.screen.spawn(-6, this.posX + (this.boxXPx + (i & 1) * (this.boxWidthPx >> 2) << 16), this.posY + (this.boxYPx + this.boxHeightPx - i * 6 << 16));
                            --this.remaining;
                            ++i;
                        }
                    }

                    // During an attack, only the listed actions take normal damage; any other
                    // state or action takes double.
                    if (this.state == 4096) {
                        boolean apply = false;
                        apply |= this.side == 0 && (this.action == 2 || this.action == 1 || this.action == 0);
                        apply |= this.side == 1 && (this.action == 3 || this.action == 1);
                        if (apply) {
                            // Before armed is set, those actions ignore the hit entirely.
                            if (!this.armed) {
                                return;
                            }

                            // A hit that would leave health at or below the floor knocks the
                            // sprite down, with action 16 when facing the player and 15 otherwise.
                            if (thr >= this.health - damage) {
                                this.health = this.side == 0 ? this.maxHealth / 10 : 0;
                                if ((this.side == 0 || this.side == 1) && this.isWithinRange(256)) {
                                    this.setState(16384, (byte)16);
                                } else {
                                    this.setState(16384, (byte)15);
                                }
                                return;
                            }

                            this.health -= damage;
                            this.setState(8192, (byte)11);
                            this.retries = 0;
                            if (this.side == 0) {
                                this.moveWithCollision(this.posX - this.screen.player.posX < 0 ? -pushPx : pushPx);
                            }
                        } else {
                            // For example, stage 1 at 1000 health taking 250 from behind becomes
                            // 500, doubled here to 1000. Since 0 ≤ 600 the sprite is knocked down,
                            // with health set to 600.
                            damage <<= 1;
                            if (thr >= this.health - damage) {
                                this.health = this.side == 0 ? this.maxHealth / 10 : 0;
                                if ((this.side == 0 || this.side == 1) && this.isWithinRange(256)) {
                                    this.setState(16384, (byte)16);
                                } else {
                                    this.setState(16384, (byte)15);
                                }
                                return;
                            }

                            this.health -= damage;
                            this.setState(8192, (byte)11);
                            this.retries = 0;
                            if (this.side == 0) {
                                this.moveWithCollision(this.posX - this.screen.player.posX < 0 ? -pushPx : pushPx);
                            }
                        }
                    } else {
                        damage <<= 1;
                        if (thr >= this.health - damage) {
                            this.health = this.side == 0 ? this.maxHealth / 10 : 0;
                            if ((this.side == 0 || this.side == 1) && this.isWithinRange(256)) {
                                this.setState(16384, (byte)16);
                            } else {
                                this.setState(16384, (byte)15);
                            }
                        } else {
                            this.health -= damage;
                            this.setState(8192, (byte)11);
                            this.retries = 0;
                            if (this.side == 0) {
                                this.moveWithCollision(this.posX - this.screen.player.posX < 0 ? -pushPx : pushPx);
                            }
                        }
                    }
                } else if (this.state == 8192) {
                    int i;
                    if (pat == 3) {
                        i = 0;

                        while(i < 3 && this.remaining > 0) {
                            this.screen.spawn(-6, this.posX + (this.boxXPx + (i & 1) * (this.boxWidthPx >> 2) << 16), this.posY + (this.boxYPx + this.boxHeightPx - i * 6 << 16));
                            --this.remaining;
                            ++i;
                        }
                    } else if (pat == 4) {
                        i = 0;

                        while(i < 2 && this.remaining > 0) {
                            this.screen.spawn(-6, this.posX + (this.boxXPx + (i & 1) * (this.boxWidthPx >> 2) << 16), this.posY + (this.boxYPx + this.boxHeightPx - i * 6 << 16));
                            --this.remaining;
                            ++i;
                        }
                    }

                    if (thr >= this.health - damage) {
                        this.health = this.side == 0 ? this.maxHealth / 10 : 0;
                        if ((this.side == 0 || this.side == 1) && this.isWithinRange(256)) {
                            this.setState(16384, (byte)16);
                        } else {
                            this.setState(16384, (byte)15);
                        }
                    } else {
                        this.health -= damage;
                        if (this.side == 0) {
                            this.moveWithCollision(this.posX - this.screen.player.posX < 0 ? -pushPx : pushPx);
                        }
                    }
                } else if (this.state == 2048 && this.side == 1 && this.bonusUsed && (pat == 3 || pat == 4)) {
                    damage *= 3;
                    if (thr >= this.health - damage) {
                        this.health = this.side == 0 ? this.maxHealth / 10 : 0;
                        if (this.isWithinRange(256)) {
                            this.setState(16384, (byte)16);
                        } else {
                            this.setState(16384, (byte)15);
                        }
                    } else {
                        this.health -= damage;
                        this.setState(8192, (byte)11);
                        this.retries = 0;
                        if (this.side == 0) {
                            this.moveWithCollision(this.posX - this.screen.player.posX < 0 ? -pushPx : pushPx);
                        }
                    }
                }
            }
        }
    }
}
