/*
 * A player-controlled entity driven by a one-bit-per-state machine held in stateMask, with
 * positions and sizes in 16.16 fixed point (pixel value shifted left by 16). handleInput turns key
 * bits into stance flags: 1 left, 2 right, 4 down and 8 jump. Each onIdle frame advances the
 * animation, then runs the handler for the current state bit. Handlers read and clear those flags
 * and call onStep, which plays the state's animation, resets the jump clock and resizes the
 * collision box. onHit and beginCrash drive damage, knockback and recovery, and updateFuel handles
 * running out of fuel and regeneration.
 */
package unnamed;

/**
 * Player-driven entity. Key input is collected into the {@code stance} bit
 * flags and a bitmask state machine ({@code stateMask}) decides how the
 * entity moves, jumps, climbs, ducks and attacks.
 */
public final class Vehicle extends GameObject implements SpriteTables {

	/**
	 * Holds the same value that rivalIndex starts with.
	 */
	public static int NO_RIVAL = -129;

	/** Index of the entity targeted by the finishing move. */
	private int rivalIndex = -129;

	/** Animation id table indexed by local animation number. */
	private short[] animFrames;

	/** Time spent in the current jump or fall. */
	public int distance;

	/** Y position at which the current jump or fall started. */
	public int homeY;

	/** Y position saved when a jump starts. */
	public int checkpoint;

	/** Initial vertical speed of a jump. */
	public int gravity;

	/** Gravity applied per tick while jumping or falling. */
	public int fallAccel;

	/**
	 * Current special-move phase: -1 when none is running; 0, 1, 3, 5, 6 and 7 each select their
	 * own animation in startPhaseAnim and their own base score in computeScore.
	 */
	private byte phase;
	/**
	 * Direction chosen for the next jump: 0 left, 1 right, 2 straight up. handleSpin turns it into
	 * a slide speed and then resets it to 2.
	 */
	private byte turnDir;
	/**
	 * Recovery animation selector, -1 when unset. The values 11 to 14 pick animations 23 to 26 in
	 * beginCrash. Values 13 and 14 also keep the short collision box and make recovery end in the
	 * ducking state.
	 */
	private byte pendingAnim;
	/**
	 * Counts up while the entity is alive. The finishing move can only start once it reaches 4000,
	 * and starting the move resets it to 0.
	 */
	private int stateTimer;
	/**
	 * Time spent in mode 2. It only grows in mode 2, because setMode clears it on every call.
	 */
	private int modeTimer;
	/**
	 * Time since the last fuel refill, compared against 800 in updateFuel.
	 */
	private int regenTimer;
	/**
	 * Time since the current recovery animation started. It is compared against recoilTime, and
	 * onHit only starts a new crash once it reaches 1000.
	 */
	private int actionTimer;
	/**
	 * Recovery length chosen by beginCrash from the damage: 300, 500 or 800.
	 */
	private int recoilTime;
	/**
	 * Cleared on entering state 2048 or 268435456. The special-move key is ignored until it
	 * reaches 800.
	 */
	private int specialTimer;
	/**
	 * Cleared whenever a special-move animation starts. handleInput uses it to gate attacks: under
	 * 200 ignored, 200 to 599 queues a combo, 600 or more starts a fresh attack.
	 */
	private int idleTimer;
	/**
	 * Vertical step applied per tick in state 131072, kept between 196608 and 393216, which is 3
	 * to 6 pixels.
	 */
	private int pullForce;

	/** Horizontal push applied when hit. */
	public int impulse;

	/**
	 * Ladder animation frame on which the last 5 pixel climb step was taken, so each frame climbs
	 * at most once.
	 */
	private int lastPickup = 0;
	/**
	 * Phase of the last special-move animation started; handleQueued chains 0 to 1 and 1 to 3.
	 */
	private int previousPhase;
	/**
	 * Column of the tile being grabbed or climbed. Together with tileY it is the target the grab
	 * handlers snap to while pendingStart is set.
	 */
	private int tileX = -1;
	private int tileY = -1;
	/**
	 * Horizontal limits checked by isOutOfBounds, but only while boundsActive is true.
	 */
	private int lowerLimit;
	private int upperLimit;
	/**
	 * 0 normal, 1 when fuel is below a quarter of maxFuel, 2 for 1000 time units after a hit (set
	 * in beginCrash).
	 */
	private byte mode;
	/**
	 * Sideways speed while airborne, derived as baseSpeed plus one sixteenth: 8704 + 544 = 9248.
	 */
	private int lateralSpeed;
	/**
	 * Walking speed per time unit in 16.16. onStep resets it to 8704 for walking and crawling
	 * states; an edge landing in updateJump doubles it to 17408.
	 */
	private int baseSpeed;
	/**
	 * Set by onStep when entering a grab state. The first handler tick then snaps the position to
	 * tileX and tileY and clears it.
	 */
	private boolean pendingStart = false;
	/**
	 * Selects which half of the ladder animation is active: frames 0 to 3 when false, 4 and up
	 * when true.
	 */
	private boolean flipped = false;
	/**
	 * True when an attack key arrived early enough to chain the next phase once the current one
	 * ends.
	 */
	private boolean comboQueued = false;
	/**
	 * Enables the automatic finishing move checked in onIdle.
	 */
	public boolean armed;
	/**
	 * Set by handleSpinOrCrash so the next onIdle starts the phase animation instead of running
	 * the state handler.
	 */
	private boolean needsReset = false;
	/**
	 * Last animation frame for which a hit point was reported, so each frame reports once.
	 */
	public int lastTrackSeen;
	/**
	 * Last frame on which the forward lunge was applied, so each attack moves once.
	 */
	public int lastStepSeen;
	/**
	 * Raised by 5 for each attack blocked while charging the special move; getCharge caps the
	 * reported value at maxCharge.
	 */
	private int charge = 0;

	/** Horizontal speed applied while jumping or falling. */
	public int slide;

	public int maxCharge = 100;
	/**
	 * Set when dropping from a hang with at least three 16 pixel units of fall below, and cleared
	 * on landing or when hanging.
	 */
	public boolean spunOut = false;
	/**
	 * Gates isOutOfBounds; setBounds sets it and clearBounds or initialize clears it.
	 */
	public boolean boundsActive = false;

	public Vehicle(TileSource source) {
		super(source);
		// Starts with no direction, jump or duck flag pending.
		stance = 0;
	}

	/**
	 * Initialises the entity with the given type id in the standing state.
	 *
	 * @param typeId entity type id
	 */
	public final void onWake(int typeId) {
		// State 1 is standing; initialize ends by entering it through onStep.
		initialize(typeId, 1);
	}

	/**
	 * Initialises all stats, animation, and movement values.
	 *
	 * @param typeId       entity type id
	 * @param initialState state entered after initialisation
	 */
	private void initialize(int typeId, int initialState) {
		// All four timers restart, so attack gating, special gating and the finisher delay begin
		// from zero.
		this.idleTimer    = 0;
		this.actionTimer  = 0;
		this.specialTimer = 0;
		this.stateTimer   = 0;
		this.slide         = 0;
		this.previousPhase = 0;

		// Speed caps of 400 pixels in 16.16.
		this.maxSpeedX  = 26214400;
		this.maxSpeedY  = 26214400;
		this.charge = 0;
		this.boundsActive = false;
		this.spunOut = false;
		this.armed        = true;
		this.stance = 0;
		this.pendingAnim     = (byte)-1;
		this.turnDir        = 2;
		this.hitLayer         = 14;
		this.spawnType = 1;
		this.touchable          = 1;
		this.maxFuel   = 6000;
		this.baseSpeed = 8704;
		// 8704 + (8704 >> 4) = 8704 + 544 = 9248.
		this.lateralSpeed = baseSpeed + (baseSpeed >> 4);
		// Jump arc parameters. With a start speed of -20480 and 64 added per time unit, updateJump
		// reaches the apex after 20480 / 64 = 320 units, about 50 pixels up.
		this.gravity = -20480;
		this.fallAccel  = 64;

		this.drawOffsetX  = 0;
		this.drawOffsetY  = 0;
		this.radiusX = 32;
		this.radiusY = 5;
		// Box relative to posX and posY in 16.16: left -16 px, top -51 px, 32 px wide, 51 px tall,
		// so posY is the feet line and posX the horizontal centre.
		this.hitOffsetX = -1048576;
		this.hitOffsetY   = -3342336;
		this.hitWidth  = 2097152;
		this.hitHeight = 3342336;
		// Integer pixel copies of the box: -16, -51, 32 and 51.
		this.boundX  = hitOffsetX >> 16;
		this.boundY  = hitOffsetY >> 16;
		this.boundWidth  = hitWidth >> 16;
		this.boundHeight = hitHeight >> 16;
		this.animFrames  = ANIM_TABLE;

		// Mode and regeneration timers restart before fuel is refilled.
		resetState();

		this.type      = (short) typeId;
		this.active    = true;
		this.visible   = true;
		this.fuel   = maxFuel;

		// Entering the state last lets onStep rebuild the box height and offset for that state.
		onStep(initialState);
	}

	/** Runs the entity logic every frame. */
	public final void onIdle(int delta) {
		// The animation advances first, so every handler sees this frame's ready flag.
		Sequencer seq = sequencer;
		seq.advance(delta);
		updateMode(delta);
		boolean underControl = seq.ready;

		// An attack requested through handleSpinOrCrash starts here; in that frame no timer
		// advances and no state handler runs.
		if (needsReset) {
			startPhaseAnim();
			needsReset = false;
		} else {
			actionTimer += delta;
			specialTimer += delta;
			stateTimer += delta;
			idleTimer += delta;
			// Masking keeps each timer in 0 to 32767; past that it wraps back to a small value.
			actionTimer &= 0x7FFF;
			specialTimer &= 0x7FFF;
			stateTimer &= 0x7FFF;
			idleTimer &= 0x7FFF;

			// Handle state-specific movement
			switch (stateMask) {
			case 1:         steer();                                break;
			case 4:         applyThrottle(underControl, delta);     break;
			case 8:         accelerate(delta);                      break;
			case 16:        settle(underControl);                   break;
			case 32:        updateJump(delta);                      break;
			case 64:        updateJump(delta);                      break;
			case 256:       handleDuck();                           break;
			case 512:       handleDuckTurn(underControl);           break;
			case 2048:      handleSteerRelease();                   break;
			case 4096:      handleSurfaceChange();                  break;
			case 8192:      handleRecovery();                       break;
			case 16384:     handleIdle(underControl);               break;
			case 32768:     handleFlag(underControl);               break;
			case 65536:     handleSpin(underControl);               break;
			case 131072:    adjustPull();                           break;
			case 262144:    checkFuel(underControl);                break;
			case 524288:    handleHit(underControl);                break;
			case 1048576:   changeLane(underControl);               break;
			case 2097152:   handleDirectionFlip(underControl);      break;
			case 4194304:   handleDrift(underControl);              break;
			case 8388608:   handleRamp();                           break;
			case 16777216:  handleEdge();                           break;
			case 33554432:  handleLadder(underControl);             break;
			case 67108864:  handleDuckWalk(underControl, delta);    break;
			case 134217728: handleCrawl(underControl, delta);       break;
			case 268435456: handleFinisher(underControl);           break;
			default:        break;
			}
		}

		// Re-check ground support for grounded states
		if ((stateMask & 0xC00210F) != 0) {
			correctLanding();
		}

		// Start the finishing move when a target is within range
		if (armed && stateTimer >= 4000
				&& (isStanding() || isInCrash()) && findRivalAhead()) {
			stateTimer = 0;
			onStep(268435456);
			((RivalCar) screen.getEntity(rivalIndex)).clearBounds();
		}

		// Input is consumed in these states
		if ((stateMask & 0x8002008) != 0) {
			stance = 0;
		}
		// Runs after the state handlers, so running out of fuel can override whatever state they
		// chose this frame.
		updateFuel(delta);
		stateTicks += delta;
	}

