/*
 * Runs one input-driven fighter through a bitmask state machine in which each state is a single
 * power of two held in the inherited state field. Each tick, update advances the animation, then
 * either starts an attack queued by setStance or dispatches to the handler for the current state.
 * Handlers read the direction bits in moveFlags that handleEvent sets from key events, clear the
 * bits they consume, and change state only through setOrder, which also picks the animation from
 * animTable, resets elapsed and resizes the hit box. Attacks run in state 4096 through
 * beginAction, handleCommand and handleRally, while onHit applies damage, knockback and the timed
 * hit reaction of state 8192. Positions, speeds and box sizes are 16.16 fixed point, so a value
 * shifted right by 16 is in pixels.
 */
package unnamed;

public final class Tank extends GameObject implements GameConfig {

    /**
     * Entity index picked by hasCloseAlly. update starts the heavy move on that entity, and
     * handleEvent hits it when the heavy move is followed by an attack press. It starts at -129,
     * the same value tryClimbCheck and handleEvent write into lastTargetId to clear it.
     */
    private int targetId = -129;
    /**
     * Maps the animation numbers passed to playAnim (0 to 38 in this class) to the ids handed to
     * anim.play. resetState fills it from GameConfig.DEFAULT_ANIMS.
     */
    private short[] animTable;
    /**
     * posY at the moment state 32 or 64 was entered. applyMovement computes the airborne height as
     * an offset from this origin rather than adding a speed each tick.
     */
    public int stopX;
    /**
     * posY when the entity first left the ground. setOrder keeps it when going from rising (32) to
     * falling (64), so isPastTarget can tell whether a fall is still above the take-off height.
     */
    public int markX;
    /**
     * Initial vertical speed of a jump in fixed point per unit of elapsed; negative is upward.
     * With slideRate 64 the rise stops after 320 units of elapsed (20480 / 64).
     */
    public int baseY;
    /**
     * Downward acceleration per unit of elapsed squared, used by applyMovement in y = stopX +
     * baseY*t + slideRate*t*t/2.
     */
    public int slideRate;
    /**
     * Kind of the attack running in state 4096. It chooses the animation and sound in beginAction,
     * the lunge in handleCommand and the base damage in computeDamage; -1 means no attack.
     */
    private byte aiState;
    /**
     * Direction recorded while up is held: 0 for left, 1 for right, 2 for straight up.
     * handleFacing turns it into the horizontal jump speed and resets it to 2.
     */
    private byte facing;
    /**
     * Hit reaction chosen by onHit, 11 to 14. handleSpin2 maps it to animations 30 to 33, and
     * handleWindup sends 13 and 14 back to state 256 and the rest to idle; -1 when none is
     * pending.
     */
    private byte pendingAction;
    /**
     * Time since the last heavy move. update requires at least 4000 before starting another, and
     * handleEvent sets it to 4000 after the follow-up hit.
     */
    private int attackTickCount;
    private int modeTimer;
    private int regenTimer;
    /**
     * Time since the current hit reaction began. handleSpin2 zeroes it, handleWindup ends the
     * reaction at idleLimit, and onHit only starts a new reaction after 1000.
     */
    private int aiTickCount;
    /**
     * Length of the hit reaction: 300, 500 or 800, chosen in handleSpin2 from the damage.
     */
    private int idleLimit;
    /**
     * Time since state 2048 or 1073741824 was entered; handleEvent only enters 2048 again after
     * 800.
     */
    private int chaseTimer;
    /**
     * Time since beginAction started the last attack. handleEvent reads it to ignore a press
     * (under 200), buffer a chained attack (200 to 599) or start a fresh one (600 or more).
     */
    private int actionTimer;
    /**
     * 8-bit idle counter. The idle and low-stance handlers add one per tick and change animation
     * when it wraps back to 0, that is every 256 ticks.
     */
    private int frameCounter;
    /**
     * Vertical offset in fixed point, used only in state 131072 and kept between 3 and 6 pixels by
     * handleRotate.
     */
    private int heightOffset;
    /**
     * Knockback distance in fixed point given to setPush. Some onHit branches read it without
     * assigning it first, so they use the value left from the previous hit.
     */
    public int pushSpeed;
    /**
     * Frame of the climbing animation at which handleDrop last stepped up. It starts at 0 or 4 to
     * match the half of animation 18 picked by hasFlag, so each frame moves the entity only once.
     */
    private int targetFlag = 0;
    /**
     * aiState of the previous attack, recorded by beginAction. handleRally chains 0 to 1, 1 to 4
     * and, once tierOne is set, 4 to 3.
     */
    private int lastState;
    /**
     * Tile column and collision row of the ledge, ladder or edge being grabbed. The grab handlers
     * snap posX and posY to it on their first tick while turning is set.
     */
    private int targetCellX = -1;
    private int targetCellY = -1;
    /**
     * Horizontal limits given by setFlee; isLeftOf compares against them only while pathBlocked is
     * true.
     */
    private int fleeMinX;
    private int fleeMaxX;
    /**
     * 0 normally, 1 while health is below a quarter of maxHealth, and 2 for 1000 units of time
     * after a hit reaction starts. updateMode recomputes it every tick.
     */
    public byte mode;
    /**
     * Horizontal air speed: baseSpeed plus an eighth, so 8704 + 1088 = 9792 at reset. It is only
     * computed in resetState, so the doubled baseSpeed set after a landing does not change it.
     */
    private int speedStep;
    /**
     * Ground speed in fixed point per unit of dt. setOrder restores 8704 when walking starts, and
     * applyMovement sets 17408 after a landing on an edge.
     */
    private int baseSpeed;
    /**
     * Set by setOrder on entering the grab states 524288, 4194304, 8388608 and 67108864. On its
     * first tick the handler for that state sees it, snaps the position to targetCellX and
     * targetCellY and clears it. Callers that have already placed the entity clear it themselves
     * to skip the snap.
     */
    private boolean turning = false;
    /**
     * Selects which half of animation 18 the climb uses, in setOrder and handleDrop: frames 0 to 3
     * when false and 4 to 7 when true.
     */
    private boolean hasFlag = false;
    /**
     * A press buffered during an attack. handleRally consumes it when the attack animation ends to
     * start the next attack in the chain.
     */
    private boolean pendingCheck = false;
    /**
     * Abilities unlocked by GameCanvas.getRank in update: canHeavy at rank 1, canTackle at rank 2
     * and tierOne (the 4 to 3 chain) at rank 3. Only resetState clears them.
     */
    public boolean tierOne;
    public boolean canHeavy;
    public boolean canTackle;
    /**
     * Set by setStance so that the next update calls beginAction instead of the state handler;
     * update then clears it.
     */
    private boolean pendingMove = false;
    /**
     * Animation frame at which handleCommand last spawned a hit box or lunged. beginAction resets
     * both to -1 so that frame 0 of a new attack counts.
     */
    public int lastSpawnFrame;
    public int lastPushFrame;
    /**
     * Raised by 5 in onHit when attackers of type -20 or -21 arrive while the entity faces the
     * matching side. getKills caps the reported value at maxKills.
     */
    private int kills = 0;
    /**
     * Horizontal speed in fixed point per unit of dt while airborne or leaving a grab.
     * applyMovement adds pendingTurn * dt to posX each tick, and most setOrder cases zero it.
     */
    public int pendingTurn;
    public int maxKills = 100;
    /**
     * Set by handleLurch when it drops with at least 48 pixels to the ground below; handleLurch
     * and handleRetreat clear it on entry.
     */
    public boolean rangeLocked = false;
    public boolean pathBlocked = false;
    /**
     * Static, so every instance shares it. tryClimbCheck reads it as the tackle target, and it is
     * reset to -129 after use or when the target is no longer valid.
     */
    public static int lastTargetId = -129;

    /**
     * Health, speeds, animTable and the hit box are set only by resetState, which is reached
     * through onWake.
     */
    public Tank(ImageBank ents) {
        super(ents);
        moveFlags = 0;
    }

    /**
     * Resets the entity for id and starts it idle, since resetState passes 1 to setOrder.
     */
    public final void onWake(int id) {
        resetState(id, 1);
    }

    /**
     * Clears all timers and flags, restores speeds and the hit box, then enters the state given by
     * type through setOrder. animTable must be assigned before that call, because setOrder plays
     * an animation from it.
     */
    private void resetState(int id, int type) {
        actionTimer = 0;
        aiTickCount = 0;
        chaseTimer = 0;
        attackTickCount = 0;
        frameCounter = 0;
        pendingTurn = 0;
        lastState = 0;
        kills = 0;
        pathBlocked = false;
        rangeLocked = false;
        tierOne = false;
        canHeavy = false;
        canTackle = false;
        moveFlags = 0;
        pendingAction = -1;
        facing = 2;
        layers = 14;
        group = 1;
        flags = 1;
        maxHealth = 6000;
        baseSpeed = 8704;
        speedStep = baseSpeed + (baseSpeed >> 3);
        baseY = -20480;
        slideRate = 64;
        drawOffsetX = 0;
        drawOffsetY = 0;
        radiusX = 32;
        radiusY = 5;
        // Offsets and sizes are fixed point: -16, -51, 32 and 51 pixels. The box is therefore 32
        // px wide and centred on posX, with its bottom edge at posY.
        hitOffsetX = -1048576;
        hitOffsetY = -3342336;
        hitWidth = 2097152;
        hitHeight = 3342336;
        // The bounds fields hold the same box in whole pixels. They must be recomputed whenever
        // the fixed-point values change, as setOrder and setStance do.
        boundsX = hitOffsetX >> 16;
        boundsY = hitOffsetY >> 16;
        boundsW = hitWidth >> 16;
        boundsH = hitHeight >> 16;
        animTable = GameConfig.DEFAULT_ANIMS;
        resetTimers();
        // Here type is the parameter, so the field is written through this: id becomes the entity
        // type, while the parameter becomes the first state.
        this.type = (short) id;
        alive = true;
        visible = true;
        health = maxHealth;
        // Enters the starting state, which also resets elapsed and sets the box height for that
        // state.
        setOrder(type);
    }

    /**
     * One tick of the entity. dt is added to every timer and to elapsed. elapsed is advanced last,
     * so handlers see the time since setOrder reset it to 0.
     */
    public final void update(int dt) {
        ArrowButton anim = this.anim;
        // Advanced first so that playing below is already false on the tick the animation
        // finishes, which is when many handlers change state.
        anim.update(dt);

        updateMode(dt);

        // Ranks only ever switch abilities on here; nothing but resetState switches them off.
        if (GameCanvas.getRank() >= 1) {
            canHeavy = true;
        }
        if (GameCanvas.getRank() >= 2) {
            canTackle = true;
        }
        if (GameCanvas.getRank() >= 3) {
            tierOne = true;
        }

        boolean playing = anim.playing;

        // An attack queued by setStance replaces the state handler for this tick, and the timers
        // are not advanced on that tick.
        if (pendingMove) {
            beginAction();
            pendingMove = false;
        } else {
            aiTickCount += dt;
            chaseTimer += dt;
            attackTickCount += dt;
            actionTimer += dt;
            // Masked to 15 bits so they wrap at 32768 instead of overflowing: 32760 + 20 becomes
            // 12. Every threshold compared against them is at most 4000, which fits in that range.
            aiTickCount &= 0x7FFF;
            chaseTimer &= 0x7FFF;
            attackTickCount &= 0x7FFF;
            actionTimer &= 0x7FFF;

            // Each state is one bit, so exactly one case matches. States 32 (rising) and 64
            // (falling) share applyMovement.
            switch (state) {
                case 1: updateIdle(); break;
                case 2: handleStop(playing); break;
                case 4: handleSpeedMove(playing, dt); break;
                case 8: handleStep(dt); break;
                case 16: handleWait(playing); break;
                case 32: applyMovement(dt); break;
                case 64: applyMovement(dt); break;
                case 128: handleCharge(playing); break;
                case 256: handleAttack(); break;
                case 512: handleDefend(playing); break;
                case 1024: handleRecover(playing); break;
                case 2048: handleCollision(); break;
                case 4096: handleCommand(); break;
                case 8192: handleWindup(); break;
                case 16384: handleRush(playing); break;
                case 32768: handleDisengage(playing); break;
                case 65536: handleFacing(playing); break;
                case 131072: handleRotate(); break;
                case 262144: handleRetreat(playing); break;
                case 524288: handleHalt(playing); break;
                case 1048576: handleReverse(playing); break;
                case 2097152: handleFlee(playing); break;
                case 4194304: handleLurch(playing); break;
                case 8388608: handleEngage(playing); break;
                case 16777216: handleHold(playing); break;
                case 33554432: handleBlock(playing); break;
                case 67108864: handleSettle(); break;
                case 134217728: handleDrop(playing); break;
                case 268435456: handleFire(playing, dt); break;
                case 536870912: handleHeavyFire(playing, dt); break;
                case 1073741824: handleSpin(playing); break;
                default: break;
            }
        }

        // 0x3000210f covers states 1, 2, 4, 8, 256, 8192, 268435456 and 536870912, the states
        // whose handlers are updateIdle, handleStop, handleSpeedMove, handleStep, handleAttack,
        // handleWindup, handleFire and handleHeavyFire.
        if ((state & 0x3000210f) != 0) {
            checkLedge();
        }

        // The heavy move needs rank 1, at least 4000 since the last one, state 4 or 16 or
        // isRunning, and a target found by hasCloseAlly, which stores targetId. setOrder enters
        // 1073741824 before the target is told to spin out.
        if (canHeavy
         && attackTickCount >= 4000
         && (isRunning() || isMelee())
         && hasCloseAlly()) {
            attackTickCount = 0;
            setOrder(1073741824);
            ((Racer) screen.getEntity(targetId)).enterSpinOut();
        }

        // 0x20002008 covers states 8, 8192 and 536870912. Their handlers can leave direction bits
        // set, so input is dropped after each tick and handleEvent must set it again to keep
        // moving.
        if ((state & 0x20002008) != 0) {
            moveFlags = 0;
        }

        // Runs after the state handlers, so a death detected here overrides whatever state they
        // chose.
        updateRecovery(dt);
        elapsed += dt;
    }

    // true when the box shifted by dx pixels does not hit a wall
    private final boolean isBlocked(int dx) {
        // Only the sides of the box are tested (flag 1). Handlers probe 4 px ahead before starting
        // to walk, and probe the exact step distance while walking.
        TileMap map = screen.map;
        if (map.intersectsFlagsSides((posX + hitOffsetX >> 16) + dx, posY + hitOffsetY >> 16, hitWidth >> 16, hitHeight >> 16, 1)) {
            return false;
        }
        return true;
    }

    /**
     * State 1. Input is taken in a fixed priority: left, right, up alone, then down. Only one
     * input is acted on per tick, and its bit is cleared. A press toward the facing side starts
     * walking (state 4) if 4 px ahead is clear; with up also held it starts the up move 65536 and
     * records the side in facing. A press toward the other side only turns, replaying idle or
     * starting 65536.
     */
    private final void updateIdle() {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 0;
                } else if (isBlocked(-4)) {
                    setOrder(4);
                }
            } else {
                dir = 1;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 0;
                } else {
                    setOrder(1);
                }
            }
            moveFlags &= ~1;
            return;
        }
        if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 1;
                } else if (isBlocked(4)) {
                    setOrder(4);
                }
            } else {
                dir = 2;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 1;
                } else {
                    setOrder(1);
                }
            }
            moveFlags &= ~2;
            return;
        }
        if ((moveFlags & 8) != 0) {
            setOrder(65536);
            moveFlags &= ~8;
            facing = 2;
            return;
        }
        if ((moveFlags & 4) != 0) {
            setOrder(128);
            moveFlags &= ~4;
            return;
        }
        // With no input the 8-bit counter counts up from the 0 set by setOrder(1); the 256th idle
        // tick switches to the idle variant, state 2.
        frameCounter = frameCounter + 1 & 0xFF;
        if (frameCounter == 0) {
            setOrder(2);
        }
    }

    /**
     * State 2, the idle variant. Input is handled as in updateIdle, and when its non-looping
     * animation ends the entity returns to state 1.
     */
    private final void handleStop(boolean playing) {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 0;
                } else if (isBlocked(-4)) {
                    setOrder(4);
                }
            } else {
                dir = 1;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 0;
                } else {
                    setOrder(1);
                }
            }
            moveFlags &= ~1;
            return;
        }
        if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 1;
                } else if (isBlocked(4)) {
                    setOrder(4);
                }
            } else {
                dir = 2;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags &= ~8;
                    facing = 1;
                } else {
                    setOrder(1);
                }
            }
            moveFlags &= ~2;
            return;
        }
        if ((moveFlags & 8) != 0) {
            setOrder(65536);
            moveFlags &= ~8;
            facing = 2;
            return;
        }
        if ((moveFlags & 4) != 0) {
            setOrder(128);
            moveFlags &= ~4;
            return;
        }
        if (!playing) {
            setOrder(1);
        }
    }

    /**
     * State 4, the start of a walk. The entity moves at a quarter of baseSpeed and switches to
     * full walking (state 8) once the animation is past frame 1 with the direction still held. Up
     * while walking jumps with air speed toward the facing side. A press toward the other side
     * turns and idles, and with nothing held the walk ends when the animation does.
     */
    private final void handleSpeedMove(boolean playing, int dt) {
        if (dir == 1) {
            // For dt = 16: 8704 * 16 >> 2 = 34816, about 0.53 px this tick.
            moveHorizontally(-(baseSpeed * dt >> 2));
        } else {
            moveHorizontally(baseSpeed * dt >> 2);
        }

        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(32);
                    pendingTurn = -speedStep;
                    moveFlags &= ~8;
                } else if (anim.frame > 1) {
                    setOrder(8);
                }
            } else {
                dir = 1;
                setOrder(1);
            }
            moveFlags &= ~1;
            return;
        }
        if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(32);
                    pendingTurn = speedStep;
                    moveFlags &= ~8;
                } else if (anim.frame > 1) {
                    setOrder(8);
                }
            } else {
                dir = 2;
                setOrder(1);
            }
            moveFlags &= ~2;
            return;
        }
        if ((moveFlags & 8) != 0) {
            setOrder(32);
            moveFlags &= ~8;
            return;
        }
        if ((moveFlags & 4) != 0) {
            setOrder(128);
            moveFlags &= ~4;
            return;
        }
        if (!playing) {
            setOrder(1);
        }
    }

    /**
     * State 8, full-speed walking. The box is probed in pixels with the same displacement before
     * moving, and a wall stops the walk in state 1. The left and right branches return without
     * clearing their bit, which update clears for this state.
     */
    private final void handleStep(int dt) {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(32);
                    pendingTurn = -speedStep;
                    moveFlags &= ~8;
                    return;
                }
                // For dt = 16 the step is 8704 * 16 = 139264, so a 2 px probe guards a move of
                // about 2.1 px.
                if (isBlocked(-baseSpeed * dt >> 16)) {
                    moveHorizontally(-baseSpeed * dt);
                    return;
                }
                setOrder(1);
            } else {
                dir = 1;
                setOrder(1);
            }
            return;
        }
        if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(32);
                    pendingTurn = speedStep;
                    moveFlags &= ~8;
                    return;
                }
                if (isBlocked(baseSpeed * dt >> 16)) {
                    moveHorizontally(baseSpeed * dt);
                    return;
                }
                setOrder(1);
            } else {
                dir = 2;
                setOrder(1);
            }
            return;
        }
        if ((moveFlags & 8) != 0) {
            setOrder(32);
            moveFlags &= ~8;
            return;
        }
        if ((moveFlags & 4) != 0) {
            setOrder(128);
            moveFlags &= ~4;
            return;
        }
        // No direction this tick: play the stopping animation (state 16), after which handleWait
        // returns to idle.
        setOrder(16);
    }

    /**
     * Used by state 16: waits for the animation to end, then idles.
     */
    private final void handleWait(boolean playing) {
        if (!playing) {
            setOrder(1);
        }
    }

    /**
     * State 65536, the take-off. Left or right pressed during the animation picks the side. When
     * the animation ends the entity rises (state 32) with horizontal speed -speedStep, +speedStep
     * or 0.
     */
    private final void handleFacing(boolean playing) {
        if ((moveFlags & 1) != 0) {
            facing = 0;
        } else if ((moveFlags & 2) != 0) {
            facing = 1;
        }
        if (!playing) {
            setOrder(32);
            pendingTurn = facing == 0 ? -(speedStep) : facing == 1 ? (speedStep) : 0;
            facing = 2;
        }
    }

    /**
     * State 131072, entered by tryJump over three connected flag-8 cells. Down raises heightOffset
     * by 1 px, up to 6 px; without it the animation holds frame 0 and heightOffset drops back
     * toward 3 px. tryJump runs every tick and puts the entity into state 64 as soon as the cell
     * under its feet loses flag 8.
     */
    private final void handleRotate() {
        if ((moveFlags & 4) != 0) {
            heightOffset += 1 << 16;
            if (heightOffset > 6 << 16) {
                heightOffset = 6 << 16;
            }
            moveFlags &= ~4;
        } else {
            anim.setFrame(0);
            heightOffset -= 1 << 16;
            if (heightOffset < 3 << 16) {
                heightOffset = 3 << 16;
            }
        }
        snapToGround(posY + heightOffset);
        tryJump();
    }

    /**
     * State 262144, the landing entered by stepTo. A landing with no health turns into the death
     * animation. Otherwise, when the animation ends, holding up jumps again toward the held side,
     * and anything else idles and drops the input.
     */
    private final void handleRetreat(boolean playing) {
        rangeLocked = false;
        if (health == 0) {
            setOrder(16384);
            return;
        }
        if (!playing) {
            if ((moveFlags & 8) != 0) {
                setOrder(32);
                pendingTurn = (moveFlags & 1) != 0 ? -speedStep : (moveFlags & 2) != 0 ? speedStep : 0;
                facing = 2;
                return;
            }
            setOrder(1);
            moveFlags = 0;
        }
    }

    /**
     * State 524288, hanging from a ledge grabbed in isFacingAway. The first tick only snaps to the
     * grabbed cell; after that the hang animation restarts at frame 1 whenever it ends.
     */
    private final void handleHalt(boolean playing) {
        // Snap: facing right puts posX on the left edge of targetCellX, facing left puts it on the
        // cell's last pixel (+15), and the feet go one pixel above the top of collision row
        // targetCellY.
        if (turning) {
            turning = false;
            if (dir == 2) {
                posX = targetCellX << TileMap.getTileShift() << 16;
                snapToGround((targetCellY << TileMap.getCollisionShift()) - 1 << 16);
                return;
            }
            posX = (targetCellX << TileMap.getTileShift()) + 15 << 16;
            snapToGround((targetCellY << TileMap.getCollisionShift()) - 1 << 16);
            return;
        }
        if (!playing) {
            ArrowButton anim = this.anim;
            anim.setFrame(1);
            anim.playing = true;
        }

        // Up, or a press toward the wall, climbs (state 1048576) only if isSlideBlocked finds room
        // on the ledge. A press away from the wall turns, moves half a box width off and 51 px
        // down, and falls with air speed; down lets go the same way.
        if ((moveFlags & 8) != 0) {
            if (isSlideBlocked()) {
                setOrder(1048576);
            }
            moveFlags = (byte) (moveFlags & ~8);
        } else if ((moveFlags & 1) != 0) {
            if (dir == 2) {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 1;
                setOrder(64);
            } else if (isSlideBlocked()) {
                setOrder(1048576);
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 2;
                setOrder(64);
            } else if (isSlideBlocked()) {
                setOrder(1048576);
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 4) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                dir = 2;
            } else {
                posX -= hitWidth >> 1;
                dir = 1;
                pendingTurn = -speedStep;
            }
            snapToGround(posY + (51 << 16));
            setOrder(64);
            moveFlags = (byte) (moveFlags & ~4);
        }
    }

    // true when the spot 20 pixels ahead, one box height up, is free
    private final boolean isSlideBlocked() {
        // The probe box is the current box moved 20 px forward and raised by its own height, which
        // is where handleReverse puts the entity after climbing.
        int sy = posY;
        int sx = dir == 2 ? posX + (20 << 16) : posX - (20 << 16);

        if (screen.map.intersectsFlags(sx + hitOffsetX >> 16, sy + hitOffsetY - hitHeight >> 16, hitWidth >> 16, hitHeight >> 16, 1)) {
            return false;
        }
        return true;
    }

    /**
     * State 1048576, climbing onto a ledge: when the animation ends the entity moves 20 px forward
     * to stand on the ledge and idles.
     */
    private final void handleReverse(boolean playing) {
        if (!playing) {
            posX = dir == 2 ? posX + (20 << 16) : posX - (20 << 16);
            setOrder(1);
            moveFlags = 0;
        }
    }

    /**
     * State 2097152, entered by checkLedge when walking off a high edge. When the animation ends
     * the entity turns to face the edge and hangs (state 524288).
     */
    private final void handleFlee(boolean playing) {
        if (!playing) {
            dir = (byte) (dir == 2 ? 1 : 2);
            setOrder(524288);
            // setOrder(524288) set turning, but checkLedge already placed the entity on the edge
            // cell, so the snap in handleHalt is skipped.
            turning = false;
            ArrowButton anim = this.anim;
            anim.setFrame(1);
            moveFlags = 0;
        }
    }

    /**
     * State 4194304, holding a cell with flag 0x10 found by isFacingAway. Left or right jumps off
     * to that side, half a box width sideways and 51 px lower, with air speed; down drops
     * straight.
     */
    private final void handleLurch(boolean playing) {
        rangeLocked = false;
        // Snap to the horizontal centre of targetCellX with the feet one pixel above row
        // targetCellY.
        if (turning) {
            turning = false;
            posX = (targetCellX << TileMap.getTileShift()) + (TileMap.getTileSize() >> 1) << 16;
            posY = (targetCellY << TileMap.getCollisionShift()) - 1 << 16;
            return;
        }
        if (!playing) {
            ArrowButton anim = this.anim;
            anim.setFrame(1);
            anim.playing = true;
        }
        if ((moveFlags & 1) != 0) {
            if (dir == 2) {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 1;
            } else {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                snapToGround(posY + (51 << 16));
            }
            setOrder(64);
            moveFlags &= ~1;
            return;
        }
        if ((moveFlags & 2) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 2;
            } else {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                snapToGround(posY + (51 << 16));
            }
            setOrder(64);
            moveFlags &= ~2;
            return;
        }
        if ((moveFlags & 4) != 0) {
            pendingTurn = 0;
            snapToGround(posY + (51 << 16));
            setOrder(64);
            moveFlags &= ~4;
            // findGroundY - posY >> 20 is the drop in 16 px units, so the lock is set for a drop
            // of 48 px or more.
            if ((findGroundY() - posY >> 20) >= 3) {
                rangeLocked = true;
            }
        }
    }

    /**
     * State 8388608, like handleLurch but for a cell that also has flag 4. Up moves to state
     * 16777216, and down drops without touching rangeLocked.
     */
    private final void handleEngage(boolean playing) {
        if (turning) {
            turning = false;
            posX = (targetCellX << TileMap.getTileShift()) + (TileMap.getTileSize() >> 1) << 16;
            posY = (targetCellY << TileMap.getCollisionShift()) - 1 << 16;
            return;
        }
        if (!playing) {
            ArrowButton anim = this.anim;
            anim.setFrame(1);
            anim.playing = true;
        }
        if ((moveFlags & 8) != 0) {
            setOrder(16777216);
            moveFlags &= ~8;
        } else if ((moveFlags & 1) != 0) {
            if (dir == 2) {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 1;
            } else {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                snapToGround(posY + (51 << 16));
            }
            setOrder(64);
            moveFlags &= ~1;
        } else if ((moveFlags & 2) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                snapToGround(posY + (51 << 16));
                dir = 2;
            } else {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                snapToGround(posY + (51 << 16));
            }
            setOrder(64);
            moveFlags &= ~2;
        } else if ((moveFlags & 4) != 0) {
            pendingTurn = 0;
            snapToGround(posY + (51 << 16));
            setOrder(64);
            moveFlags &= ~4;
        }
    }

    /**
     * State 16777216. Down switches to 33554432, and up climbs into the area above when there is
     * room. The two states play reverse animations, so the frame is mirrored to continue from the
     * matching pose.
     */
    private final void handleHold(boolean playing) {
        if ((moveFlags & 4) != 0) {
            pendingTurn = 0;

            setOrder(33554432);

            ArrowButton anim = this.anim;
            // Mirror the frame index: with 6 frames, frame 1 becomes 6 - 1 - 1 = 4.
            anim.setFrame(anim.frameCount() - anim.frame - 1);

            moveFlags &= ~4;
            return;
        }
        if ((moveFlags & 8) != 0 && !playing) {
            TileMap map = screen.map;
            int tx = posX >> TileMap.getTileShift() + 16;
            int ty = posY >> TileMap.getTileShift() + 16;
            // The area's top edge, read from map.areas at level * 10 + 1 and converted to a
            // collision row; rows above it count as blocked.
            int limit = map.areas[GameScreen.getLevelIndex() * 10 + 1] >> TileMap.getCollisionShift();
            boolean clear = true;
            int steps = 1;
            // the four cells above must be inside the area and free
            while (clear && steps <= 4) {
                int row = ty - steps;
                clear = row >= limit && (map.getTileFlags(tx, row) & 5) == 0;
                steps++;
            }
            // Only when all four rows are clear does the entity move up one collision cell and
            // start the climb-up state 1048576. The up bit is not cleared in this branch, so the
            // test repeats on later ticks.
            if (clear) {
                snapToGround(posY - (TileMap.getCollisionSize() << 16));
                setOrder(1048576);
            }
        }
    }

    /**
     * State 33554432. Up returns to 16777216 with the mirrored frame. When the animation ends the
     * entity goes to 8388608 at frame 1 with turning cleared, so handleEngage does not snap it
     * again.
     */
    private final void handleBlock(boolean playing) {
        if ((moveFlags & 8) != 0) {
            pendingTurn = 0;

            setOrder(16777216);

            ArrowButton anim = this.anim;
            anim.setFrame(anim.frameCount() - anim.frame - 1);

            moveFlags &= ~8;
        }
        if (!playing) {
            setOrder(8388608);

            ArrowButton anim = this.anim;
            anim.setFrame(1);
            turning = false;
        }
    }

    /**
     * State 67108864, holding a cell with flag 2 found by isFacingAway. Up starts climbing
     * (134217728) when the cell at head height, 5 px above the box top, has flag 2 or no flags.
     * Left or right away from the wall, and down, let go and fall. All input is cleared at the
     * end, so each press is acted on once.
     */
    private final void handleSettle() {
        if (turning) {
            turning = false;
            // The snap is like handleHalt's, but the feet go a full box height lower, so the top
            // of the box sits one pixel above row targetCellY.
            int cellX = dir == 2 ? targetCellX << TileMap.getTileShift() : (targetCellX << TileMap.getTileShift()) + 15;
            posX = cellX << 16;
            snapToGround(((targetCellY << TileMap.getCollisionShift()) - 1 << 16) + hitHeight);
        }
        if ((moveFlags & 8) != 0) {
            TileMap map = screen.map;
            int tx = posX >> 16 + TileMap.getTileShift();
            int ty = posY + hitOffsetY - (5 << 16) >> 16 + TileMap.getCollisionShift();
            if ((map.getTileFlags(tx, ty) & 2) != 0 || map.getTileFlags(tx, ty) == 0) {
                setOrder(134217728);
                targetFlag = hasFlag ? 4 : 0;
                moveFlags = (byte) (moveFlags & ~8);
            }
        } else if ((moveFlags & 1) != 0) {
            if (dir == 2) {
                pendingTurn = -speedStep;
                posX -= hitWidth >> 1;
                dir = 1;
                setOrder(64);
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                dir = 2;
                setOrder(64);
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 4) != 0) {
            if (dir == 1) {
                pendingTurn = speedStep;
                posX += hitWidth >> 1;
                dir = 2;
            } else {
                posX -= hitWidth >> 1;
                dir = 1;
                pendingTurn = -speedStep;
            }
            setOrder(64);
            moveFlags = (byte) (moveFlags & ~4);
        }
        moveFlags = 0;
    }

    /**
     * State 134217728, climbing with animation 18. Each new frame inside the half picked by
     * hasFlag steps up 5 px while the cell at head height has flag 2; when that cell has neither
     * flag 1 nor 4, the entity climbs out through state 1048576. A frame outside the half sets
     * hasFlag, and the end of the animation clears it; both cases return to state 67108864.
     */
    private final void handleDrop(boolean playing) {
        if (playing) {
            TileMap map = screen.map;
            // Nothing happens while the head row is above the area's top edge.
            int limit = map.areas[GameScreen.getLevelIndex() * 10 + 1] >> TileMap.getCollisionShift();
            if ((posY + hitOffsetY - (5 << 16)) >> 16 + TileMap.getCollisionShift() < limit) {
                return;
            }
            short frame = anim.frame;
            // hasFlag false uses frames 0 to 3 and true uses 4 to 7; comparing with targetFlag
            // stops one frame from stepping twice.
            if (frame <= 3 && !hasFlag || frame > 3 && hasFlag) {
                if (frame != targetFlag) {
                    int tx = posX >> 16 + TileMap.getTileShift();
                    int ty = posY + hitOffsetY - (5 << 16) >> 16 + TileMap.getCollisionShift();
                    if ((map.getTileFlags(tx, ty) & 2) != 0) {
                        posY -= 5 << 16;
                        targetFlag = frame;
                        return;
                    }
                    if ((map.getTileFlags(tx, ty) & 5) == 0) {
                        snapToGround((ty << TileMap.getTileShift()) + 15 << 16);
                        setOrder(1048576);
                        return;
                    }
                }
                return;
            }
            hasFlag = true;
        } else {
            hasFlag = false;
        }
        setOrder(67108864);
        turning = false;
        moveFlags = 0;
    }

    /**
     * State 128, going down into the low stance: when the animation ends the entity enters 256 and
     * drops the input.
     */
    private final void handleCharge(boolean playing) {
        if (!playing) {
            setOrder(256);
            moveFlags = 0;
        }
    }

    /**
     * State 256, the low stance with a 32 px box. A press toward the facing side with room starts
     * the low walk 268435456. Up with that press starts 65536, up alone stands through 1024, down
     * drops through a platform, and the other side turns. Any setOrder here can change state, so
     * the later state == 256 tests stop a second transition in the same tick. setOrder(1024) and
     * setOrder(65536) leave the state unchanged under a ceiling.
     */
    private final void handleAttack() {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 0;
                }
                if (state == 256 && isBlocked(-4)) {
                    setOrder(268435456);
                }
            } else {
                dir = 1;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 1;
                }
                if (state == 256 && isBlocked(4)) {
                    setOrder(268435456);
                }
            } else {
                dir = 2;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 8) != 0) {
            setOrder(1024);
            moveFlags = (byte) (moveFlags & ~8);
        } else if ((moveFlags & 4) != 0) {
            // Drop-through requires flag 0x10 on the cell below; the loop then requires the cells
            // below at tx - 1, tx and tx + 1 to lack flag 1.
            TileMap map = screen.map;
            int tx = posX >> TileMap.getTileShift() + 16;
            int below = (posY >> TileMap.getTileShift() + 16) + 1;
            boolean clear = (map.getTileFlags(tx, below) & 0x10) != 0;
            for (int off = -1; clear && off < 2; off++) {
                clear = (map.getTileFlags(tx + off, below) & 1) == 0;
            }
            if (clear) {
                pendingTurn = 0;
                // Moves down twice the collision size in pixels (<< 17 is << 16 times 2), so the
                // box clears the platform before falling.
                posY += TileMap.getCollisionSize() << 17;
                setOrder(64);
            }
            moveFlags = (byte) (moveFlags & ~4);
        }

        // Idle counter as in updateIdle: after 256 ticks in state 256 the low idle variant 512
        // plays.
        if (state == 256) {
            frameCounter = frameCounter + 1 & 0xFF;
            if (frameCounter == 0) {
                setOrder(512);
            }
        }
    }

    /**
     * State 512, the low idle variant. Input is handled as in handleAttack without the
     * drop-through, and the entity returns to 256 when the animation ends.
     */
    private final void handleDefend(boolean playing) {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~8);
                }
                if (state == 512 && isBlocked(-4)) {
                    setOrder(268435456);
                }
            } else {
                dir = 1;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~8);
                }
                if (state == 512 && isBlocked(4)) {
                    setOrder(268435456);
                }
            } else {
                dir = 2;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 8) != 0) {
            setOrder(1024);
            moveFlags = (byte) (moveFlags & ~8);
        }
        if (state == 512 && !playing) {
            setOrder(256);
        }
    }

    /**
     * State 268435456, the start of the low walk. It moves at a quarter of baseSpeed and switches
     * to 536870912 once past frame 1 with the direction still held. Turning back, or letting the
     * animation end, returns to 256.
     */
    private final void handleFire(boolean playing, int dt) {
        if (dir == 1) {
            moveHorizontally(-(baseSpeed * dt >> 2));
        } else {
            moveHorizontally(baseSpeed * dt >> 2);
        }

        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~(8 | 1));
                }
                if (state == 268435456 && anim.frame > 1) {
                    setOrder(536870912);
                }
            } else {
                dir = 1;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~8);
                }
                if (state == 268435456 && anim.frame > 1) {
                    setOrder(536870912);
                }
            } else {
                dir = 2;
                setOrder(256);
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 8) != 0) {
            setOrder(1024);
            moveFlags = (byte) (moveFlags & ~8);
        }
        if (state == 268435456 && !playing) {
            setOrder(256);
        }
    }

    /**
     * State 536870912, the full-speed low walk, active only while the animation plays. Pressing
     * the opposite side turns and returns to 256, up stands through 1024, and a wall 4 px ahead
     * returns to 256.
     */
    private final void handleHeavyFire(boolean playing, int dt) {
        if (playing) {
            if (dir == 1) {
                if ((moveFlags & 2) != 0) {
                    dir = 2;
                    setOrder(256);
                    moveFlags = 0;
                } else if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~8);
                }
                // setOrder above may have changed the state; in that case the step must not
                // happen.
                if (state != 536870912) return;
                if (isBlocked(-4)) {
                    moveHorizontally(-baseSpeed * dt);
                } else {
                    setOrder(256);
                }
            } else {
                if ((moveFlags & 1) != 0) {
                    dir = 1;
                    setOrder(256);
                    moveFlags = 0;
                } else if ((moveFlags & 8) != 0) {
                    setOrder(1024);
                    moveFlags = (byte) (moveFlags & ~8);
                }
                if (state != 536870912) return;
                if (isBlocked(4)) {
                    moveHorizontally(baseSpeed * dt);
                } else {
                    setOrder(256);
                }
            }
        } else {
            setOrder(256);
            moveFlags = 0;
        }
    }

    /**
     * State 1024, standing up from the low stance: idle once the animation ends.
     */
    private final void handleRecover(boolean playing) {
        if (!playing) {
            setOrder(1);
            moveFlags = 0;
        }
    }

    // falls off or grabs the ledge when there is no floor under the box
    private final void checkLedge() {
        TileMap map = screen.map;
        if (dir == 2) {
            if (!map.intersectsFlagsBottom((posX + hitOffsetX >> 16) + 16, (posY + hitOffsetY >> 16) + 1, hitWidth >> 16, hitHeight >> 16, 5)) {
                // Facing right with no floor 16 px ahead: the box's left edge is lined up with the
                // column that holds the point 16 px ahead of it, and snapToGround gets the pixel
                // above the next collision row.
                int cellX = (posX + hitOffsetX >> 16) + 16 >> 4;
                int cellY = 1 + (posY + hitOffsetY + hitHeight >> 20);
                posX = (cellX << TileMap.getTileShift() << 16) - hitOffsetX;
                snapToGround((cellY << TileMap.getCollisionShift()) - 1 << 16);
            }
        } else if (dir == 1 && !map.intersectsFlagsBottom((posX + hitOffsetX >> 16) - 16, (posY + hitOffsetY >> 16) + 1, hitWidth >> 16, hitHeight >> 16, 5)) {
            int cellX = (posX + hitOffsetX + hitWidth >> 16) - 16 >> 4;
            int cellY = 1 + (posY + hitOffsetY + hitHeight >> 20);
            posX = ((cellX << TileMap.getTileShift()) + 15 << 16) - (hitOffsetX + hitWidth);
            snapToGround((cellY << TileMap.getCollisionShift()) - 1 << 16);
        }
        // The low states. Together with running and states 4 and 16, they are the states that may
        // grab an edge instead of falling.
        boolean attacking = state == 256 || state == 512 || state == 268435456 || state == 536870912;
        if (!map.intersectsFlagsBottom(posX + hitOffsetX >> 16, (posY + hitOffsetY >> 16) + 1, hitWidth >> 16, hitHeight >> 16, 5)) {
            // With no floor under the box, any state other than those, or any state with at most
            // 64 px to the ground (the drop in 16 px units is at most 4), steps down 1 px and
            // falls. Otherwise the entity stops on the edge cell and starts the edge animation
            // 2097152; for example, an 80 px drop gives 5 and grabs.
            if (state != 4 && !attacking && !isRunning() && !isMelee() || findGroundY() - posY >> 20 <= 4) {
                posY += 65536;
                setOrder(64);
            } else {
                targetCellY = 1 + (posY + hitOffsetY + hitHeight >> 20);
                int edge = dir == 2 ? posX + hitOffsetX : posX + hitOffsetX + hitWidth;
                targetCellX = edge >> 20;
                int cellX = dir == 2 ? targetCellX << TileMap.getTileShift() : (targetCellX << TileMap.getTileShift()) + 15;
                posX = cellX << 16;
                snapToGround((targetCellY << TileMap.getCollisionShift()) - 1 << 16);
                moveFlags = 0;
                setOrder(2097152);
            }
        }
    }

    /**
     * State 2048, entered through handleEvent's 0x400 event. Input is handled as in updateIdle,
     * except that walking starts without a wall probe. There is no animation-end exit, and onHit
     * treats hits in this state by its own rules.
     */
    private final void handleCollision() {
        if ((moveFlags & 1) != 0) {
            if (dir == 1) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 0;
                } else {
                    setOrder(4);
                }
            } else {
                dir = 1;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 0;
                } else {
                    setOrder(1);
                }
            }
            moveFlags = (byte) (moveFlags & ~1);
        } else if ((moveFlags & 2) != 0) {
            if (dir == 2) {
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 1;
                } else {
                    setOrder(4);
                }
            } else {
                dir = 2;
                if ((moveFlags & 8) != 0) {
                    setOrder(65536);
                    moveFlags = (byte) (moveFlags & ~8);
                    facing = 1;
                } else {
                    setOrder(1);
                }
            }
            moveFlags = (byte) (moveFlags & ~2);
        } else if ((moveFlags & 8) != 0) {
            setOrder(65536);
            moveFlags = (byte) (moveFlags & ~8);
            facing = 2;
        } else if ((moveFlags & 4) != 0) {
            setOrder(128);
            moveFlags = (byte) (moveFlags & ~4);
        }
    }

    /**
     * State 4096, an attack started by beginAction. While the animation plays, each frame with a
     * hotspot spawns one hit box at the hotspot, offset from the entity's pixel position, with
     * damage from computeDamage, and some attack kinds lunge on set frames. When the animation
     * ends, handleRally chains or ends the attack.
     */
    private void handleCommand() {
        ArrowButton anim = this.anim;
        if (anim.playing) {
            // Sprite.scratch is a shared buffer filled by getHotspot; it is read at once, before
            // anything else can reuse it.
            int[] point = Sprite.scratch;
            if (anim.getHotspot(point) && lastSpawnFrame != anim.frame) {
                lastSpawnFrame = anim.frame;
                point[0] += posX >> 16;
                point[1] += posY >> 16;
                screen.addHitBox(point, group, computeDamage(), this);
            }
            // Lunges: kinds 0 and 1 move 2 px on frame 1, kind 3 moves 16 px on frame 1, and kind
            // 4 moves 4 px on frames 2 and 6 when those frames have a hotspot. lastPushFrame
            // limits each lunge to once per frame, and other kinds never move.
            switch (aiState) {
                case 0:
                    if (anim.frame == 1 && lastPushFrame != anim.frame) {
                        lastPushFrame = anim.frame;
                        moveHorizontally(dir == 2 ? 131072 : -131072);
                        return;
                    }
                    break;
                case 1:
                    if (anim.frame == 1 && lastPushFrame != anim.frame) {
                        lastPushFrame = anim.frame;
                        moveHorizontally(dir == 2 ? 131072 : -131072);
                        return;
                    }
                    break;
                case 3:
                    if (anim.frame == 1 && lastPushFrame != anim.frame) {
                        lastPushFrame = anim.frame;
                        moveHorizontally(dir == 2 ? 1048576 : -1048576);
                        return;
                    }
                    break;
                case 4:
                    if (anim.getHotspot(point) && lastPushFrame != anim.frame) {
                        lastPushFrame = anim.frame;
                        if (anim.frame != 2 && anim.frame != 6) {
                            break;
                        }
                        moveHorizontally(dir == 2 ? 262144 : -262144);
                        return;
                    }
                    break;
                case 7:
                    return;
                default:
                    return;
            }
        } else {
            handleRally();
        }
    }

    /**
     * State 8192, the hit reaction started by handleSpin2. After idleLimit it ends in the low
     * stance 256 for reactions 13 and 14, and in idle otherwise.
     */
    private final void handleWindup() {
        if (aiTickCount >= idleLimit) {
            setOrder(pendingAction != 13 && pendingAction != 14 ? 1 : 256);
            pendingAction = -1;
        }
    }

    /**
     * State 16384, dying: the entity is pushed 2 px down each tick through setY, and enters 32768
     * when the animation ends.
     */
    private final void handleRush(boolean playing) {
        if (!playing) {
            setOrder(32768);
            return;
        }
        setY(131072);
    }

    /**
     * State 32768: the entity is hidden when the animation ends, after which isExpired is true.
     */
    private final void handleDisengage(boolean playing) {
        if (!playing) {
            visible = false;
        }
    }

    /**
     * State 1073741824, the heavy move: idle when the animation ends.
     */
    private final void handleSpin(boolean playing) {
        if (!playing) {
            setOrder(1);
        }
    }

    /**
     * States 32 (rising) and 64 (falling). Grabs and tryJump are tried first and end the tick if
     * they change state. Steering works only while pendingTurn is 0, so the direction set at
     * take-off holds for the whole jump. Height comes from a closed form measured from stopX with
     * t = elapsed, so no vertical speed is stored between ticks.
     */
    private final void applyMovement(int dt) {
        if ((state & 0x60) != 0) {
            if (isFacingAway()) {
                return;
            }
            if (tryJump()) {
                return;
            }
        }
        if (pendingTurn == 0) {
            if ((moveFlags & 1) != 0) {
                faceLeft();
                moveFlags = (byte) (moveFlags & ~1);
                moveFlags = (byte) (moveFlags & ~8);
            } else if ((moveFlags & 2) != 0) {
                faceRight();
                moveFlags = (byte) (moveFlags & ~2);
                moveFlags = (byte) (moveFlags & ~8);
            }
        }
        if (pendingTurn != 0) {
            moveHorizontally(pendingTurn * dt);
        }
        boolean landed = false;
        int rise = 0;
        // Example: falling for t = 100 gives 64 * 100 * 100 / 2 = 320000, just under 5 px below
        // stopX.
        int fall = slideRate * elapsed * elapsed >> 1;
        if (state == 32) {
            int vy = baseY;
            // Rising ends when baseY + slideRate * t turns positive, at t > 320. The apex is stopX
            // - 20480 * 320 + 64 * 320 * 320 / 2 = stopX - 3276800, which is 50 px up.
            // setOrder(64) then makes that point the new stopX, so the fall starts from rest.
            if (vy + slideRate * elapsed > 0) {
                // apex of the jump reached
                int peak = -vy / slideRate;
                setY(stopX + vy * peak + (slideRate * peak * peak >> 1) - posY);
                landed = true;
                setOrder(64);
            } else {
                rise = vy * elapsed;
            }
        }
        // setY receives the change from the current posY to the curve's position. It can land the
        // entity, which changes state to 262144 during the call.
        if (!landed) {
            int oldY = posY;
            int dy = stopX + rise + fall - posY;
            int oldTicks = elapsed;
            setY(dy);
            // Just landed. If only one edge of the box is over a solid cell and the middle half of
            // the box has no floor, the entity is moved a quarter box width (8 px) and falls again
            // instead of resting on a corner.
            if (state == 262144) {
                TileMap map = screen.map;
                int inset = hitWidth >> 2;
                if (!map.intersectsFlagsBottom(posX + hitOffsetX + inset >> 16, (posY + hitOffsetY >> 16) + 1, hitWidth - (inset << 1) >> 16, hitHeight >> 16, 5)) {
                    boolean leftSolid = (map.getTileFlags(posX + hitOffsetX >> 20, (posY + hitOffsetY + hitHeight >> 16) + 1 >> 4) & 5) != 0;
                    boolean rightSolid = (map.getTileFlags(posX + hitOffsetX + hitWidth >> 20, (posY + hitOffsetY + hitHeight >> 16) + 1 >> 4) & 5) != 0;
                    if (leftSolid ^ rightSolid) {
                        if (leftSolid) {
                            if (!map.intersectsFlagsBottom(posX + hitOffsetX + inset >> 16, (posY + hitOffsetY >> 16) + 1, hitWidth >> 16, hitHeight >> 16, 5)) {
                                posX += inset;
                            }
                        } else if (!map.intersectsFlagsBottom(posX + hitOffsetX - inset >> 16, (posY + hitOffsetY >> 16) + 1, hitWidth >> 16, hitHeight >> 16, 5)) {
                            posX -= inset;
                        }
                        posY = oldY;
                        elapsed = oldTicks;
                        setOrder(64);
                        setY(dy);
                    }
                } else if ((map.getTileFlags((posX >> 16) + (dir == 2 ? -8 : 8) >> TileMap.getTileShift(), (posY >> 16 + TileMap.getCollisionShift()) + 1) & 5) == 0) {
                    setOrder(4);
                    baseSpeed = 17408;
                }
            }
        }
        // Still falling: the first other entity overlapping the box decides the result. Types -2
        // to -5 are hit: type -2 dies at once and counts as a kill, and the others take 200
        // through onHitEx. Any other type ends the scan with no effect.
        if (state == 64) {
            GameObject[] actors = screen.entities;
            for (int idx = 0; idx < actors.length; idx++) {
                GameObject other = actors[idx];
                if (other != this && isWithin(other, 0)) {
                    if (other.type != -3 && other.type != -2 && other.type != -4 && other.type != -5) {
                        return;
                    }
                    if (other.type == -2) {
                        other.health = 0;
                        ((Racer) other).setAnim(16384, 15);
                        screen.addKill(screen.isStage4() && ((Racer) other).braking);
                        return;
                    }
                    ((Racer) other).onHitEx(200, this, 1);
                    return;
                }
            }
        }
    }

    /**
     * Called when an attack animation ends. A buffered press chains 0 to 1, 1 to 4 and, with
     * tierOne, 4 to 3, while attacks 3, 5 and 7 never chain. When the buffered press has no
     * follow-up, the state stays 4096 for one more tick; the next call ends it through clearOrder
     * because pendingCheck is then false.
     */
    private void handleRally() {
        if (aiState != 5 && aiState != 3 && aiState != 7) {
            if (pendingCheck) {
                pendingCheck = false;
                if (lastState == 0) {
                    aiState = 1;
                    beginAction();
                } else if (lastState == 1) {
                    aiState = 4;
                    beginAction();
                } else if (lastState == 4 && tierOne) {
                    aiState = 3;
                    beginAction();
                }
                return;
            }
        }
        clearOrder();
    }

    /**
     * Ends an attack: the low-stance attack 5 returns to 256, and every other kind returns to
     * idle.
     */
    private final void clearOrder() {
        setOrder(aiState == 5 ? 256 : 1);
        aiState = -1;
        pendingCheck = false;
    }

    public final int getBoxWidth() {
        return boundsW;
    }

    /**
     * Moves posY by dy with collision. A downward step is capped at tileSizeFixed. A larger upward
     * step is split into two halves so that collision is checked at both, and the second half is
     * skipped if the first changed state.
     */
    private void setY(int dy) {
        if (dy > tileSizeFixed) {
            dy = tileSizeFixed;
        }
        if (Math.abs(dy) > tileSizeFixed) {
            dy >>= 1;
            int prev = state;
            stepTo(dy);
            if (prev != state) {
                return;
            }
        }
        stepTo(dy);
    }

    /**
     * Applies one vertical step. An upward step is refused if the area's top edge is not 0 and the
     * point half a box height above the new feet would be above it. Going down, floor contact
     * snaps the feet above the floor row and lands the entity. Going up, a ceiling in the top
     * pixel row of the box snaps the box below it and starts a fall.
     */
    private void stepTo(int dy) {
        int ny = posY + dy;
        boolean falling = dy > 0;
        short limit = screen.map.areas[GameScreen.getLevelIndex() * 10 + 1];

        if (limit != 0) {
            int newTop = (ny >> 16) - (hitHeight >> 17);
            if (newTop - limit < 0 && dy < 0) return;
        }

        int safeY = ny;
        TileMap map = screen.map;

        if (falling) {
            if (map.intersectsFlagsBottom(posX + hitOffsetX >> 16, ny + hitOffsetY >> 16, hitWidth >> 16, hitHeight >> 16, 5)) {
                safeY = TileMap.snapDown(ny + hitOffsetY + hitHeight >> 16) - 1 << 16;
                // A disabled entity is stopped by the floor but keeps its state.
                if (!isDisabled()) {
                    setOrder(262144);
                    moveFlags = 0;
                }
            }
        } else {
            if (map.intersectsFlagsTop(posX + hitOffsetX >> 16, ny + hitOffsetY >> 16, hitWidth >> 16, 1, 0)) {
                safeY = (TileMap.snapUp(ny + hitOffsetY >> 16) << 16) + hitHeight;
                if (state != 64) {
                    setOrder(64);
                }
            }
        }

        posY = ny;
        if (safeY != ny) posY = safeY;
    }

    /**
     * Turns left in mid-air while keeping the pose: the mirrored air animation (6 while rising, 7
     * while falling) is played and the old frame restored, clamped to the new animation's last
     * frame. For example, frame 5 with 4 frames gives 3. Air speed is set only if none is set yet.
     */
    private void faceLeft() {
        ArrowButton anim = this.anim;
        if (dir != 1) {
            dir = 1;
            short frame = anim.frame;
            playAnim(state == 32 ? 6 : 7, false, false, ImageBank.MIRRORED);
            int last = anim.frameCount() - 1;
            anim.setFrame(last < frame ? last : frame);
        }
        if (pendingTurn == 0) {
            pendingTurn = -speedStep;
        }
    }

    /**
     * Mirror of faceLeft for the right side.
     */
    private void faceRight() {
        ArrowButton anim = this.anim;
        if (dir != 2) {
            dir = 2;
            short frame = anim.frame;
            playAnim(state == 32 ? 6 : 7, false, false, ImageBank.NORMAL);
            int last = anim.frameCount() - 1;
            anim.setFrame(last < frame ? last : frame);
        }
        if (pendingTurn == 0) {
            pendingTurn = speedStep;
        }
    }

    /**
     * Looks for something to grab while airborne. It scans the cell row three collision rows above
     * the feet, in the facing column and the next two ahead, and returns true after starting a
     * grab state. For steps 1 and 2, with at least two rows to the ground, a flag-4 cell without
     * 0x10 starts a hang (524288) if the cell above lacks flag 4, or 67108864 for a flag-2 cell
     * whose neighbour behind lacks flag 1. A flag-0x10 cell at any step grabs the cell below it.
     */
    public final boolean isFacingAway() {
        int gap = findGroundY() - posY >> 16;
        int rows = gap >> TileMap.getCollisionShift();
        TileMap map = screen.map;
        int tx = posX >> 16 + TileMap.getTileShift();
        int ty = posY >> 16 + TileMap.getCollisionShift();
        for (int step = 0; step <= 2; step++) {
            if (dir == 2) {
                int chkX = tx + step;
                int chkY = ty - 3;
                if (step >= 1 && rows >= 2
                        && (map.getTileFlags(chkX, chkY) & 4) != 0
                        && (map.getTileFlags(chkX, chkY) & 0x10) == 0) {
                    if ((map.getTileFlags(chkX, chkY - 1) & 4) == 0) {
                        targetCellX = chkX;
                        targetCellY = chkY;
                        // The gap is measured from the front top corner of the box (posX + 16 px,
                        // posY - 51 px) to the cell's edge. Only half of it is covered now; the
                        // turning snap of the new state covers the rest next tick.
                        int deltaX = (chkX << 16 + TileMap.getTileShift()) - (posX + (16 << 16));
                        int deltaY = ((chkY << TileMap.getCollisionShift()) - 1 << 16) - (posY - (51 << 16));
                        posX = posX + (16 << 16) + deltaX / 2;
                        snapToGround(posY - (51 << 16) + deltaY / 2);
                        setOrder(524288);
                        moveFlags = 0;
                        return true;
                    }
                    if ((map.getTileFlags(chkX, chkY) & 2) != 0 && (map.getTileFlags(chkX - 1, chkY) & 1) == 0) {
                        targetCellX = chkX;
                        targetCellY = chkY;
                        int deltaX = (chkX << 16 + TileMap.getTileShift()) - posX;
                        int deltaY = ((chkY << TileMap.getCollisionShift()) - 1 << 16) - posY + hitHeight;
                        posX += deltaX / 2;
                        snapToGround(posY + deltaY / 2);
                        setOrder(67108864);
                        moveFlags = 0;
                        return true;
                    }
                } else if ((map.getTileFlags(chkX, chkY) & 0x10) != 0) {
                    targetCellX = chkX;
                    targetCellY = chkY + 1;
                    int deltaX = ((targetCellX << TileMap.getTileShift()) + (TileMap.getTileSize() >> 1) << 16)
                                 - (posX + (16 << 16));
                    int deltaY = ((targetCellY << TileMap.getCollisionShift()) - 1 << 16)
                                 - (posY - (51 << 16));
                    // In the facing column the snap is done at once and turning is cleared.
                    // Further ahead, half the gap is covered and turning stays set, so the handler
                    // snaps next tick.
                    if (step == 0) {
                        posX = posX + (16 << 16) + deltaX;
                        posY = posY - (51 << 16) + deltaY;

                        setOrder((map.getTileFlags(chkX, chkY) & 4) != 0
                                 ? 8388608
                                 : 4194304);

                        anim.setFrame(1);
                        turning = false;
                    } else {
                        posX = posX + (16 << 16) + deltaX / 2;
                        posY = posY - (51 << 16) + deltaY / 2;

                        setOrder((map.getTileFlags(chkX, chkY) & 4) != 0
                                 ? 8388608
                                 : 4194304);
                    }
                    moveFlags = 0;
                    return true;
                }
            } else {
                int chkX = tx - step;
                int chkY = ty - 3;
                if (step >= 1 && rows >= 2
                        && (map.getTileFlags(chkX, chkY) & 4) != 0
                        && (map.getTileFlags(chkX, chkY) & 0x10) == 0) {
                    if ((map.getTileFlags(chkX, chkY - 1) & 4) == 0) {
                        targetCellX = chkX;
                        targetCellY = chkY;
                        int deltaX = ((chkX << TileMap.getTileShift()) + 15 << 16) - (posX - (16 << 16));
                        int deltaY = ((chkY << TileMap.getCollisionShift()) - 1 << 16) - (posY - (51 << 16));
                        posX = posX - (16 << 16) + deltaX / 2;
                        snapToGround(posY - (51 << 16) + deltaY / 2);
                        setOrder(524288);
                        moveFlags = 0;
                        return true;
                    }
                    if ((map.getTileFlags(chkX, chkY) & 2) != 0 && (map.getTileFlags(chkX + 1, chkY) & 1) == 0) {
                        targetCellX = chkX;
                        targetCellY = chkY;
                        int deltaX = ((chkX << TileMap.getTileShift()) + 15 << 16) - posX;
                        int deltaY = ((chkY << TileMap.getCollisionShift()) - 1 << 16) - posY + hitHeight;
                        posX += deltaX / 2;
                        snapToGround(posY + deltaY / 2);
                        setOrder(67108864);
                        moveFlags = 0;
                        return true;
                    }
                } else if ((map.getTileFlags(chkX, chkY) & 0x10) != 0) {
                    targetCellX = chkX;
                    targetCellY = chkY + 1;
                    int deltaX = ((targetCellX << TileMap.getTileShift()) + (TileMap.getTileSize() >> 1) << 16)
                                 - (posX - (16 << 16));
                    int deltaY = ((targetCellY << TileMap.getCollisionShift()) - 1 << 16)
                                 - (posY - (51 << 16));
                    if (step == 0) {
                        posX = posX - (16 << 16) + deltaX;
                        posY = posY - (51 << 16) + deltaY;

                        setOrder((map.getTileFlags(chkX, chkY) & 4) != 0
                                 ? 8388608
                                 : 4194304);

                        anim.setFrame(1);
                        turning = false;
                    } else {
                        posX = posX - (16 << 16) + deltaX / 2;
                        posY = posY - (51 << 16) + deltaY / 2;

                        setOrder((map.getTileFlags(chkX, chkY) & 4) != 0
                                 ? 8388608
                                 : 4194304);
                    }
                    moveFlags = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles flag-8 cells. A falling entity whose feet are over three connected flag-8 cells
     * within the area's columns enters 131072, centred on them. In 131072 the entity falls again
     * when the cell under the feet loses flag 8. Returns true whenever it changed state.
     */
    public final boolean tryJump() {
        int tx = posX >> 16 + TileMap.getTileShift();
        int ty = posY + hitOffsetY + hitHeight >> 16 + TileMap.getCollisionShift();
        TileMap map = screen.map;
        int id = GameScreen.getLevelIndex();
        short[] bounds = map.areas;
        // Column limits of the area, from map.areas at level * 10 + 2 (right) and level * 10
        // (left), converted to tile columns.
        int maxC = bounds[id * 10 + 2] >> TileMap.getTileShift();
        int minC = bounds[id * 10 + 0] >> TileMap.getTileShift();
        if (state == 64 && (map.getTileFlags(tx, ty) & 8) != 0) {
            // needs three connected cells of this kind
            int streak = 1;
            int leftmost = tx;
            int left = tx - 1;
            while (left >= minC && streak < 3 && (map.getTileFlags(left, ty) & 8) != 0) {
                leftmost = left;
                streak++;
                left--;
            }
            int right = tx + 1;
            while (right <= maxC && streak < 3 && (map.getTileFlags(right, ty) & 8) != 0) {
                streak++;
                right++;
            }
            // Centred on the run: leftmost column plus one and a half tiles. With 16 px tiles
            // (shift 4) that is 3 << 3 = 24 px.
            if (streak == 3) {
                posX = (leftmost << TileMap.getTileShift()) + (3 << TileMap.getTileShift() - 1) << 16;
                setOrder(131072);
                return true;
            }
            return false;
        }
        if (state == 131072 && (map.getTileFlags(tx, ty) & 8) == 0) {
            pendingTurn = 0;
            setOrder(64);
            return true;
        }
        return false;
    }

    /**
     * Tackle check against lastTargetId. It is true only if the target is valid, within one
     * collision size vertically and closer than 40 px horizontally, with the two facing each other
     * and the target in front. An invalid target clears lastTargetId, and any exception from the
     * lookup or checks gives false.
     */
    private boolean tryClimbCheck() {
        try {
            Sprite target = screen.getEntity(lastTargetId);
            if (target.isDisabled() || target.isDead() || !target.visible) {
                lastTargetId = -129;
                return false;
            }
            int dx = target.posX - posX;
            int dy = Math.abs(target.posY - posY) >> 16;
            if (dy >= TileMap.getCollisionSize()
                    || (dir != 2 || target.dir != 1 || dx <= 0) && (dir != 1 || target.dir != 2 || dx >= 0)
                    || Math.abs(dx) >= 40 << 16) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns key events, given as bit masks, into moveFlags bits and attack starts. Going by how
     * the handlers use them, moveFlags bit 1 is left, 2 is right, 8 is up and 4 is down. Each
     * group of event bits is acted on only in the states in its mask. Handled attack and special
     * keys are cleared in GameCanvas, so one press acts once.
     */
    public final void handleEvent(int event) {
        if (GameScreen.isBossArea() && state == 8192) return;

        if (GameScreen.isBossArea() && (screen.boss.state == 32768
                                       || screen.boss.state == 16384)) {
            return;
        }

        // Attack key. After the heavy move it starts attack 7 and hits targetId. With canTackle
        // and a valid tackle target it tackles instead. Otherwise, in the low states or states 1
        // to 16 and 2048 (mask 0x81f), a press 600 or more after the last attack starts a fresh
        // one, 200 to 599 buffers a chain, and under 200 is ignored. During an attack, a press
        // after 200 is buffered for handleRally.
        if ((event & 0x1020) != 0) {
            boolean groundState = (state & 0x81f) != 0;
            if (state == 1073741824) {
                aiState = 7;
                beginAction();
                screen.getEntity(targetId).onHit(computeDamage(), this);
                attackTickCount = 4000;
            }
            if (canTackle && tryClimbCheck() && !isFighting() && aiState != 3) {
                aiState = 8;
                beginAction();
                screen.getEntity(lastTargetId).onHit(computeDamage(), this);
                lastTargetId = -129;
            } else if (state != 4096) {
                if (isFighting() || groundState) {
                    if (actionTimer >= 600) {
                        pendingCheck = false;
                        setStance(isFighting());
                    } else if (actionTimer >= 200) {
                        pendingCheck = true;
                        setStance(isFighting());
                    }
                }
            } else if (state == 4096 && actionTimer >= 200) {
                pendingCheck = true;
            }
            GameCanvas.clearKeyState(4128);
            return;
        }

        // Special key: in states 1 to 16 it enters 2048 if at least 800 have passed since 2048 was
        // last entered.
        if ((event & 0x400) != 0) {
            boolean reacting = (state & 0x1f) != 0;
            if (reacting && state != 2048 && chaseTimer >= 800) {
                setOrder(2048);
            }
            GameCanvas.clearKeyState(1024);
            return;
        }

        // Left and right exclude each other; setting one clears the other and down. In the heavy
        // move a press toward the facing side is dropped.
        if ((event & 0x8010) != 0) {
            if ((state & 0x3cce0b3f) != 0) {
                moveFlags = (byte) (moveFlags | 1);
                moveFlags = (byte) (moveFlags & ~2);
                moveFlags = (byte) (moveFlags & ~4);
            }
            if (state == 1073741824 && dir == 1) {
                moveFlags = (byte) (moveFlags & ~1);
            }
        } else if ((event & 0x10040) != 0) {
            if ((state & 0x3cce0b3f) != 0) {
                moveFlags = (byte) (moveFlags | 2);
                moveFlags = (byte) (moveFlags & ~1);
                moveFlags = (byte) (moveFlags & ~4);
            }
            if (state == 1073741824 && dir == 2) {
                moveFlags = (byte) (moveFlags & ~2);
            }
        }

        // Up and down exclude each other, each clearing the other, within their own sets of
        // states.
        if ((event & 0x2004) != 0) {
            if ((state & 0x3fc80b1f) != 0) {
                moveFlags = (byte) (moveFlags | 8);
                moveFlags = (byte) (moveFlags & ~4);
            }
        } else if ((event & 0x4100) != 0 && (state & 0xdca091f) != 0) {
            moveFlags = (byte) (moveFlags | 4);
            moveFlags = (byte) (moveFlags & ~8);
        }

        // Events 2 and 8 set up together with left or right. Any other event returns here, so the
        // down clear at the end follows only those two.
        if ((event & 2) != 0) {
            if ((state & 0x30000b3f) == 0) return;
            moveFlags = (byte) (moveFlags | 8);
            moveFlags = (byte) (moveFlags | 1);
            moveFlags = (byte) (moveFlags & ~2);
        } else {
            if ((event & 8) == 0 || (state & 0x30000b3f) == 0) return;
            moveFlags = (byte) (moveFlags | 8);
            moveFlags = (byte) (moveFlags | 2);
            moveFlags = (byte) (moveFlags & ~1);
        }
        moveFlags = (byte) (moveFlags & ~4);
    }

    public final void setOrder(int id) {
        // The mirrored animation is used when facing left (dir 1).
        int dirVariant = dir == 1 ? ImageBank.MIRRORED : ImageBank.NORMAL;
        // animation numbers index animTable
        switch (id) {
            case 1:
                playAnim(0, false, true, dirVariant);
                pendingTurn = 0;
                frameCounter = 0;
                break;
            case 2:
                playAnim(1, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 4:
                playAnim(2, true, false, dirVariant);
                pendingTurn = 0;
                baseSpeed = 8704;
                break;
            case 8:
                playAnim(3, true, true, dirVariant);
                pendingTurn = 0;
                baseSpeed = 8704;
                break;
            case 16:
                playAnim(4, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 32:
                playAnim(6, true, false, dirVariant);
                markX = posY;
                stopX = posY;
                break;
            // markX is kept when coming from a jump, so isPastTarget measures from the take-off
            // height, while stopX always restarts the fall curve at the current height.
            case 64:
                if ((state != 32) && (state != 64)) {
                    markX = posY;
                }
                stopX = posY;
                playAnim(7, true, false, dirVariant);
                break;
            case 128:
                playAnim(19, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 256:
                playAnim(20, false, true, dirVariant);
                pendingTurn = 0;
                break;
            case 512:
                playAnim(21, true, false, dirVariant);
                pendingTurn = 0;
                break;
            // Standing up is refused under a ceiling. If a 32 px wide strip at head height (51 px
            // above the feet) hits a wall, the method returns without changing state, elapsed or
            // the box.
            case 1024: {
                int px = posX - (16 << 16) >> 16;
                int py = posY - (51 << 16) >> 16;
                TileMap map = screen.map;
                if (!map.intersectsFlagsTop(px, py, 32, 1, 0)) {
                    playAnim(19, true, false, dirVariant);
                    pendingTurn = 0;
                    frameCounter = 0;
                    break;
                }
                return;
            }
            case 2048:
                chaseTimer = 0;
                playAnim(34, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 16384:
                playAnim(35, true, false, dirVariant);
                pendingTurn = 0;
                break;
            // The same ceiling test guards the take-off into 65536.
            case 65536: {
                int px = posX - (16 << 16) >> 16;
                int py = posY - (51 << 16) >> 16;
                TileMap map = screen.map;
                if (!map.intersectsFlagsTop(px, py, 32, 1, 0)) {
                    pendingTurn = 0;
                    playAnim(5, true, false, dirVariant);
                    break;
                }
                return;
            }
            case 131072:
                GameCanvas.getInstance().playSound(22, 1);
                playAnim(8, true, true, dirVariant);
                pendingTurn = 0;
                break;
            case 262144:
                playAnim(9, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 524288:
                turning = true;
                playAnim(10, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 1048576:
                playAnim(11, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 2097152:
                playAnim(12, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 4194304:
                turning = true;
                playAnim(13, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 8388608:
                turning = true;
                playAnim(14, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 16777216:
                playAnim(15, true, false, dirVariant);
                pendingTurn = 0;
                break;
            case 33554432:
                playAnim(16, true, false, dirVariant);
                pendingTurn = 0;
                break;
            // Animation 18 is shown paused on the first frame of the half picked by hasFlag; state
            // 134217728 starts one frame later with the animation running.
            case 67108864:
                turning = true;
                playAnim(18, false, false, dirVariant);
                anim.setFrame(hasFlag ? 4 : 0);
                anim.playing = false;
                pendingTurn = 0;
                break;
            case 134217728:
                playAnim(18, false, false, dirVariant);
                anim.setFrame(hasFlag ? 5 : 1);
                pendingTurn = 0;
                break;
            case 268435456:
                playAnim(22, true, false, dirVariant);
                pendingTurn = 0;
                baseSpeed = 8704;
                break;
            case 536870912:
                playAnim(23, true, false, dirVariant);
                pendingTurn = 0;
                baseSpeed = 8704;
                break;
            case 1073741824:
                chaseTimer = 0;
                playAnim(36, true, false, dirVariant);
                pendingTurn = 0;
                break;
            default:
                break;
        }
        // Every accepted id becomes the state, including ids with no case. elapsed restarts, so
        // applyMovement and the time-based handlers measure from this moment.
        state = id;
        elapsed = 0;
        // Box height is 32 px while fighting, grows to 65 px with boxY at 0, 51 px below standing, in the
        // 0xc80000 states, is 51 px standing, and is 0 in the 0x1000000 and 0x2000000 states. pxY
        // and pxH copy the fixed-point values in whole pixels and must be refreshed on every
        // change.
        if (isFighting()) {
            hitOffsetY = -(32 << 16);
            hitHeight = 32 << 16;
        } else if (isPushing()) {
            hitOffsetY = 0;
            hitHeight = 65 << 16;
        } else if (!isHolding() && !isBracing()) {
            hitOffsetY = -(51 << 16);
            hitHeight = 51 << 16;
        } else {
            hitHeight = 0;
        }
        boundsY = hitOffsetY >> 16;
        boundsH = hitHeight >> 16;
    }

    public final void reset() {
        setOrder(1);
    }

    /**
     * Looks up the animation id in animTable; ag must be a valid index into it.
     */
    private final void playAnim(int ag, boolean restart, boolean loop, int dirVariant) {
        anim.play(animTable[ag], restart, loop, dirVariant);
    }

    /**
     * Starts the hit reaction, state 8192, directly rather than through setOrder, so the box and
     * elapsed are left as they are. dist is the damage, doubled by some callers: under 400 gives
     * 300, up to 800 gives 500, and more gives 800. For example, 230 doubled to 460 gives 500.
     * Only pendingAction 11 to 14 change the animation.
     */
    private void handleSpin2(int dist) {
        int dirVariant = dir == 1 ? ImageBank.MIRRORED : ImageBank.NORMAL;

        idleLimit = dist < 400 ? 300 : dist <= 800 ? 500 : 800;
        state = 8192;
        // Mode 2 lasts 1000 in updateMode.
        setMode((byte) 2);
        if (pendingAction == 11) {
            aiTickCount = 0;
            playAnim(30, true, false, dirVariant);
            pendingTurn = 0;
        } else if (pendingAction == 12) {
            aiTickCount = 0;
            playAnim(31, true, false, dirVariant);
            pendingTurn = 0;
        } else if (pendingAction == 13) {
            aiTickCount = 0;
            playAnim(32, true, false, dirVariant);
            pendingTurn = 0;
        } else if (pendingAction == 14) {
            aiTickCount = 0;
            playAnim(33, true, false, dirVariant);
            pendingTurn = 0;
        }
    }

    /**
     * Prepares an attack from a key press. In the low stance, attack 5 is queued with the 32 px
     * box. Standing, a buffered press chains at once through handleRally; otherwise attack 0 is
     * queued, and the box becomes 51 px. Queued attacks start in the next update through
     * pendingMove. beginAction sets state 4096 without setOrder, so the box set here stays for the
     * attack.
     */
    private void setStance(boolean alert) {
        if (alert) {
            pendingMove = true;
            aiState = 5;
            hitOffsetY = -(32 << 16);
            hitHeight = 32 << 16;
        } else {
            if (pendingCheck) {
                handleRally();
            } else {
                pendingMove = true;
                aiState = 0;
            }
            hitOffsetY = -(51 << 16);
            hitHeight = 51 << 16;
        }
        boundsY = hitOffsetY >> 16;
        boundsH = hitHeight >> 16;
    }

    /**
     * Starts an attack of kind aiState: state 4096 is set directly, the hit box and lunge trackers
     * are reset, and the kind chooses the animation and sound. With aiState -1 it stops after
     * entering 4096, keeping the current animation and lastState. Kinds without a case, such as 2,
     * play nothing but are still recorded in lastState.
     */
    private final void beginAction() {
        actionTimer = 0;
        state = 4096;
        lastSpawnFrame = -1;
        lastPushFrame = -1;
        int dirVariant = dir == 1 ? ImageBank.MIRRORED : ImageBank.NORMAL;
        if (aiState == -1) {
            return;
        }
        if (aiState == 5) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(26, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 0) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(24, true, false, dirVariant);
        } else if (aiState == 1) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(25, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 3) {
            GameCanvas.getInstance().playSound(17, 1);
            actionTimer = 0;
            playAnim(27, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 4) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(28, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 6) {
            actionTimer = 0;
            playAnim(37, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 7) {
            GameCanvas.getInstance().playSound(17, 1);
            actionTimer = 0;
            playAnim(38, true, false, dirVariant);
            pendingTurn = 0;
        } else if (aiState == 8) {
            actionTimer = 0;
            playAnim(29, true, false, dirVariant);
            pendingTurn = 0;
        }
        lastState = aiState;
    }

    /**
     * Applies a hit from sprite a. In state 2048, hits from attackers that are not special follow
     * their own rules by attacker type. In every other case damage is applied first, then the
     * reaction is picked by attacker type and by state. Health never goes below 0: a hit at least
     * equal to health sets it to 0 and starts death or, in some grab states, a fall.
     */
    public final void onHit(int dmg, Sprite a) {
        short hitKind = a.type;
        // Special attackers are types 20, 21, 22, 25, 28, 29, 30, 31, -14, -15 and -16.
        boolean special = (hitKind == 25
                       || hitKind == 28
                       || hitKind == 20
                       || hitKind == 21
                       || hitKind == 22)
                       | (hitKind == 31
                       || hitKind == 30
                       || hitKind == 29
                       || hitKind == -15
                       || hitKind == -16
                       || hitKind == -14);
        if (state == 2048 && !special) {
            if (a.type != -3 && a.type != -2 && a.type != -4 && a.type != -5) {
                if (a.type == 0) {
                    // Attackers of types 0 to 2 are blocked with sound 21 when isSpinning is true
                    // and the attacker's action matches the test for its type; otherwise damage,
                    // knockback and a reaction follow.
                    if (((Controllable) a).action == 1 && isSpinning()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    if (health <= dmg) {
                        health = 0;
                        setOrder(16384);
                    } else {
                        health = health - dmg;
                    }
                    pendingAction = (byte) (isFighting() ? 13 : 11);
                    pushSpeed = 20 << 16;
                    setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                    handleSpin2(dmg << 1);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                if (a.type == 1) {
                    if (((Controllable) a).action != 0 && isSpinning()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    if (health <= dmg) {
                        health = 0;
                        setOrder(16384);
                    } else {
                        health = health - dmg;
                    }
                    pendingAction = (byte) (isFighting() ? 13 : 11);
                    if (((Controllable) a).action == 0) {
                        // Knockback falls with distance: 66 px (56 when isSpinning) minus the gap,
                        // so an attacker 20 px away pushes 46 px.
                        pushSpeed = (isSpinning() ? 56 << 16 : 66 << 16) - Math.abs(a.posX - posX);
                    } else {
                        pushSpeed = 15 << 16;
                    }
                    setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                    handleSpin2(dmg);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                if (a.type == 2) {
                    if (((Controllable) a).action != 2 && isSpinning()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    if (health <= dmg) {
                        health = 0;
                        setOrder(16384);
                    } else {
                        health = health - dmg;
                    }
                    pendingAction = (byte) (isFighting() ? 13 : 11);
                    pushSpeed = 20 << 16;
                    setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                    handleSpin2(dmg);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                // Types -20/-21, -17/-18 and -22/-23 push with a sign set by their type. For the
                // first two pairs, a hit arriving while the entity faces the matching side does no
                // damage, and -20 or -21 then add 5 to kills. Other types do nothing here.
                int push;
                if (a.type != -20 && a.type != -21) {
                    if (a.type != -17 && a.type != -18) {
                        if (a.type != -22 && a.type != -23) {
                            return;
                        }
                        if (health <= dmg) {
                            health = 0;
                            setOrder(16384);
                        } else {
                            health = health - dmg;
                        }
                        pendingAction = (byte) (isFighting() ? 13 : 11);
                        pushSpeed = 20 << 16;
                        push = a.type == -22 ? -pushSpeed : pushSpeed;
                    } else {
                        if (a.type == -17 && dir == 2 || a.type == -18 && dir == 1) {
                            return;
                        }
                        if (health <= dmg) {
                            health = 0;
                            setOrder(16384);
                        } else {
                            health = health - dmg;
                        }
                        pendingAction = 11;
                        pushSpeed = 10 << 16;
                        push = a.type == -17 ? -pushSpeed : pushSpeed;
                    }
                } else {
                    if (a.type == -20 && dir == 2 || a.type == -21 && dir == 1) {
                        kills += 5;
                        return;
                    }
                    if (health <= dmg) {
                        health = 0;
                        setOrder(16384);
                    } else {
                        health = health - dmg;
                    }
                    pendingAction = 11;
                    pushSpeed = 10 << 16;
                    push = a.type == -20 ? -pushSpeed : pushSpeed;
                }
                setPush(push);
                handleSpin2(dmg);
                return;
            }
            // Types -2 to -5: an attacker at least 16 px lower deals its damage, with a reaction
            // timed from double the damage. Otherwise the hit is deflected with sound 21, dir ends
            // opposite to the attacker's dir, and 2048 restarts when that changed the direction.
            boolean far = (a.posY - posY >> 16) >= 16;
            if (far) {
                if (health <= dmg) {
                    health = 0;
                    setOrder(16384);
                } else {
                    health = health - dmg;
                }
                pendingAction = 11;
                setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                handleSpin2(dmg << 1);
                GameCanvas.getInstance().playSound(0, 1);
                GameCanvas.getInstance().vibrate(100);
                return;
            }
            if (a.dir == 1) {
                if (dir == 1) {
                    dir = 2;
                    setOrder(2048);
                } else {
                    dir = 2;
                }
                GameCanvas.getInstance().playSound(21, 1);
                return;
            }
            if (dir == 2) {
                dir = 1;
                setOrder(2048);
            } else {
                dir = 1;
            }
            GameCanvas.getInstance().playSound(21, 1);
            return;
        }
        GameCanvas.getInstance().playSound(0, 1);
        GameCanvas.getInstance().vibrate(100);
        // Lethal hit: in states 131072, 524288, 1048576, 2097152, 4194304 and 8388608 (mask
        // 0xfa0000) the entity falls instead of dying; updateRecovery starts death on the next
        // tick, once the state is 64.
        if (health <= dmg) {
            health = 0;
            if ((state & 0xfa0000) != 0) {
                setOrder(64);
            } else {
                setOrder(16384);
            }
        } else {
            health = health - dmg;
        }
        int dx = posX - a.posX;
        // guarding covers the low states; grounded covers states 1 to 16.
        boolean guarding = (state & 0x30000300) != 0;
        boolean grounded = (state & 0x1f) != 0;
        if (state != 8192) {
            try {
                // Heavy special attackers: outside the low, ground, 262144, 65536 and 2048 states,
                // the entity is knocked back at half air speed when isWalking or isStanding.
                // Inside those states, a reaction starts only if 1000 have passed since the last
                // one.
                if (hitKind == 25 || hitKind == 28 || hitKind == 20 || hitKind == 21 || hitKind == 22) {
                    GameCanvas.getInstance().playSound(12, 1);
                    GameCanvas.getInstance().vibrate(100);
                    if (!guarding && !grounded && !isGuarding() && !isOverdrive() && state != 2048) {
                        if (!isWalking() && !isStanding()) {
                            return;
                        }
                        pendingTurn = dir == 1 ? (speedStep >> 1) : -(speedStep >> 1);
                        setOrder(64);
                        return;
                    }
                    if (aiTickCount >= 1000) {
                        pendingAction = (byte) (guarding ? 13 : 11);
                        pushSpeed = 20 << 16;
                        setPush(dx >= 0 ? pushSpeed : -pushSpeed);
                        handleSpin2(dmg);
                        return;
                    }
                    return;
                }
                // Types 26 and 23 knock a climbing entity (67108864 or 134217728) off to the
                // right; types 27 and 24 knock it off to the left.
                if (hitKind == 26 || hitKind == 23) {
                    GameCanvas.getInstance().playSound(12, 1);
                    GameCanvas.getInstance().vibrate(100);
                    if ((state & 0xc000000) != 0) {
                        pendingTurn = speedStep >> 1;
                        posX += hitWidth >> 1;
                        dir = 2;
                        setOrder(64);
                    }
                } else if (hitKind == 27 || hitKind == 24) {
                    GameCanvas.getInstance().playSound(12, 1);
                    GameCanvas.getInstance().vibrate(100);
                    if ((state & 0xc000000) != 0) {
                        pendingTurn = -(speedStep >> 1);
                        posX -= hitWidth >> 1;
                        dir = 1;
                        setOrder(64);
                    }
                } else {
                    // Types 0 to 2: airborne entities just fall, and others get a reaction unless
                    // already dying. Type 1 sets the push by its action: 0 by distance as above, 1
                    // gives 15 px, 2 gives 10 px, and 3 or 4 give 5 px. Other actions keep the old
                    // pushSpeed.
                    if (a.type == 0) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setOrder(64);
                                return;
                            }
                            pendingAction = (byte) (isFighting() ? 13 : 11);
                            pushSpeed = 0;
                            setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                            handleSpin2(dmg);
                        }
                        return;
                    }
                    if (a.type == 1) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setOrder(64);
                                return;
                            }
                            byte act = ((Controllable) a).action;
                            pendingAction = (byte) (isFighting() ? 13 : 11);
                            if (act == 0) {
                                pushSpeed = (isSpinning() ? 56 << 16 : 66 << 16) - Math.abs(a.posX - posX);
                            } else if (act == 1) {
                                pushSpeed = 15 << 16;
                            } else if (act == 2) {
                                pushSpeed = 10 << 16;
                            } else if (act == 3 || act == 4) {
                                pushSpeed = 5 << 16;
                            }
                            setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                            handleSpin2(dmg);
                        }
                        return;
                    }
                    if (a.type == 2) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setOrder(64);
                                return;
                            }
                            pendingAction = (byte) (isFighting() ? 13 : 11);
                            pushSpeed = 0;
                            setPush(a.dir == 2 ? pushSpeed : -pushSpeed);
                            handleSpin2(dmg);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
            }
            // Hits not handled above: in a low state, an entity whose dir differs from the
            // attacker's reacts with 13 (pushed away only by types -2 to -5), and otherwise with
            // 14. A ground entity picks 11 or 12 by direction and attacker type. Both need 1000
            // since the last reaction.
            if (guarding && aiTickCount >= 1000) {
                if (dir != a.dir) {
                    pendingAction = 13;
                    if (a.type == -3 || a.type == -2 || a.type == -4 || a.type == -5) {
                        setPush(dx > 0 ? pushSpeed : -pushSpeed);
                    }
                } else {
                    pendingAction = 14;
                }
                handleSpin2(dmg);
                return;
            }
            if (grounded && aiTickCount >= 1000) {
                if (dir != a.dir) {
                    pendingAction = (byte) (a.type != -17 && a.type != -20 && a.type != -22 ? 11 : 12);
                    if (a.type == -3 || a.type == -2 || a.type == -4 || a.type == -5) {
                        setPush(dx > 0 ? pushSpeed : -pushSpeed);
                    }
                } else {
                    pendingAction = (byte) (a.type != -17 && a.type != -20 && a.type != -22 ? 12 : 11);
                }
                handleSpin2(dmg);
                return;
            }
            // Hanging or holding (mask 0xc80000: 524288, 4194304, 8388608): the hit sets the move
            // bit for the side opposite the facing direction, so the state handler jumps off that
            // way next tick.
            if ((state & 0xc80000) != 0) {
                if (dir == 1) {
                    moveFlags = (byte) (moveFlags | 2);
                    moveFlags = (byte) (moveFlags & ~1);
                    return;
                }
                moveFlags = (byte) (moveFlags | 1);
                moveFlags = (byte) (moveFlags & ~2);
                return;
            }
            pushSpeed = 0;
        }
    }

    /**
     * Pushes horizontally by dx. If a zero-width probe at the centre of the shifted box (hitWidth
     * minus twice half of it) finds no floor, the push grows by half the box width so the entity
     * clears the edge: a 20 px push with a 32 px box becomes 36 px.
     */
    private void setPush(int dx) {
        int nx = posX + dx;
        TileMap map = screen.map;
        int off = hitWidth / 2;
        if (!map.intersectsFlagsBottom(nx + hitOffsetX + off >> 16, (posY + hitOffsetY >> 16) + 1, hitWidth - (off << 1) >> 16, hitHeight >> 16, 5)) {
            moveHorizontally(dx >= 0 ? dx + off : dx - off);
            return;
        }
        moveHorizontally(dx);
    }

    /**
     * True when screen.boss faces the other way from this entity and lies on the side this entity
     * faces; a dx of 0 counts when facing right.
     */
    private boolean isSpinning() {
        Sprite e = screen.boss;
        int dx = e.posX - posX;
        if (dir != e.dir && (dir == 2 && dx >= 0 || dir == 1 && dx < 0)) {
            return true;
        }
        return false;
    }

    /**
     * Base damage by attack kind plus 30 per strength level: kind 3 at level 2 gives 800 + 60 =
     * 860.
     */
    int computeDamage() {
        int mul = GameCanvas.getStrengthLevel();
        int base;
        switch (aiState) {
            case 0:
                base = 200;
                break;
            case 1:
                base = 100;
                break;
            case 3:
                base = 800;
                break;
            case 4:
                base = 300;
                break;
            case 5:
                base = 200;
                break;
            case 7:
                base = 800;
                break;
            case 8:
                base = 800;
                break;
            default:
                base = 100;
                break;
        }
        return base + mul * 30;
    }

    /**
     * Returns the attack kind only while state 4096 runs, and -1 in every other state.
     */
    public final byte getAction() {
        if (state == 4096) {
            return aiState;
        }
        return -1;
    }

    /**
     * Finds the first entity of types -2 to -5 that is alive, visible, not disabled, dead or
     * attacking, and facing this entity from the side it faces. It must be within one collision
     * size vertically and 38 px horizontally, and types -2 and -3 count only when damaged. Its
     * index is stored in targetId.
     */
    private boolean hasCloseAlly() {
        GameObject[] ents = screen.entities;
        for (int idx = 0; idx < ents.length; idx++) {
            Sprite e = ents[idx];
            if ((e.type == -2 || e.type == -3 || e.type == -4 || e.type == -5) && !((Racer) e).isAttacking()
                    && e != this && e.alive && !e.isDisabled() && !e.isDead() && e.visible
                    && (e.type != -2 && e.type != -3 || e.health != e.maxHealth)) {
                int dx = e.posX - posX;
                int dy = Math.abs(e.posY - posY) >> 16;
                if (dy < TileMap.getCollisionSize()
                        && (dir == 2 && e.dir == 1 && dx > 0 || dir == 1 && e.dir == 2 && dx < 0)
                        && Math.abs(dx) < 38 << 16) {
                    targetId = e.index;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only while pathBlocked, when threshold is below fleeMinX while facing left, or above
     * fleeMaxX while facing right.
     */
    public final boolean isLeftOf(int threshold) {
        if (pathBlocked && (dir == 1 && threshold < fleeMinX || dir == 2 && threshold > fleeMaxX)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the limits isLeftOf uses and enables the check until clearFlee.
     */
    public final void setFlee(int minX, int maxX) {
        fleeMinX = minX;
        fleeMaxX = maxX;
        pathBlocked = true;
    }

    public final void clearFlee() {
        pathBlocked = false;
    }

    /**
     * States 4 and 16.
     */
    private boolean isMelee() {
        return (state & 0x14) != 0;
    }

    /**
     * True in the low states, during a low hit reaction (8192 with 13 or 14), or when isStunned
     * and attack 5 is running.
     */
    public final boolean isFighting() {
        if ((state & 0x30000300) == 0
                && (state != 8192 || pendingAction != 13 && pendingAction != 14)
                && (!isStunned() || getAction() != 5)) {
            return false;
        }
        return true;
    }

    private boolean isOverdrive() {
        return state == 65536;
    }

    public final boolean isAirborne() {
        return (state & 0x60) != 0;
    }

    /**
     * True while rising, or while falling and still above markX, the take-off height (a smaller
     * posY is higher).
     */
    public final boolean isPastTarget() {
        if (state != 32 && (state != 64 || posY >= markX)) {
            return false;
        }
        return true;
    }

    private boolean isGuarding() {
        return state == 262144;
    }

    public final boolean isSpecial() {
        return (state & 0xc000000) != 0;
    }

    public final boolean isPushing() {
        return (state & 0xc80000) != 0;
    }

    public final boolean isCharging() {
        return (state & 0x2c00000) != 0;
    }

    public final boolean isSprinting() {
        return (state & 0x1000000) != 0;
    }

    private boolean isHolding() {
        return (state & 0x1000000) != 0;
    }

    private boolean isBracing() {
        return (state & 0x2000000) != 0;
    }

    /**
     * States 524288, 4194304, 8388608, 16777216 and 33554432.
     */
    public final boolean isHanging() {
        return (state & 0x3c80000) != 0;
    }

    public final boolean isHeavy() {
        return state == 1073741824;
    }

    /**
     * True once the dying sequence has finished and hidden the entity.
     */
    public final boolean isExpired() {
        return state == 32768 && !visible;
    }

    /**
     * Clears both timers and returns the mode to 0.
     */
    private void resetTimers() {
        modeTimer = 0;
        regenTimer = 0;
        setMode((byte) 0);
    }

    private void setMode(byte mode) {
        this.mode = mode;
        modeTimer = 0;
    }

    /**
     * Mode 2 holds for 1000 after setMode(2). Otherwise the mode is recomputed each tick: 1 below
     * a quarter of maxHealth (under 1500 of 6000), else 0.
     */
    private void updateMode(int dt) {
        if (mode == 2) {
            modeTimer += dt;
            if (modeTimer < 1000) return;

            setMode((byte) 0);
            return;
        }
        byte phase = health < 25 * maxHealth / 100 ? (byte) 1 : (byte) 0;
        setMode(phase);
    }

    /**
     * Starts death when health reaches 0 outside the grab states in mask 0xfa0000, and does
     * nothing in the dying states. While screen.player is below its maxHealth, every 800 adds 100
     * plus 20 per healing level to this entity's health. If screen.player is then at full health,
     * health is set to screen.player.maxHealth, a health alert is raised and the mode returns to
     * 0.
     */
    private void updateRecovery(int dt) {
        if (state == 16384) return;
        if (state == 32768) return;

        if (health <= 0) {
            if ((state & 0xfa0000) == 0) {
                setOrder(16384);
            }
            return;
        }
        if (screen.player.health < screen.player.maxHealth) {
            regenTimer += dt;
            if (regenTimer >= 800) {
                health = health + (100 + GameCanvas.getHealingLevel() * 20);
                regenTimer = 0;
                if (screen.player.health >= screen.player.maxHealth) {
                    health = screen.player.maxHealth;
                    screen.setHealthAlert((byte) 1);
                    setMode((byte) 0);
                }
            }
        }
    }

    /**
     * True once kills reaches maxKills; getKills then reports maxKills instead of the raw count.
     */
    public final boolean isMaxedKills() {
        return kills >= maxKills;
    }

    public final int getKills() {
        if (isMaxedKills()) {
            return maxKills;
        }
        return kills;
    }
}