	/**
	 * Checks whether the entity can move sideways by the given pixels.
	 *
	 * @param dir horizontal offset in pixels
	 * @return true if the shifted box does not hit a wall
	 */
	private final boolean canAdvance(int dir) {
		// dir is in whole pixels. The box is shifted sideways only and tested against tile flag 1
		// on its sides.
		TileMap tm = screen.camera;
		int left = (posX + hitOffsetX >> 16) + dir;
		int top = posY + hitOffsetY >> 16;
		return !tm.intersectsFlagsSides(left, top,
				hitWidth >> 16, hitHeight >> 16, 1);
	}

	/** Standing state: turns, starts walking, ducks or starts a special move. */
	private final void steer() {
		// Pressing the facing direction jumps if the jump flag is also set, or starts walking if 4
		// pixels are free. Pressing the other direction turns and restarts the stand animation.
		// With no direction, jump straight up or duck.
		if ((stance & 1) != 0) {
			// Left
			if (facing == 1) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 0;
				} else if (canAdvance(-4)) {
					onStep(4);
				}
			} else {
				facing = 1;
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 0;
				} else {
					onStep(1);
				}
			}
			// The direction flag is used up whatever happened, so holding a key must set it again.
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			// Right
			if (facing == 2) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 1;
				} else if (canAdvance(4)) {
					onStep(4);
				}
			} else {
				facing = 2;
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 1;
				} else {
					onStep(1);
				}
			}
			stance &= ~2;
		} else {
			// turnDir 2 makes handleSpin take off straight up unless a direction arrives during
			// the take-off.
			if ((stance & 8) != 0) {
				onStep(65536);
				stance &= ~8;
				turnDir = 2;
				return;
			}
			if ((stance & 4) == 0) {
				return;
			}
			onStep(256);
			stance = 0;
		}
	}

	/** Walk start state: moves forward and reacts to input. */
	private final void applyThrottle(boolean underControl, int delta) {
		// Quarter speed during the walk-start animation. For example, delta 16 gives 8704 * 16 >>
		// 2 = 34816, about half a pixel.
		moveX(facing == 1 ? -(baseSpeed * delta >> 2) : baseSpeed * delta >> 2);

		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0) {
					onStep(32);
					slide = -lateralSpeed;
					stance &= ~8;
				} else if (sequencer.frame > 1) {
					onStep(8);
				}
			} else {
				facing = 1;
				onStep(1);
			}
			stance &= ~1;
			return;
		}
		if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0) {
					onStep(32);
					slide = lateralSpeed;
					stance &= ~8;
				} else if (sequencer.frame > 1) {
					onStep(8);
				}
			} else {
				facing = 2;
				onStep(1);
			}
			stance &= ~2;
			return;
		}
		if ((stance & 8) != 0) {
			onStep(32);
			stance &= ~8;
			return;
		}
		if ((stance & 4) != 0) {
			onStep(256);
			stance = 0;
			return;
		}
		// No input when the start animation ends returns to standing.
		if (!underControl) {
			onStep(1);
		}
	}

	/** Walking state: moves while the direction is held. */
	private final void accelerate(int delta) {
		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0) {
					onStep(32);
					slide = -lateralSpeed;
					stance &= ~8;
					return;
				}
				// The walk step is first turned into whole pixels for the wall test. For example,
				// 8704 * 16 >> 16 = 2 pixels, while moveX gets the full 16.16 amount.
				if (canAdvance(-baseSpeed * delta >> 16)) {
					moveX(-baseSpeed * delta);
					return;
				}
				// Blocked by a wall: stand instead of walking into it.
				onStep(1);
			} else {
				facing = 1;
				onStep(1);
			}
		} else if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0) {
					onStep(32);
					slide = lateralSpeed;
					stance &= ~8;
					return;
				}
				if (canAdvance(baseSpeed * delta >> 16)) {
					moveX(baseSpeed * delta);
					return;
				}
				onStep(1);
			} else {
				facing = 2;
				onStep(1);
			}
		} else {
			if ((stance & 8) != 0) {
				onStep(32);
				stance &= ~8;
				return;
			}
			if ((stance & 4) != 0) {
				onStep(256);
				stance = 0;
				return;
			}
			// Releasing the keys plays the stop animation (16); settle then returns to standing.
			onStep(16);
		}
	}

	/** Returns to standing once the animation has finished. */
	private final void settle(boolean underControl) {
		if (!underControl) {
			onStep(1);
		}
	}

	/** Jump take-off: picks the jump direction, then jumps when the animation ends. */
	private final void handleSpin(boolean underControl) {
		// Direction keys pressed during the take-off animation decide the jump direction; the
		// latest one wins.
		if ((stance & 1) != 0) {
			turnDir = 0;
		} else if ((stance & 2) != 0) {
			turnDir = 1;
		}
		if (!underControl) {
			onStep(32);
			slide = turnDir == 0 ? -lateralSpeed
						: (turnDir == 1 ? lateralSpeed
								: 0);
			turnDir = 2;
		}
	}

	/** Adjusts the vertical pull while hanging over a gap. */
	private final void adjustPull() {
		// Holding down adds a pixel per tick up to 6; otherwise frame 0 is forced and the pull
		// shrinks back to 3 pixels.
		if ((stance & 4) != 0) {
			pullForce += 65536;
			if (pullForce > 393216) {
				pullForce = 393216;
			}
			stance &= ~4;
		} else {
			sequencer.setCommand(0);
			pullForce -= 65536;
			if (pullForce < 196608) {
				pullForce = 196608;
			}
		}
		// posY grows downward, as in the jump formula, so this sinks by the pull. tryLeap then
		// falls once the tile under the feet loses flag 8.
		setPosY(posY + pullForce);
		tryLeap();
	}

	/** Landing state: dies when out of fuel, otherwise jumps again or stands. */
	private final void checkFuel(boolean underControl) {
		spunOut = false;
		// Landing with no fuel left goes straight to the dying animation.
		if (fuel == 0) {
			onStep(16384);
			return;
		}
		if (!underControl) {
			// Holding jump as the landing ends leaves immediately in a new jump, using the held
			// direction for the slide and skipping the take-off animation.
			if ((stance & 8) != 0) {
				onStep(32);
				slide = (stance & 1) != 0
						? -lateralSpeed
						: ((stance & 2) != 0
								? lateralSpeed
								: 0);
				turnDir = 2;
				return;
			}
			onStep(1);
			stance = 0;
		}
	}

	/** Standing on a ledge after a climb: moves on, turns or drops. */
	private final void handleHit(boolean underControl) {
		// Snaps onto the grabbed ledge on the first tick. Facing right uses the tile's first pixel
		// column and facing left its column + 15; the feet go one pixel above row tileY.
		if (pendingStart) {
			pendingStart = false;
			if (facing == 2) {
				posX = tileX << TileMap.getTileShift() << 16;
				setPosY((tileY << TileMap.getCollisionShift()) - 1 << 16);
				return;
			}
			posX = (tileX << TileMap.getTileShift()) + 15 << 16;
			setPosY((tileY << TileMap.getCollisionShift()) - 1 << 16);
			return;
		}
		// When the grab animation ends, frame 1 is forced and ready is kept true so the hold pose
		// stays and later handlers see the animation as running.
		if (!underControl) {
			Sequencer seq = sequencer;
			seq.setCommand(1);
			seq.ready = true;
		}
		if ((stance & 8) != 0) {
			// isBlockedAhead returns true when the space is free, so up only climbs over a clear
			// ledge.
			if (isBlockedAhead()) {
				onStep(1048576);
			}
			stance &= ~8;
		} else if ((stance & 1) != 0) {
			// Pressing away from the wall drops off: half a box width outward and 51 px down
			// (subtracting -3342336), then falling from there.
			if (facing == 2) {
				slide = -lateralSpeed;
				posX -= hitWidth >> 1;
				setPosY(posY - -3342336);
				facing = 1;
				checkpoint = posY;
				onStep(64);
			} else if (isBlockedAhead()) {
				onStep(1048576);
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 1) {
				slide = lateralSpeed;
				posX += hitWidth >> 1;
				setPosY(posY - -3342336);
				facing = 2;
				checkpoint = posY;
				onStep(64);
			} else if (isBlockedAhead()) {
				onStep(1048576);
			}
			stance &= ~2;
		} else {
			if ((stance & 4) == 0) {
				return;
			}
			// Drop back down, turning around
			if (facing == 1) {
				slide = lateralSpeed;
				posX += hitWidth >> 1;
				facing = 2;
			} else {
				posX -= hitWidth >> 1;
				facing = 1;
				slide = -lateralSpeed;
			}
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~4;
		}
	}

	/** Returns true when the space ahead in the facing direction is free. */
	private final boolean isBlockedAhead() {
		int startY = posY;
		// 1310720 is 20 pixels ahead. The tested box sits one full box height above the current
		// one and is checked against flag 1.
		int aheadX = facing == 2 ? posX + 1310720
				: posX - 1310720;
		TileMap tms = screen.camera;
		int left = aheadX + hitOffsetX >> 16;
		int top = startY + hitOffsetY - hitHeight >> 16;
		return !tms.intersectsFlags(left, top,
				hitWidth >> 16, hitHeight >> 16, 1);
	}

	/** Steps forward onto the ledge once the animation has finished. */
	private final void changeLane(boolean underControl) {
		if (!underControl) {
			// The same 20 pixel offset that isBlockedAhead tested. onStep(1) then restores the
			// standing box from the raised one used by state 1048576.
			posX = facing == 2 ? posX + 1310720
					: posX - 1310720;
			onStep(1);
			stance = 0;
		}
	}

	/** Turns around and grabs the ledge once the animation has finished. */
	private final void handleDirectionFlip(boolean underControl) {
		if (!underControl) {
			// Entered when correctLanding walks the entity off an edge. After the animation it
			// turns back toward the edge and hangs from it.
			facing = (byte) (facing == 2 ? 1 : 2);
			onStep(524288);
			// onStep(524288) just set pendingStart; clearing it keeps the position correctLanding
			// already snapped to.
			pendingStart = false;
			sequencer.setCommand(1);
			stance = 0;
		}
	}

	/** Hanging state: lets go sideways or drops down. */
	private final void handleDrift(boolean underControl) {
		spunOut = false;
		if (pendingStart) {
			pendingStart = false;
			// Centres on the grabbed tile horizontally: its first pixel plus half a tile.
			posX = (tileX << TileMap.getTileShift())
					+ (TileMap.getTileSize() >> 1) << 16;
			posY = (tileY << TileMap.getCollisionShift()) - 1 << 16;
			return;
		}
		if (!underControl) {
			Sequencer seq = sequencer;
			seq.setCommand(1);
			seq.ready = true;
		}
		if ((stance & 1) != 0) {
			if (facing == 2) {
				facing = 1;
			}
			slide = -lateralSpeed;
			posX -= hitWidth >> 1;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~1;
			return;
		}
		if ((stance & 2) != 0) {
			if (facing == 1) {
				facing = 2;
			}
			slide = lateralSpeed;
			posX += hitWidth >> 1;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~2;
			return;
		}
		if ((stance & 4) != 0) {
			slide = 0;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~4;
			// >> 20 turns the 16.16 distance into 16 pixel units, so the flag needs a drop of at
			// least 48 pixels.
			if ((getBottomY() - posY >> 20) >= 3) {
				spunOut = true;
			}
		}
	}

	/** Hanging from a ledge: climbs up if there is room, or lets go. */
	private final void handleRamp() {
		if (pendingStart) {
			pendingStart = false;
			posX = (tileX << TileMap.getTileShift())
					+ (TileMap.getTileSize() >> 1) << 16;
			posY = (tileY << TileMap.getCollisionShift()) - 1 << 16;
			return;
		}
		if ((stance & 8) != 0) {
			TileMap tm = screen.camera;
			int stg = GameScreen.getStageIndex();
			short[] bnd = tm.areas;
			// Tile column and row of the feet. minRow comes from the stage's ten-entry area
			// record, entry 1, converted to rows.
			int x = posX >> TileMap.getTileShift() + 16;
			int y = posY >> TileMap.getTileShift() + 16;
			int minRow = bnd[stg * 10 + 1]
					>> TileMap.getCollisionShift();
			// The four rows above must be inside the area and free
			boolean free = true;
			// Each of the four rows above must be at or below minRow and free of flags 1 and 4,
			// otherwise there is no room to climb.
			for (int step = 1; free && step <= 4; step++) {
				int chk = y - step;
				free = free && chk >= minRow
						&& (tm.getTileFlags(x, chk)
								& 0x5) == 0;
			}
			if (free) {
				// Raises the feet one collision row; state 1048576 then lifts the box a further 51
				// pixels in onStep.
				setPosY(posY - (TileMap.getCollisionSize() << 16));
				onStep(1048576);
			}
			stance &= ~8;
		} else if ((stance & 1) != 0) {
			if (facing == 2) {
				facing = 1;
			}
			slide = -lateralSpeed;
			posX -= hitWidth >> 1;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 1) {
				facing = 2;
			}
			slide = lateralSpeed;
			posX += hitWidth >> 1;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~2;
		} else {
			if ((stance & 4) == 0) {
				return;
			}
			slide = 0;
			setPosY(posY - -3342336);
			checkpoint = posY;
			onStep(64);
			stance &= ~4;
		}
	}

	/** Holding the top of a ladder: climbs on, jumps off sideways or turns. */
	private final void handleEdge() {
		if (pendingStart) {
			pendingStart = false;
			// Unlike the other snaps this does not return, so input is still handled on the grab
			// tick. The extra hitHeight places the feet one box height below the ledge line.
			posX = (facing == 2
					? tileX << TileMap.getTileShift()
					: (tileX << TileMap.getTileShift()) + 15) << 16;
			setPosY(((tileY << TileMap.getCollisionShift()) - 1 << 16)
					+ hitHeight);
		}
		if ((stance & 8) != 0) {
			TileMap tm = screen.camera;
			int x = posX >> 16 + TileMap.getTileShift();
			// 327680 is 5 pixels above the top of the box. Climbing starts when that tile is a
			// ladder (flag 2) or has no flags at all.
			int y = posY + hitOffsetY - 327680
					>> 16 + TileMap.getCollisionShift();
			if ((tm.getTileFlags(x, y) & 2) != 0
					|| tm.getTileFlags(x, y) == 0) {
				onStep(33554432);
				// Starts the climb counter on the first frame of the active half, 0 or 4.
				lastPickup = flipped ? 4 : 0;
				stance &= ~8;
			}
		} else if ((stance & 1) != 0) {
			if (facing == 2) {
				slide = -lateralSpeed;
				posX -= hitWidth >> 1;
				facing = 1;
				checkpoint = posY;
				onStep(64);
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 1) {
				slide = lateralSpeed;
				posX += hitWidth >> 1;
				facing = 2;
				checkpoint = posY;
				onStep(64);
			}
			stance &= ~2;
		} else if ((stance & 4) != 0) {
			if (facing == 1) {
				slide = lateralSpeed;
				posX += hitWidth >> 1;
				facing = 2;
			} else {
				posX -= hitWidth >> 1;
				facing = 1;
				slide = -lateralSpeed;
			}
			checkpoint = posY;
			onStep(64);
			stance &= ~4;
		}
		// Clears every flag so none carries into the next state.
		stance = 0;
	}

	/** Climbing a ladder one step per animation frame. */
	private final void handleLadder(boolean underControl) {
		if (underControl) {
			TileMap tm = screen.camera;
			int stg = GameScreen.getStageIndex();
			short[] bnd = tm.areas;
			// Climbing stops at the stage area's top row.
			int minRow = bnd[stg * 10 + 1] >> TileMap.getCollisionShift();
			if (posY + hitOffsetY - 327680 >> 16 < minRow) {
				return;
			}
			short frame = sequencer.frame;
			// Only frames in the active half can take a climb step, and each of those frames at
			// most once, by checking lastPickup.
			if (frame <= 3 && !flipped || frame > 3 && flipped) {
				if (frame != lastPickup) {
					int x = posX >> 16 + TileMap.getTileShift();
					int y = posY + hitOffsetY - 327680
							>> 16 + TileMap.getCollisionShift();
					if ((tm.getTileFlags(x, y) & 2) != 0) {
						// Ladder tile above: climb 5 pixels for this frame.
						posY -= 327680;
						lastPickup = frame;
						return;
					}
					// The tile above has neither flag 1 nor flag 4, so the top is reached. The
					// feet snap to the last pixel of that tile and the entity steps onto the
					// ledge.
					if ((tm.getTileFlags(x, y) & 5) == 0) {
						setPosY((y << TileMap.getTileShift()) + 15 << 16);
						onStep(1048576);
						return;
					}
				}
				return;
			}
			// A frame outside the active half ends the stretch; onStep(16777216) resumes the hold
			// starting at frame 4.
			flipped = true;
		} else {
			// The animation ended; the hold resumes from frame 0.
			flipped = false;
		}
		onStep(16777216);
		pendingStart = false;
		stance = 0;
	}

	/** Ducking state: turns, crawls, stands up or drops through a platform. */
	private final void handleDuck() {
		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 0;
				}
				// stateMask is checked again because the jump just above may already have changed
				// state.
				if (stateMask == 256 && canAdvance(-4)) {
					onStep(67108864);
				}
			} else {
				facing = 1;
				onStep(256);
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 1;
				}
				if (stateMask == 256 && canAdvance(4)) {
					onStep(67108864);
				}
			} else {
				facing = 2;
				onStep(256);
			}
			stance &= ~2;
		} else {
			if ((stance & 8) != 0) {
				// isBlockedBehind returns true when the full-height box above is free, so standing
				// up only happens with headroom.
				if (isBlockedBehind()) {
					onStep(1);
					stance = 0;
					GameCanvas.flash(8196);
				}
				return;
			}
			if ((stance & 4) == 0) {
				return;
			}
			TileMap tm = screen.camera;
			int x = posX >> TileMap.getTileShift() + 16;
			// Row just below the feet.
			int row = (posY >> TileMap.getTileShift() + 16) + 1;
			// Drop through a thin platform unless a wall is next to it
			boolean canDrop = (tm.getTileFlags(x, row) & 0x10) != 0;
			// The platform tile must carry flag 0x10, and none of the three tiles x - 1 to x + 1
			// in that row may have flag 1.
			for (int dx = -1; canDrop && dx < 2; dx++) {
				canDrop = (tm.getTileFlags(x + dx, row) & 1) == 0;
			}
			if (canDrop) {
				slide = 0;
				// collisionSize << 17 drops two collision rows at once, clearing the platform
				// before falling starts.
				posY += TileMap.getCollisionSize() << 17;
				onStep(64);
			}
			stance &= ~4;
		}
	}

	/** Ducking turn state. */
	private final void handleDuckTurn(boolean underControl) {
		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0 && isBlockedBehind()) {
					onStep(1);
					stance = 0;
					GameCanvas.flash(8196);
				}
				if (stateMask == 512 && canAdvance(-4)) {
					onStep(67108864);
				}
			} else {
				facing = 1;
				onStep(256);
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0 && isBlockedBehind()) {
					onStep(1);
					stance = 0;
					GameCanvas.flash(8196);
				}
				if (stateMask == 512 && canAdvance(4)) {
					onStep(67108864);
				}
			} else {
				facing = 2;
				onStep(256);
			}
			stance &= ~2;
		} else if ((stance & 8) != 0 && isBlockedBehind()) {
			onStep(1);
			stance = 0;
			GameCanvas.flash(8196);
		}
		// Once the turn animation ends, return to plain ducking.
		if (stateMask == 512 && !underControl) {
			onStep(256);
		}
	}

	/** Start of a crawl: moves forward and switches to crawling. */
	private final void handleDuckWalk(boolean underControl, int delta) {
		// Quarter speed while the crawl-start animation plays, as in applyThrottle.
		moveX(facing == 1 ? -(baseSpeed * delta >> 2) : baseSpeed * delta >> 2);
		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0 && isBlockedBehind()) {
					onStep(1);
					stance = 0;
					GameCanvas.flash(8196);
				}
				// Full crawling begins after frame 1, and only if no stand-up happened this tick.
				if (stateMask == 67108864 && sequencer.frame > 1) {
					onStep(134217728);
				}
			} else {
				facing = 1;
				onStep(256);
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0 && isBlockedBehind()) {
					onStep(1);
					stance = 0;
					GameCanvas.flash(8196);
				}
				if (stateMask == 67108864 && sequencer.frame > 1) {
					onStep(134217728);
				}
			} else {
				facing = 2;
				onStep(256);
			}
			stance &= ~2;
		} else if ((stance & 8) != 0 && isBlockedBehind()) {
			onStep(1);
			stance = 0;
			GameCanvas.flash(8196);
		}
		if (stateMask == 67108864 && !underControl) {
			onStep(256);
		}
	}

	/** Crawling state: moves while the direction is held. */
	private final void handleCrawl(boolean underControl, int delta) {
		// The crawl continues only while the animation runs; when it ends, return to ducking.
		if (!underControl) {
			onStep(256);
			stance = 0;
			return;
		}
		// Pressing the other direction ends the crawl by ducking facing that way.
		if (facing == 1) {
			if ((stance & 2) != 0) {
				facing = 2;
				onStep(256);
				stance = 0;
			} else if ((stance & 8) != 0 && isBlockedBehind()) {
				onStep(1);
				stance = 0;
				GameCanvas.flash(8196);
			}
			if (stateMask != 134217728) {
				return;
			}
			// The wall test uses a fixed 4 pixels while the move uses the full speed.
			if (canAdvance(-4)) {
				moveX(-baseSpeed * delta);
				return;
			}
		} else {
			if ((stance & 1) != 0) {
				facing = 1;
				onStep(256);
				stance = 0;
			} else if ((stance & 8) != 0 && isBlockedBehind()) {
				onStep(1);
				stance = 0;
				GameCanvas.flash(8196);
			}
			if (stateMask != 134217728) {
				return;
			}
			if (canAdvance(4)) {
				moveX(baseSpeed * delta);
				return;
			}
		}
		// Blocked by a wall: fall back to ducking.
		onStep(256);
	}

	/** Keeps the entity on the ground; falls or grabs a ledge when there is none. */
	private final void correctLanding() {
		TileMap tm = screen.camera;
		if (facing == 2) {
			// When no ground (flags 1|4) lies 16 px ahead and 1 px below, the entity is pulled to
			// the edge. The box's leading edge is aligned to the last supported tile and the feet
			// to the top of the row below.
			if (!tm.intersectsFlagsBottom((posX + hitOffsetX >> 16) + 16,
					(posY + hitOffsetY >> 16) + 1,
					hitWidth >> 16, hitHeight >> 16, 5)) {
				// For example, with a box left edge at 100 px: col = 116 >> 4 = 7. With a tile
				// shift of 4, posX becomes 112 + 16 = 128 px.
				int col = (posX + hitOffsetX >> 16) + 16 >> 4;
				int row = 1 + (posY + hitOffsetY + hitHeight >> 20);
				posX = (col << TileMap.getTileShift() << 16) - hitOffsetX;
				setPosY((row << TileMap.getCollisionShift()) - 1 << 16);
			}
		} else if (facing == 1 && !tm.intersectsFlagsBottom(
				(posX + hitOffsetX >> 16) - 16,
				(posY + hitOffsetY >> 16) + 1,
				hitWidth >> 16, hitHeight >> 16, 5)) {
			int col = (posX + hitOffsetX + hitWidth >> 16) - 16 >> 4;
			int row = 1 + (posY + hitOffsetY + hitHeight >> 20);
			posX = ((col << TileMap.getTileShift()) + 15 << 16)
					- (hitOffsetX + hitWidth);
			setPosY((row << TileMap.getCollisionShift()) - 1 << 16);
		}
		// Ducking and crawling grab an edge instead of falling.
		boolean ducking = stateMask == 256 || stateMask == 512
				|| stateMask == 67108864 || stateMask == 134217728;
		if (!tm.intersectsFlagsBottom(posX + hitOffsetX >> 16,
				(posY + hitOffsetY >> 16) + 1,
				hitWidth >> 16, hitHeight >> 16, 5)) {
			// Falls unless the state is walk start, ducking, standing or 16. A drop of 4 units (64
			// pixels) or less always falls.
			if (stateMask != 4 && !ducking && !isStanding() && !isInCrash()
					|| getBottomY() - posY >> 20 <= 4) {
				posY += 65536;
				onStep(64);
			} else {
				// Grab the edge that was just walked off
				tileY = 1 + (posY + hitOffsetY + hitHeight >> 20);
				tileX = (facing == 2 ? posX + hitOffsetX
						: posX + hitOffsetX + hitWidth) >> 20;
				posX = (facing == 2
						? tileX << TileMap.getTileShift()
						: (tileX << TileMap.getTileShift()) + 15) << 16;
				setPosY((tileY << TileMap.getCollisionShift()) - 1 << 16);
				stance = 0;
				onStep(2097152);
			}
		}
	}

	/** Special move state: reports hit points and applies the move's forward push. */
	private void handleSurfaceChange() {
		Sequencer seq = sequencer;
		if (seq.ready) {
			// readPosition fills the point relative to the entity; adding posX and posY in pixels
			// makes it absolute before it is reported.
			int[] result = Actor.scratchPoint;
			if (seq.readPosition(result) && lastTrackSeen != sequencer.frame) {
				lastTrackSeen = sequencer.frame;
				result[0] += posX >> 16;
				result[1] += posY >> 16;
				screen.reportPosition(result, spawnType, computeScore(), this);
			}

			switch (phase) {
			case 0:
			case 1:
				// Phases 0 and 1 lunge 2 pixels on frame 1, and phase 3 lunges 16 pixels.
				// lastStepSeen makes each lunge happen once per attack.
				if (sequencer.frame == 1 && lastStepSeen != sequencer.frame) {
					lastStepSeen = sequencer.frame;
					moveX(facing == 2 ? 131072 : -131072);
					return;
				}
				break;
			case 3:
				if (sequencer.frame == 1 && lastStepSeen != sequencer.frame) {
					lastStepSeen = sequencer.frame;
					moveX(facing == 2 ? 1048576 : -1048576);
					return;
				}
				break;
			case 7:
				return;
			default:
				return;
			}
		} else {
			// Animation over: chain a queued combo or end the move.
			handleQueued();
		}
	}

	/** Waits until the hit recovery time is over. */
	private final void handleRecovery() {
		if (actionTimer >= recoilTime) {
			// Hits taken while ducking (13 and 14) recover back into ducking.
			onStep(pendingAnim != 13 && pendingAnim != 14
					? 1 : 256);
			pendingAnim = (byte)-1;
		}
	}

	/** Dying state: falls until the animation ends. */
	private final void handleIdle(boolean underControl) {
		// The dying animation sinks 2 pixels per tick with collision. When it ends, state 32768 is
		// stored; onStep has no animation for it.
		if (!underControl) {
			onStep(32768);
			return;
		}
		moveSafely(131072);
	}

	/** Hides the entity once the final animation has finished. */
	private final void handleFlag(boolean underControl) {
		if (!underControl) {
			visible = false;
		}
	}

	/** Special move charge state: turns, walks or ducks. */
	private final void handleSteerRelease() {
		if ((stance & 1) != 0) {
			if (facing == 1) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 0;
				} else {
					onStep(4);
				}
			} else {
				facing = 1;
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 0;
				} else {
					onStep(1);
				}
			}
			stance &= ~1;
		} else if ((stance & 2) != 0) {
			if (facing == 2) {
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 1;
				} else {
					onStep(4);
				}
			} else {
				facing = 2;
				if ((stance & 8) != 0) {
					onStep(65536);
					stance &= ~8;
					turnDir = 1;
				} else {
					onStep(1);
				}
			}
			stance &= ~2;
		} else {
			if ((stance & 8) != 0) {
				onStep(65536);
				stance &= ~8;
				turnDir = 2;
				return;
			}
			if ((stance & 4) == 0) {
				return;
			}
			onStep(256);
			stance = 0;
		}
	}

	/** Returns to standing once the finishing move has ended. */
	private final void handleFinisher(boolean underControl) {
		if (!underControl) {
			onStep(1);
		}
	}

	/** Jumping and falling: moves along the arc, lands, grabs ledges and stomps. */
	private final void updateJump(int delta) {
		// Ledges and ladders are tested before the arc moves, so a grab wins over falling this
		// frame.
		if ((stateMask & 0x60) != 0) {
			if (tryClimb()) {
				return;
			}
			if (tryLeap()) {
				return;
			}
		}
		int step = delta;
		// While falling, a long frame advances the arc by at most 60 time units.
		if (delta > 60 && (stateMask & 0x40) != 0) {
			step = 60;
		}
		distance += step;
		// A straight-up jump can still pick a side once in the air; after slide is set the
		// direction is fixed.
		if (slide == 0) {
			if ((stance & 1) != 0) {
				startLeftTurn();
				stance &= ~1;
				stance &= ~8;
			} else if ((stance & 2) != 0) {
				startRightTurn();
				stance &= ~2;
				stance &= ~8;
			}
		}
		if (slide != 0) {
			moveX(slide * step);
		}
		boolean peaked = false;
		int rise = 0;
		// Height follows y = homeY + v0 * t + a * t * t / 2. For example, at t = 100: rise =
		// -2048000 and fall = 64 * 10000 / 2 = 320000, which is about 26 pixels above the start.
		int fall = fallAccel * distance * distance >> 1;
		if (stateMask == 32) {
			int speed = gravity;
			// Once v0 + a * t is positive the jump would be descending. The entity moves to the
			// apex, at t = 320 and 50 pixels up with the defaults, and switches to falling.
			// Falling restarts the arc from there with t = 0.
			if (speed + fallAccel * distance > 0) {
				// Past the top of the arc: move to the apex and start falling
				int apex = -speed / fallAccel;
				moveSafely(homeY + speed * apex + (fallAccel * apex * apex >> 1) - posY);
				peaked = true;
				onStep(64);
			} else {
				rise = speed * distance;
			}
		}
		if (!peaked) {
			int startY = posY;
			int dy = homeY + rise + fall - posY;
			int startDistance = distance;
			moveSafely(dy);
			// stepBy has just landed the entity. Only the middle half of the box is tested, with a
			// quarter width trimmed from each side.
			if (stateMask == 262144) {
				TileMap tm = screen.camera;
				int inset = hitWidth >> 2;
				if (!tm.intersectsFlagsBottom(posX + hitOffsetX + inset >> 16,
						(posY + hitOffsetY >> 16) + 1,
						hitWidth - (inset << 1) >> 16, hitHeight >> 16, 5)) {
					// Landed on an edge: shift onto the solid side
					boolean leftSolid = (tm.getTileFlags(posX + hitOffsetX >> 20,
							(posY + hitOffsetY + hitHeight >> 16) + 1 >> 4) & 5) != 0;
					boolean rightSolid = (tm.getTileFlags(posX + hitOffsetX + hitWidth >> 20,
							(posY + hitOffsetY + hitHeight >> 16) + 1 >> 4) & 5) != 0;
					// Exactly one corner is on ground. The entity is nudged a quarter width toward
					// that side, the landing is undone and the fall is replayed from the pre-move
					// height.
					if (leftSolid ^ rightSolid) {
						if (leftSolid) {
							if (!tm.intersectsFlagsBottom(posX + hitOffsetX + inset >> 16,
									(posY + hitOffsetY >> 16) + 1,
									hitWidth >> 16, hitHeight >> 16, 5)) {
								posX += inset;
							}
						} else if (!tm.intersectsFlagsBottom(posX + hitOffsetX - inset >> 16,
								(posY + hitOffsetY >> 16) + 1,
								hitWidth >> 16, hitHeight >> 16, 5)) {
							posX -= inset;
						}
						posY = startY;
						stateTicks = startDistance;
						distance = startDistance;
						onStep(64);
						moveSafely(dy);
					}
				} else if ((tm.getTileFlags((posX >> 16) + (facing == 2 ? -8 : 8) >> TileMap.getTileShift(),
						(posY >> 16 + TileMap.getCollisionShift()) + 1) & 5) == 0) {
					onStep(4);
					baseSpeed = 17408;
				}
			}
		}
		if (stateMask == 64) {
			// Falling onto another entity
			GameObject[] actors = screen.actors;
			// The first overlapping entity decides. Only types -2, -3 and -4 react: -2 is knocked
			// out and counted, -3 and -4 take 200 damage.
			for (int n = 0; n < actors.length; n++) {
				GameObject other = actors[n];
				if (other != this && collidesWith(other, 0)) {
					if (other.type != -3 && other.type != -2 && other.type != -4) {
						return;
					}
					if (other.type == -2) {
						other.fuel = 0;
						((RivalCar) other).setState(16384, 15);
						screen.onRivalKnockedOut(GameScreen.isChallengeActive()
								&& ((RivalCar) other).carriesBonus);
						return;
					}
					((RivalCar) other).applyHit(200, this, 1);
					return;
				}
			}
			return;
		}
	}

	/** Chains the next combo move if one was queued, otherwise ends the move. */
	private void handleQueued() {
		// Phases 5, 3 and 7 never chain. 0 leads to 1 and 1 leads to 3; any other previous phase
		// returns without ending the move.
		if (phase != 5 && phase != 3 && phase != 7) {
			if (comboQueued) {
				comboQueued = false;
				if (previousPhase == 0) {
					phase = 1;
					startPhaseAnim();
					return;
				}
				if (previousPhase == 1) {
					phase = 3;
					startPhaseAnim();
					return;
				}
				return;
			}
		}
		clearPhase();
	}

	/** Ends the current special move. */
	private void clearPhase() {
		// Phase 5 is the ducking attack, so it ends in ducking.
		onStep(phase == 5 ? 256 : 1);
		phase = -1;
		comboQueued = false;
	}

	/** Returns the horizontal collision box width. */
	public final int getWidth() {
		return boundWidth;
	}

	/** Moves vertically in at most two limited steps. */
	private void moveSafely(int dy) {
		// Moves of up to MAX_STEP go through in one step. Larger ones become at most two MAX_STEP
		// steps and the rest is dropped; for example, 3.5 * MAX_STEP moves 2 * MAX_STEP.
		if (Math.abs(dy) <= GameObject.MAX_STEP) {
			stepBy(dy);
			return;
		}

		int steps = Math.abs(dy) / GameObject.MAX_STEP;
		if (steps > 2) {
			steps = 2;
		}
		int step = dy < 0 ? -GameObject.MAX_STEP : GameObject.MAX_STEP;
		int exitMask = stateMask;
		for (int i = 0; i < steps; i++) {
			// Stops as soon as a step changes state, for example on landing or on hitting a
			// ceiling.
			if (exitMask != stateMask) {
				return;
			}
			stepBy(step);
		}
	}

	/** Resolves vertical collision while moving a small Y step. */
	private void stepBy(int dy) {
		int top = posY + dy;
		boolean downward = dy > 0;
		int bounds = GameScreen.getStageIndex();
		short[] rect = screen.camera.areas;
		// A nonzero area entry 1 refuses upward steps near the area top; a zero entry skips this
		// check.
		int limit = rect[bounds * 10 + 1];
		if (limit != 0) {
			int vertTop = top - (hitHeight >> 17);
			if (vertTop - limit < 0 && dy < 0) {
				return;
			}
		}
		int clamped = top;
		TileMap tile = screen.camera;
		if (downward) {
			// Moving down into flags 1|4 snaps the feet to one pixel above the tile edge below the
			// new feet line. It lands (262144) and clears input unless isFalling() reports true.
			if (tile.intersectsFlagsBottom(posX + hitOffsetX >> 16,
					top + hitOffsetY >> 16,
					hitWidth >> 16, hitHeight >> 16, 5)) {
				int bottom = top + hitOffsetY + hitHeight >> 16;
				clamped = TileMap.snapDown(bottom)
						- 1 << 16;
				if (!isFalling()) {
					onStep(262144);
					stance = 0;
				}
			}
		} else {
			// Moving up against a ceiling puts the box top just under the tile and switches to
			// falling, unless already falling.
			if (tile.intersectsFlagsTop(posX + hitOffsetX >> 16,
					top + hitOffsetY >> 16,
					hitWidth >> 16, 1, 0)) {
				clamped = (TileMap.snapUp(
						top + hitOffsetY >> 16) << 16) + hitHeight;
				if (stateMask != 64) {
					onStep(64);
				}
			}
		}
		posY = top;
		if (clamped != top) {
			posY = clamped;
		}
	}

	/** Turns left in the air, keeping the animation frame. */
	private void startLeftTurn() {
		Sequencer seq = sequencer;
		if (facing != 1) {
			facing = 1;
			// The jump or fall animation is replayed in the new direction set, then returned to
			// the same frame, clamped to the last one. Turning in the air therefore does not
			// restart the animation.
			short frame = seq.frame;
			playAnim(stateMask == 32 ? 5 : 6,
					false, false, TileSource.leftSet);
			int last = seq.remaining() - 1;
			seq.setCommand(last < frame ? last : frame);
		}
		if (slide == 0) {
			slide = -lateralSpeed;
		}
	}

	/** Turns right in the air, keeping the animation frame. */
	private void startRightTurn() {
		Sequencer seq = sequencer;
		if (facing != 2) {
			facing = 2;
			short frame = seq.frame;
			playAnim(stateMask == 32 ? 5 : 6,
					false, false, TileSource.rightSet);
			int last = seq.remaining() - 1;
			seq.setCommand(last < frame ? last : frame);
		}
		if (slide == 0) {
			slide = lateralSpeed;
		}
	}

	/** Grabs a ledge, ladder or rope in reach while jumping or falling. */
	public final boolean tryClimb() {
		// rows is the drop height in collision rows. The scan looks at row ty - 3 in the current
		// column and the next two in the facing direction.
		int bot = getBottomY() - posY >> 16;
		int rows = bot >> TileMap.getCollisionShift();
		TileMap tm = screen.camera;

		int tx = posX >> 16 + TileMap.getTileShift();
		int ty = posY >> 16 + TileMap.getCollisionShift();

		for (int y = 0; y <= 2; y++) {
			if (facing == 2) {
				int x = tx + y;
				int row = ty - 3;
				// A wall tile (flag 4) that is not a hang surface, at least one column ahead and
				// with 2 or more rows of drop below.
				if (y >= 1 && rows >= 2
						&& (tm.getTileFlags(x, row) & 0x4) != 0
						&& (tm.getTileFlags(x, row) & 0x10) == 0) {
					// No wall on the row above means an open ledge corner. The box's top front
					// corner (posX + 16 px, posY - 51 px) moves halfway to it, and the
					// pendingStart snap in handleHit finishes the move.
					if ((tm.getTileFlags(x, row - 1)
							& 0x4) == 0) {
						tileX = x;
						tileY = row;
						int pixelX = x << 16 + TileMap.getTileShift();
						int pixelY = (row << TileMap.getCollisionShift())
								- 1 << 16;
						int dx = pixelX - (posX + 1048576);
						int dy = pixelY - (posY - 3342336);
						posX = posX + 1048576 + dx / 2;
						setPosY(posY - 3342336 + dy / 2);
						onStep(524288);
						stance = 0;
						return true;
					}
					// A ladder tile with open space beside it leads to the ladder-top hold. It
					// also moves halfway, using the feet instead of the box corner.
					if ((tm.getTileFlags(x, row) & 0x2) != 0
							&& (tm.getTileFlags(x - 1, row) & 0x1) == 0) {
						tileX = x;
						tileY = row;
						int pixelX = x << 16 + TileMap.getTileShift();
						int pixelY = (row << TileMap.getCollisionShift())
								- 1 << 16;
						int dx = pixelX - posX;
						int dy = pixelY - posY
								+ hitHeight;
						posX += dx / 2;
						setPosY(posY + dy / 2);
						onStep(16777216);
						stance = 0;
						return true;
					}
				} else if ((tm.getTileFlags(x, row)
						& 0x10) != 0) {
					tileX = x;
					tileY = row + 1;
					int pixelX = (tileX << TileMap.getTileShift())
							+ (TileMap.getTileSize() >> 1)
							<< 16;
					int pixelY = (tileY << TileMap.getCollisionShift())
							- 1 << 16;
					int dx = pixelX - (posX + 1048576);
					int dy = pixelY - (posY - 3342336);
					if (y == 0) {
						posX = posX + 1048576 + dx;
						posY = posY - 3342336 + dy;
						onStep((tm.getTileFlags(x, row)
								& 0x4) != 0 ? 8388608
								: 4194304);
						// The snap is already exact here, so the pendingStart that onStep just set
						// is cleared and frame 1 is forced.
						sequencer.setCommand(1);
						pendingStart = false;
					} else {
						posX = posX + 1048576 + dx / 2;
						posY = posY - 3342336
								+ dy / 2;
						onStep((tm.getTileFlags(x, row)
								& 0x4) != 0 ? 8388608
								: 4194304);
					}
					stance = 0;
					return true;
				}
			} else {
				int x = tx - y;
				int row = ty - 3;
				if (y >= 1 && rows >= 2
						&& (tm.getTileFlags(x, row) & 0x4) != 0
						&& (tm.getTileFlags(x, row) & 0x10) == 0) {
					if ((tm.getTileFlags(x, row - 1)
							& 0x4) == 0) {
						tileX = x;
						tileY = row;
						// Facing left, the ledge point is the tile's last pixel column (+15) and
						// the reference is the box's left edge, posX - 16 px.
						int pixelX = (x << TileMap.getTileShift())
								+ 15
								<< 16;
						int pixelY = (row << TileMap.getCollisionShift())
								- 1 << 16;
						int dx = pixelX - (posX - 1048576);
						int dy = pixelY - (posY - 3342336);
						posX = posX - 1048576 + dx / 2;
						setPosY(posY - 3342336 + dy / 2);
						onStep(524288);
						stance = 0;
						return true;
					}
					if ((tm.getTileFlags(x, row) & 0x2) != 0
							&& (tm.getTileFlags(x + 1, row) & 0x1) == 0) {
						tileX = x;
						tileY = row;
						int pixelX = (x << TileMap.getTileShift())
								+ 15
								<< 16;
						int pixelY = (row << TileMap.getCollisionShift())
								- 1 << 16;
						int dx = pixelX - posX;
						int dy = pixelY - posY
								+ hitHeight;
						posX += dx / 2;
						setPosY(posY + dy / 2);
						onStep(16777216);
						stance = 0;
						return true;
					}
				} else if ((tm.getTileFlags(x, row)
						& 0x10) != 0) {
					tileX = x;
					tileY = row + 1;
					int pixelX = (tileX << TileMap.getTileShift())
							+ (TileMap.getTileSize() >> 1)
							<< 16;
					int pixelY = (tileY << TileMap.getCollisionShift())
							- 1 << 16;
					int dx = pixelX - (posX - 1048576);
					int dy = pixelY - (posY - 3342336);
					if (y == 0) {
						posX = posX - 1048576 + dx;
						posY = posY - 3342336 + dy;
						onStep((tm.getTileFlags(x, row)
								& 0x4) != 0 ? 8388608
								: 4194304);
						sequencer.setCommand(1);
						pendingStart = false;
					} else {
						posX = posX - 1048576 + dx / 2;
						posY = posY - 3342336
								+ dy / 2;
						onStep((tm.getTileFlags(x, row)
								& 0x4) != 0 ? 8388608
								: 4194304);
					}
					stance = 0;
					return true;
				}
			}
		}
		return false;
	}

	/** Catches a three tile wide hanging surface while falling, or lets go of it. */
	public final boolean tryLeap() {
		int x = posX >> 16 + TileMap.getTileShift();
		// Column under the centre and the row under the feet. Area entries 0 and 2 give the column
		// limits of the scan.
		int y = posY + hitOffsetY + hitHeight
				>> 16 + TileMap.getCollisionShift();
		TileMap tm = screen.camera;
		int stg = GameScreen.getStageIndex();
		short[] bnd = tm.areas;
		int maxCol = bnd[stg * 10 + 2] >> TileMap.getTileShift();
		int minCol = bnd[stg * 10 + 0] >> TileMap.getTileShift();

		if (stateMask == 64 && (tm.getTileFlags(x, y)
				& 0x8) != 0) {
			// Counts touching flag-8 tiles, left first and then right, stopping at 3. For example,
			// at x = 10 with 9 and 8 also flagged: gapStart = 8, width 3, and the right scan is
			// skipped.
			int gapWidth = 1;
			int gapStart = x;
			int left = x - 1;
			while (left >= minCol && gapWidth < 3
					&& (tm.getTileFlags(left, y)
							& 0x8) != 0) {
				gapStart = left;
				gapWidth++;
				left--;
			}
			int right = x + 1;
			while (right <= maxCol && gapWidth < 3
					&& (tm.getTileFlags(right, y)
							& 0x8) != 0) {
				gapWidth++;
				right++;
			}
			if (gapWidth == 3) {
				// Centres on the three tiles: gapStart plus one and a half tiles, since 3 <<
				// (shift - 1) is 1.5 tiles.
				posX = (gapStart << TileMap.getTileShift())
						+ (3 << TileMap.getTileShift() - 1) << 16;
				onStep(131072);
				return true;
			}
			return false;
		}
		// While hanging (131072), losing flag 8 under the feet drops the entity.
		if (stateMask == 131072
				&& (tm.getTileFlags(x, y)
						& 0x8) == 0) {
			slide = 0;
			onStep(64);
			return true;
		}
		return false;
	}

	/**
	 * Translates pressed keys into the stance flags and starts attacks.
	 *
	 * @param scanCode pressed key bits
	 */
	public final void handleInput(int scanCode) {
		// On boss stages no input is taken during recovery, or while the opponent is dying (16384)
		// or finished (32768).
		if (GameScreen.isBossStage()
				&& stateMask == 8192) {
			return;
		}
		if (GameScreen.isBossStage()
				&& (screen.opponent.stateMask == 32768
						|| screen.opponent.stateMask == 16384)) {
			return;
		}
		if ((scanCode & 0x1020) != 0) {
			// Attack
			boolean grounded = (stateMask & 0x81F) != 0;
			// During the finishing move an attack plays phase 7 and hits the stored rival.
			// stateTimer is set to 4000, so the finisher may trigger again at once.
			if (stateMask == 268435456) {
				phase = 7;
				startPhaseAnim();
				screen.getEntity(rivalIndex)
						.onHit(computeScore(), this);
				stateTimer = 4000;
			}
			if (stateMask != 4096) {
				// A ducking or grounded entity attacks after 600 units of rest. Between 200 and
				// 599 it chains a combo, and under 200 the press is ignored.
				if (isBusy2() || grounded) {
					if (idleTimer >= 600) {
						comboQueued = false;
						handleSpinOrCrash(isBusy2());
					} else if (idleTimer >= 200) {
						comboQueued = true;
						handleSpinOrCrash(isBusy2());
					}
				}
			} else if (stateMask == 4096
					&& idleTimer >= 200) {
				comboQueued = true;
			}
			GameCanvas.flash(4128);
			return;
		}
		if ((scanCode & 0x400) != 0) {
			// Special move
			boolean phaseCycle = (stateMask & 0x1F) != 0;
			if (phaseCycle && stateMask != 2048
					&& specialTimer >= 800) {
				onStep(2048);
			}
			GameCanvas.flash(1024);
			return;
		}
		if ((scanCode & 0x8010) != 0) {
			// 0xFCE0B3F lists the states that accept a direction; left and right exclude each
			// other and cancel down.
			if ((stateMask & 0xFCE0B3F) != 0) {
				stance |= 1;
				stance &= ~2;
				stance &= ~4;
			}
			// During the finishing move, pressing the facing direction is discarded.
			if (stateMask == 268435456
					&& facing == 1) {
				stance &= ~1;
			}
		} else if ((scanCode & 0x10040) != 0) {
			if ((stateMask & 0xFCE0B3F) != 0) {
				stance |= 2;
				stance &= ~1;
				stance &= ~4;
			}
			if (stateMask == 268435456
					&& facing == 2) {
				stance &= ~2;
			}
		}
		if ((scanCode & 0x2004) != 0) {
			// Jump is accepted in the states of 0xFC80B1F and down in those of 0x3CA091F; each
			// cancels the other.
			if ((stateMask & 0xFC80B1F) != 0) {
				stance |= 8;
				stance &= ~4;
			}
		} else if ((scanCode & 0x4100) != 0 && (stateMask & 0x3CA091F) != 0) {
			stance |= 4;
			stance &= ~8;
		}
		// Bits 2 and 8 are diagonal jumps: jump plus left or right. Without one of them, or
		// outside 0xC000B3F, the method returns here and the final down clear is skipped.
		if ((scanCode & 2) != 0) {
			if ((stateMask & 0xC000B3F) == 0) {
				return;
			}
			stance |= 8;
			stance |= 1;
			stance &= ~2;
		} else {
			if ((scanCode & 8) == 0 || (stateMask & 0xC000B3F) == 0) {
				return;
			}
			stance |= 8;
			stance |= 2;
			stance &= ~1;
		}
		stance &= ~4;
	}

	/** Switches to the given state, plays its animation and resizes the collision box. */
	public final void onStep(int playerMode) {
		// The direction set is taken before the switch, so it follows the facing the caller set
		// just before.
		int entryDir = facing == 1
				? TileSource.leftSet : TileSource.rightSet;

		switch (playerMode) {
		case 1:
			playAnim(0, false, true, entryDir);
			slide = 0;
			break;
		case 4:
			playAnim(1, true, false, entryDir);
			slide = 0;
			baseSpeed = 8704;
			break;
		case 8:
			playAnim(2, true, true, entryDir);
			slide = 0;
			baseSpeed = 8704;
			break;
		case 16:
			playAnim(3, true, false, entryDir);
			slide = 0;
			break;
		case 32:
			playAnim(5, true, false, entryDir);
			// Jumping records the take-off height in checkpoint and the arc origin in homeY;
			// isFinishing compares against checkpoint.
			checkpoint = posY;
			homeY = posY;
			break;
		case 64:
			// Falling always restarts the arc from the current height with distance 0.
			homeY = posY;
			playAnim(6, true, false, entryDir);
			break;
		case 256:
			playAnim(15, false, true, entryDir);
			slide = 0;
			break;
		case 512:
			playAnim(16, true, false, entryDir);
			slide = 0;
			break;
		case 2048:
			specialTimer = 0;
			playAnim(27, true, false, entryDir);
			slide = 0;
			break;
		case 16384:
			playAnim(28, true, false, entryDir);
			slide = 0;
			break;
		case 65536: {
			// Jumping needs free space above the head
			int left = posX - 1048576 >> 16;
			int top = posY - 3342336 >> 16;
			TileMap tm = screen.camera;
			if (!tm.intersectsFlagsTop(left, top, 32, 1, 0)) {
				slide = 0;
				playAnim(4, true, false, entryDir);
				break;
			}
			return;
		}
		case 131072:
			playAnim(7, true, true, entryDir);
			slide = 0;
			break;
		case 262144:
			playAnim(8, true, false, entryDir);
			slide = 0;
			break;
		case 524288:
			// Grab states set pendingStart so their handler snaps onto tileX and tileY on its
			// first tick.
			pendingStart = true;
			playAnim(9, true, false, entryDir);
			slide = 0;
			break;
		case 1048576:
			playAnim(10, true, false, entryDir);
			slide = 0;
			break;
		case 2097152:
			playAnim(11, true, false, entryDir);
			slide = 0;
			break;
		case 4194304:
			pendingStart = true;
			playAnim(12, true, false, entryDir);
			slide = 0;
			break;
		case 8388608:
			pendingStart = true;
			playAnim(13, true, false, entryDir);
			slide = 0;
			break;
		case 16777216:
			pendingStart = true;
			playAnim(14, false, false, entryDir);
			// The ladder hold starts on the half chosen by flipped, frame 4 or 0. ready is
			// cleared, so handleLadder sees the animation as ended until the sequencer sets it
			// again.
			sequencer
					.setCommand(flipped ? 4 : 0);
			sequencer.ready = false;
			slide = 0;
			break;
		case 33554432:
			playAnim(14, false, false, entryDir);
			sequencer
					.setCommand(flipped ? 5 : 1);
			slide = 0;
			break;
		case 67108864:
			playAnim(17, true, false, entryDir);
			slide = 0;
			baseSpeed = 8704;
			break;
		case 134217728:
			playAnim(18, true, false, entryDir);
			slide = 0;
			baseSpeed = 8704;
			break;
		case 268435456:
			specialTimer = 0;
			playAnim(29, true, false, entryDir);
			slide = 0;
			break;
		default:
			break;
		}
		// Set after playAnim, so every animation chosen above runs under the previous state value.
		stateMask = playerMode;
		stateTicks = 0;
		distance = 0;
		// Ducking and crawling use a 32 pixel box from -32 px. Hang states lower the top by 51 px
		// relative to the current offset, with a 65 pixel height. Other states reset to the
		// standard box, and state 1048576 lifts it a further 51 px.
		if (isBusy2()) {
			hitOffsetY = -2097152;
			hitHeight = 2097152;
		} else if (isSpinning()) {
			hitOffsetY += 3342336;
			hitHeight = 4259840;
		} else {
			hitOffsetY = stateMask == 1048576
					? hitOffsetY - 3342336 : -3342336;
			hitHeight = 3342336;
		}
		boundY = hitOffsetY >> 16;
		boundHeight = hitHeight >> 16;
	}

	/** Returns to the standing state. */
	public final void stop() {
		onStep(1);
	}

	/**
	 * Plays an animation from the animation table.
	 *
	 * @param index    local animation number
	 * @param loop     first animation flag
	 * @param reverse  second animation flag
	 * @param sprite   direction set
	 */
	private final void playAnim(int index, boolean loop,
			boolean reverse, int sprite) {
		// The local number indexes animFrames; an entry of -1 is still played and also printed.
		sequencer.play(animFrames[index], loop, reverse, sprite);
		if (animFrames[index] == -1) {
			System.out.println("Anim issue wol " + index);
		}
	}

	/**
	 * Starts the hit recovery. Picks the recovery time by damage
	 * and plays the animation chosen in pendingAnim.
	 *
	 * @param speed damage taken
	 */
	private void beginCrash(int speed) {
		int entryDir = facing == 1
				? TileSource.leftSet : TileSource.rightSet;
		// For example, damage 300 doubled by onHit is 600, giving 500. Exactly 400 to 800 gives
		// 500, and above 800 gives 800.
		recoilTime = speed < 400 ? 300
				: speed <= 800 ? 500 : 800;
		// Stored directly instead of through onStep, so the box, stateTicks and distance stay as
		// they were. Mode 2 lasts 1000 units.
		stateMask = 8192;
		setMode((byte) 2);
		// Only the values 11 to 14 restart actionTimer and play an animation; any other value
		// leaves both unchanged.
		if (pendingAnim == 11) {
			actionTimer  = 0;
			playAnim(23, true, false, entryDir);
			slide = 0;
		} else if (pendingAnim == 12) {
			actionTimer  = 0;
			playAnim(24, true, false, entryDir);
			slide = 0;
		} else if (pendingAnim == 13) {
			actionTimer  = 0;
			playAnim(25, true, false, entryDir);
			slide = 0;
		} else if (pendingAnim == 14) {
			actionTimer  = 0;
			playAnim(26, true, false, entryDir);
			slide = 0;
		}
	}

	/** Starts an attack, or queues the next combo move. */
	private void handleSpinOrCrash(boolean exhausted) {
		// exhausted is isBusy2(): a ducking entity gets phase 5 and keeps the 32 pixel box.
		// Otherwise a combo chains at once, or phase 0 starts on the next onIdle.
		if (exhausted) {
			needsReset = true;
			phase = 5;
			hitOffsetY = -2097152;
			hitHeight = 2097152;
		} else {
			if (comboQueued) {
				handleQueued();
			} else {
				needsReset = true;
				phase = 0;
			}
			hitOffsetY = -3342336;
			hitHeight = 3342336;
		}
		// Pixel copies follow the fixed-point box just set.
		boundY = hitOffsetY >> 16;
		boundHeight = hitHeight >> 16;
	}

	/** Enters the special move state and plays the animation for the current phase. */
	private final void startPhaseAnim() {
		idleTimer = 0;
		// State 4096 is entered even when phase is -1; no animation starts then.
		stateMask = 4096;
		// Clearing both frame markers lets the new animation report hits and lunge again.
		lastTrackSeen = -1;
		lastStepSeen = -1;
		int entryDir = facing == 1
				? TileSource.leftSet : TileSource.rightSet;
		if (phase == -1) {
			return;
		}
		if (phase == 5) {
			GameCanvas.getHud().flash(1, 1);
			idleTimer = 0;
			playAnim(21, true, false, entryDir);
			slide = 0;
		} else if (phase == 0) {
			GameCanvas.getHud().flash(1, 1);
			idleTimer = 0;
			playAnim(19, true, false, entryDir);
		} else if (phase == 1) {
			GameCanvas.getHud().flash(1, 1);
			idleTimer = 0;
			playAnim(20, true, false, entryDir);
			slide = 0;
		} else if (phase == 3) {
			idleTimer = 0;
			playAnim(22, true, false, entryDir);
			slide = 0;
		} else if (phase == 6) {
			idleTimer = 0;
			playAnim(29, true, false, entryDir);
			slide = 0;
		} else if (phase == 7) {
			idleTimer = 0;
			playAnim(30, true, false, entryDir);
			slide = 0;
		}
		previousPhase = phase;
	}

	/** Reacts to being hit by another entity. */
	public final void onHit(int damage, Actor hitter) {
		short hitterType = hitter.type;
		// Types 25, 28, 20, 21 and 22 are heavy hits. rivalHit adds types 31, 30, 29, -15, -16 and
		// -14.
		boolean heavyHit = hitterType == 25
				|| hitterType == 28
				|| hitterType == 20
				|| hitterType == 21
				|| hitterType == 22;
		boolean rivalHit = heavyHit
				| (hitterType == 31
				|| hitterType == 30
				|| hitterType == 29
				|| hitterType == -15
				|| hitterType == -16
				|| hitterType == -14);

		// While charging the special move, most hits can be resisted: each hitter type has its own
		// test for whether it gets through. A hit that does get through costs fuel, pushes the
		// entity away and starts a crash.
		if (stateMask == 2048 && !rivalHit) {
			// Hit during the special move
			if (hitter.type != -3 && hitter.type != -2 && hitter.type != -4) {
				if (hitter.type == 0) {
					// Type 0 gets through unless it is variant 1 and isFacingAway() is true. Its
					// crash uses double damage for the recovery length.
					if (((VehicleNpc) hitter).variant != 1 || !isFacingAway()) {
						if (fuel <= damage) {
							fuel = 0;
							onStep(16384);
						} else {
							fuel -= damage;
						}
						pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
						impulse = 1310720;
						pushSide(hitter.facing == 2 ? impulse : -impulse);
						beginCrash(damage << 1);
						GameCanvas.getHud().flash(0, 1);
						return;
					}
				} else if (hitter.type == 1) {
					if (((VehicleNpc) hitter).variant == 0 || !isFacingAway()) {
						if (fuel <= damage) {
							fuel = 0;
							onStep(16384);
						} else {
							fuel -= damage;
						}
						pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
						// Variant 0 pushes harder when closer: 56 or 66 pixels minus the distance
						// in 16.16.
						if (((VehicleNpc) hitter).variant == 0) {
							impulse = (isFacingAway() ? 3670016 : 4325376)
									- Math.abs(hitter.posX - posX);
						} else {
							impulse = 983040;
						}
						pushSide(hitter.facing == 2 ? impulse : -impulse);
						beginCrash(damage);
						GameCanvas.getHud().flash(0, 1);
						return;
					}
				} else if (hitter.type == 2) {
					if (((VehicleNpc) hitter).variant == 2 || !isFacingAway()) {
						if (fuel <= damage) {
							fuel = 0;
							onStep(16384);
						} else {
							fuel -= damage;
						}
						pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
						impulse = 1310720;
						pushSide(hitter.facing == 2 ? impulse : -impulse);
						beginCrash(damage);
						GameCanvas.getHud().flash(0, 1);
						return;
					}
				} else {
					int push;
					if (hitter.type != -20 && hitter.type != -21) {
						if (hitter.type != -22 && hitter.type != -23) {
							return;
						}
						if (fuel <= damage) {
							fuel = 0;
							onStep(16384);
						} else {
							fuel -= damage;
						}
						pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
						impulse = 1310720;
						push = hitter.type == -22 ? -impulse : impulse;
					} else {
						// Hit from the side the entity faces: the hit is absorbed and adds 5 to
						// charge.
						if (hitter.type == -20 && facing == 2
								|| hitter.type == -21 && facing == 1) {
							charge += 5;
							return;
						}
						if (fuel <= damage) {
							fuel = 0;
							onStep(16384);
						} else {
							fuel -= damage;
						}
						pendingAnim = 11;
						impulse = 655360;
						push = hitter.type == -20 ? -impulse : impulse;
					}
					pushSide(push);
					beginCrash(damage);
				}
				return;
			}
			// Rivals of type -2, -3 and -4 end here. One more than 15 pixels below deals
			// double-damage recovery with the existing impulse; a closer one makes the entity turn
			// away from it.
			boolean close = (hitter.posY - posY >> 16) < 16;
			if (!close) {
				if (fuel <= damage) {
					fuel = 0;
					onStep(16384);
				} else {
					fuel -= damage;
				}
				pendingAnim = 11;
				pushSide(hitter.facing == 2 ? impulse : -impulse);
				beginCrash(damage << 1);
				GameCanvas.getHud().flash(0, 1);
				return;
			}
			// Turn to face the attacker
			if (hitter.facing == 1) {
				if (facing == 1) {
					facing = 2;
					// Already facing the hitter's way: turns and re-enters state 2048, which
					// resets specialTimer and restarts the animation.
					onStep(2048);
					return;
				}
				facing = 2;
				return;
			}
			if (facing == 2) {
				facing = 1;
				onStep(2048);
				return;
			}
			facing = 1;
			return;
		}

		GameCanvas.getHud().flash(0, 1);
		if (fuel <= damage) {
			fuel = 0;
			// 0xFA0000 covers the ledge and hang states 131072 to 8388608; losing all fuel there
			// makes the entity fall rather than die in place.
			if ((stateMask & 0xFA0000) != 0) {
				onStep(64);
			} else {
				onStep(16384);
			}
		} else {
			fuel -= damage;
		}
		int rivalX = posX - hitter.posX;
		// 0xC000300 is the ducking and crawling states; 0x1F covers states 1 to 16.
		boolean spinning = (stateMask & 0xC000300) != 0;
		boolean crashing = (stateMask & 0x1F) != 0;

		// Already recovering: the hit only costs fuel.
		if (stateMask != 8192) {
			try {
				if (hitterType == 25 || hitterType == 28 || hitterType == 20
						|| hitterType == 21 || hitterType == 22) {
					// Heavy hits ignore an airborne or climbing entity unless isRaising() or
					// isLowering(). In that case it falls with half the sideways speed, moving
					// opposite to its facing.
					if (!spinning && !crashing && !isOnRamp()
							&& !isInCrash2()
							&& stateMask != 2048) {
						if (!isRaising() && !isLowering()) {
							return;
						}
						slide = facing == 1
								? lateralSpeed >> 1
								: -(lateralSpeed >> 1);
						onStep(64);
						return;
					}
					// A grounded or ducking entity crashes only once 1000 units have passed since
					// the last recovery started; it is pushed away from the hitter.
					if (actionTimer >= 1000) {
						pendingAnim = spinning ? (byte) 13 : (byte) 11;
						impulse = 1310720;
						pushSide(rivalX >= 0 ? impulse
								: -impulse);
						beginCrash(damage);
						return;
					}
					return;
				}
				if (hitterType == 26 || hitterType == 23) {
					// Hit while on a ladder (0x3000000): knocked off rightward, for types 26 and
					// 23.
					if ((stateMask & 0x3000000) != 0) {
						slide = lateralSpeed >> 1;
						posX += hitWidth >> 1;
						facing = 2;
						onStep(64);
					}
				} else if (hitterType == 27 || hitterType == 24) {
					if ((stateMask & 0x3000000) != 0) {
						slide = -(lateralSpeed >> 1);
						posX -= hitWidth >> 1;
						facing = 1;
						onStep(64);
					}
				} else {
					if (hitter.type == 0) {
						if (stateMask != 16384) {
							// Jumping or falling entities just start falling again; the crash is
							// only used on the ground.
							if ((stateMask & 0x60) != 0) {
								onStep(64);
								return;
							}
							pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
							impulse = 0;
							pushSide(hitter.facing == 2 ? impulse : -impulse);
							beginCrash(damage);
						}
						return;
					}
					if (hitter.type == 1) {
						if (stateMask != 16384) {
							if ((stateMask & 0x60) != 0) {
								onStep(64);
								return;
							}
							byte hitterPhase = ((VehicleNpc) hitter).variant;
							pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
							if (hitterPhase == 0) {
								impulse = (isFacingAway() ? 3670016 : 4325376)
										- Math.abs(hitter.posX - posX);
							} else if (hitterPhase == 1) {
								impulse = 983040;
							} else if (hitterPhase == 2) {
								// Variant 2 pushes toward the hitter's back. Variants outside 0 to
								// 4 keep the previous impulse.
								impulse = -983040;
							} else if (hitterPhase == 3 || hitterPhase == 4) {
								impulse = 327680;
							}
							pushSide(hitter.facing == 2 ? impulse : -impulse);
							beginCrash(damage);
						}
						return;
					}
					if (hitter.type == 2) {
						if (stateMask != 16384) {
							if ((stateMask & 0x60) != 0) {
								onStep(64);
								return;
							}
							pendingAnim = isBusy2() ? (byte) 13 : (byte) 11;
							impulse = 0;
							pushSide(hitter.facing == 2 ? impulse : -impulse);
							beginCrash(damage);
						}
						return;
					}
				}
			} catch (Exception ignored) {
			}

			// Other hitters crash a ducking entity after 1000 units. Facing opposite to the hitter
			// plays 13, the same way plays 14; rivals also push.
			if (spinning && actionTimer >= 1000) {
				if (facing != hitter.facing) {
					pendingAnim = 13;
					if (hitter.type == -3
							|| hitter.type == -2
							|| hitter.type == -4) {
						pushSide(rivalX > 0 ? impulse : -impulse);
					}
				} else {
					pendingAnim = 14;
				}
				beginCrash(damage);
				return;
			}
			if (crashing && actionTimer >= 1000) {
				if (getPhase() != 3) {
					if (facing != hitter.facing) {
						// Standing-type states pick 11 or 12 by hit side. Types -20 and -22 swap
						// the two choices.
						pendingAnim = hitter.type != -20
								&& hitter.type != -22 ? (byte) 11
										: (byte) 12;
						if (hitter.type == -3
								|| hitter.type == -2
								|| hitter.type == -4) {
							pushSide(rivalX > 0 ? impulse : -impulse);
						}
					} else {
						pendingAnim = hitter.type != -20
								&& hitter.type != -22 ? (byte) 12
										: (byte) 11;
					}
					beginCrash(damage);
					return;
				}
				return;
			}
			// Hanging states let go away from the wall; the state handler reads the flag on the
			// next frame.
			if ((stateMask & 0xC80000) != 0) {
				// Let go towards the other side
				if (facing == 1) {
					stance |= 2;
					stance &= ~1;
					return;
				}
				stance |= 1;
				stance &= ~2;
				return;
			}
			impulse = 0;
		}
	}

	/** Pushes the entity sideways, adding half its width when the box would hang free. */
	private void pushSide(int dx) {
		// With the standard 32 pixel box, half is 16 px and the tested width is 0, so only the
		// column under the pushed centre is probed. No ground there adds another half width so the
		// box clears the edge.
		int nextX = posX + dx;
		TileMap tm = screen.camera;
		int half = hitWidth / 2;
		if (!tm.intersectsFlagsBottom(
				nextX + hitOffsetX + half >> 16,
				(posY + hitOffsetY >> 16) + 1,
				hitWidth - (half << 1) >> 16,
				hitHeight >> 16, 5)) {
			moveX(dx >= 0 ? dx + half : dx - half);
		} else {
			moveX(dx);
		}
	}

	/** Returns true when this entity and the opponent face each other. */
	private boolean isFacingAway() {
		Actor opp = screen.opponent;
		int dist = opp.posX - posX;
		// True only when the facings differ and the opponent is on the side this entity faces.
		boolean away = facing != opp.facing
				&& (facing == 2 && dist >= 0
						|| facing == 1 && dist < 0);
		return away;
	}

	/** Computes the score of the current special move. */
	private int computeScore() {
		int score;
		// Base score per phase plus 30 per combo. For example, phase 3 with a combo of 4 gives 300
		// + 120 = 420.
		int combo = GameCanvas.getComboCount();
		switch (phase) {
			case 0:
				score = 200;
				break;
			case 1:
				score = 100;
				break;
			case 3:
				score = 300;
				break;
			case 5:
				score = 200;
				break;
			case 7:
				score = 800;
				break;
			default:
				score = 100;
				break;
		}
		return score + combo * 30;
	}

	/** Returns the current special move phase, or -1 outside the special move state. */
	public final byte getPhase() {
		if (stateMask == 4096) {
			return phase;
		}
		return -1;
	}

	/** Looks for a target facing this entity within range and stores its index. */
	private boolean findRivalAhead() {
		GameObject[] actors = screen.actors;
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			// Types -2 and -3 only qualify once damaged (fuel below maxFuel); -4 qualifies at full
			// fuel too. Skidding, falling, disabled, hidden or inactive entities are skipped.
			if ((actor.type == -2 || actor.type == -3 || actor.type == -4)
					&& !((RivalCar) actor).isSkidding()
					&& actor != this && actor.active && !actor.isFalling()
					&& !actor.isDisabled() && actor.visible
					&& (actor.type != -2 && actor.type != -3
							|| actor.fuel != actor.maxFuel)) {
				int diff = actor.posX - posX;
				int ly = Math.abs(actor.posY - posY) >> 16;
				// Within one collision row of height, under 38 pixels apart, with the two facing
				// each other. The first match in array order wins.
				if (ly < TileMap.getCollisionSize()
						&& ((facing == 2 && actor.facing == 1 && diff > 0)
								|| (facing == 1 && actor.facing == 2 && diff < 0))
						&& Math.abs(diff) < 38 * 65536) {
					rivalIndex = actor.index;
					return true;
				}
			}
		}
		return false;
	}

	/** Returns true when nothing blocks the space at full standing height. */
	private boolean isBlockedBehind() {
		// The same head-line strip that onStep tests before a jump. The result is true when no
		// ceiling is found.
		int left = posX - 1048576 >> 16;
		int top = posY - 3342336 >> 16;
		TileMap tm = screen.camera;
		if (!tm.intersectsFlagsTop(left, top, 32, 1, 0)) {
			return true;
		}
		return false;
	}

	/** Returns true when the x position lies past the active limit in the facing direction. */
	public final boolean isOutOfBounds(int worldX) {
		if (boundsActive && (facing == 1 && worldX < lowerLimit
				|| facing == 2 && worldX > upperLimit)) {
			return true;
		}
		return false;
	}

	/** Sets and activates the horizontal limits. */
	public final void setBounds(int low, int high) {
		lowerLimit = low;
		upperLimit = high;
		boundsActive = true;
	}

	/** Deactivates the horizontal limits. */
	public final void clearBounds() {
		boundsActive = false;
	}

	private boolean isInCrash() {
		// States 4 (walk start) and 16 (stopping).
		return (stateMask & 0x14) != 0;
	}

	/** Returns true while the entity uses the short collision box. */
	public final boolean isBusy2() {
		// Ducking or crawling states, recovery from a ducking hit, or isDead() during phase 5. Any
		// of these means the 32 pixel box.
		return (stateMask & 0xC000300) != 0
				|| (stateMask == 8192
						&& (pendingAnim == 13 || pendingAnim == 14))
				|| (isDead() && getPhase() == 5);
	}

	private boolean isInCrash2() {
		// Jump take-off state.
		return stateMask == 65536;
	}

	/** Returns true while jumping or falling. */
	public final boolean isCrashed() {
		return (stateMask & 0x60) != 0;
	}

	/** Returns true while jumping, or falling above the jump start. */
	public final boolean isFinishing() {
		return stateMask == 32 || (stateMask == 64 && posY < checkpoint);
	}

	private boolean isOnRamp() {
		return stateMask == 262144;
	}

	public final boolean isJumping2() {
		// Ladder states: the top hold (16777216) and climbing (33554432).
		return (stateMask & 0x3000000) != 0;
	}

	public final boolean isSpinning() {
		// Ledge grab (524288) and the two hang states (4194304 and 8388608).
		return (stateMask & 0xC80000) != 0;
	}

	public final boolean isBouncing() {
		return (stateMask & 0xC00000) != 0;
	}

	public final boolean isRecovering() {
		return stateMask == 268435456;
	}

	/** Returns true when the final animation has finished and the entity is hidden. */
	public final boolean isStuck() {
		return stateMask == 32768 && !visible;
	}

	/** Resets the mode and fuel regeneration timers. */
	private void resetState() {
		modeTimer = 0;
		regenTimer = 0;
		setMode((byte) 0);
	}

	private void setMode(byte newMode) {
		// Every call restarts modeTimer, so it only accumulates while mode stays 2.
		mode    = newMode;
		modeTimer = 0;
	}

	/** Updates the mode from the hit timer and the fuel level. */
	private void updateMode(int delta) {
		// Mode 2 lasts 1000 units. After that, and in every other frame, the mode follows fuel:
		// under 25% of maxFuel (1500 of 6000) it is 1, otherwise 0.
		if (mode == 2) {
			modeTimer += delta;
			if (modeTimer < 1000) {
				return;
			}
			setMode((byte) 0);
		} else if (fuel < 25 * maxFuel / 100) {
			setMode((byte) 1);
		} else {
			setMode((byte) 0);
		}
	}

	/** Handles running out of fuel and regenerates fuel over time. */
	private void updateFuel(int delta) {
		// Dying (16384) and finished (32768) are terminal here.
		if (stateMask == 16384 || stateMask == 32768) {
			return;
		}
		if (fuel <= 0) {
			// Out of fuel while not hanging or on a ledge starts dying; in hang states nothing
			// happens until the state changes.
			if ((stateMask & 0xFA0000) == 0) {
				onStep(16384);
			}
			return;
		}
		// Refill is gated on screen.player's fuel. Every 800 units this entity gains 100 plus 20
		// per bonus roll; if screen.player is then full, its maxFuel is copied into this fuel.
		if (screen.player.fuel < screen.player.maxFuel) {
			regenTimer += delta;
			if (regenTimer >= 800) {
				fuel += 100 + GameCanvas.getBonusRoll() * 20;
				regenTimer = 0;
				if (screen.player.fuel >= screen.player.maxFuel) {
					fuel = screen.player.maxFuel;
					screen.setStageMode((byte) 1);
					setMode((byte) 0);
				}
			}
		}
	}

	/** Returns true when the charge has reached its target. */
	public final boolean isCharged() {
		return (charge >= maxCharge);
	}

	/** Returns the current charge amount, clamped. */
	public final int getCharge() {
		return isCharged() ? maxCharge : charge;
	}

}
