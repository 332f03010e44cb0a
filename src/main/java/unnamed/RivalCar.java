/*
 * Runs one rival car: it sets up the car for its kind, picks a behaviour state each tick, turns
 * that state into animations and movement, reacts to hits, and draws an aim marker and a power
 * bar. onIdle is the per-tick entry. It ticks the sequencer and applies any slide queued by
 * startSlide. It calls updateStep, which runs updateIdle and then decideMove or handleWait through
 * setAction, and it finally moves the car by the stance bits that states 3 and 4 set. The fields
 * state, timer, stance, command, busy and dashing are shared by all of these steps. A timer left
 * below zero makes the next updateIdle pick a new state, and busy or dashing hold off any new
 * animation until the current one ends. onHit and pushBack start hit reactions from outside, and
 * onFinish removes or respawns the car once its knock-out animation has played.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Positions, ranges, hit boxes and speeds are in 16.16 fixed point, as the many >> 16 conversions
 * to pixels show; for example 3276800 is 50 px.
 */
public final class RivalCar extends GameObject {
   /**
    * initState reads each table by index: 0 gives maxFuel, 1 waitTime, 2 idleAnim, 4 runRange, 5
    * edgeRange, 6 nearRange, 7 chaseRange, 8 sightRange and 9 stepSpeed; only rollSpeeds[3] is
    * read, as the wait cap in decideMove.
    */
   private static final int[] baseSpeeds = new int[]{1600, 1500, 400, 1000, 2621440, 2621440, 1310720, 9175040, 5242880, 2560};
   /**
    * Used for kinds 14 and 15; its zero entries give those cars a zero wait time, edge range and
    * step speed.
    */
   private static final int[] jumpSpeeds = new int[]{1000, 0, 0, 0, 2949120, 0, 1310720, 4587520, 20971520, 0};
   private static final int[] rollSpeeds = new int[]{2000, 2000, 400, 1000, 3276800, 2621440, 1310720, 9175040, 3932160, 3072};
   /**
    * Animation table chosen by kind; entries are passed to the sequencer and to
    * Sequencer.ticksFor, so an index picks both the clip and its duration.
    */
   private short[] animFrames;
   public int kind;
   private int aimX;
   private int aimY;
   /**
    * Behaviour state written by setAction (0 to 12) or set to -1 by hits; updateStep maps it to an
    * animation on each tick.
    */
   private int state;
   private int prevState;
   /**
    * Code last passed to changeAnim; 11 marks the push-back reaction, which updateIdle, decideMove
    * and handleWait follow with a counter slide.
    */
   private int eventCode;
   private boolean hopped;
   private boolean reachedGoal;
   private int cycleCount;
   /**
    * Slide command applied by applyCommand; setAction resets it to -1.
    */
   private byte command;
   /**
    * Countdown in the same units as delta; a negative value makes updateIdle pick a new state next
    * tick, and the value -400, set when walking is blocked, steers decideMove past its ordinary
    * wait branches.
    */
   private int timer;
   private int idleAnim;
   private int waitTime;
   private int pauseTime;
   private int chaseRange;
   private int sightRange;
   private int runRange;
   private int nearRange;
   private int edgeRange;
   /**
    * True when spawnId gave patrol bounds minX and maxX; decideMove then turns the car at those
    * bounds.
    */
   private boolean limited;
   private boolean stuck;
   private int minX;
   private int maxX;
   private int lastTurn;
   private int lastRow;
   /**
    * True while a hit reaction plays; onIdle clears it when dashTimer runs out, and while it is
    * set no new state or animation is chosen.
    */
   private boolean dashing;
   public boolean bumped;
   private boolean arrived;
   private int dashTimer;
   /**
    * Slide queued by startSlide, applied on the next onIdle; -1 means none.
    */
   private byte pendingCmd;
   private byte soundId;
   /**
    * True from applyCommand until the sequencer stops playing; while set, fireShot emits hit
    * events each tick.
    */
   private boolean busy;
   private boolean bounced;
   private int frame;
   private int tickCount;
   /**
    * Static, so it is shared by every rival car, and each initState resets it to 6.
    */
   public static int lives = 0;
   private int stepSpeed;
   private boolean approaching;

   public RivalCar(TileSource source) {
      super(source);
      this.stance = 0;
   }

   /**
    * Called when the car is activated; it fully re-initialises the car for the given kind.
    */
   public final void onWake(int kindValue) {
      this.initState(kindValue);
   }

   /**
    * The order matters here: the tables set the ranges first, the mode and kind rules then
    * overwrite them, and posY is snapped to the ground before aimX and aimY copy the position.
    */
   private final void initState(int kindValue) {
      this.busy = this.dashing = this.bumped = this.arrived = false;
      this.stance = 0;
      this.pendingCmd = -1;
      this.soundId = 0;
      this.eventCode = -1;
      lives = 6;
      this.timer = 0;
      this.dashTimer = -1;
      this.pauseTime = 0;
      this.lastRow = -1;
      this.tileWidth = 9;
      this.tileHeight = 2;
      // kindValue must be 3 to 11, 14 or 15; any other value leaves speeds null, and the read of
      // speeds[0] below throws NullPointerException.
      int[] speeds = (int[])null;
      this.kind = kindValue;
      this.cycleCount = 0;
      switch(kindValue) {
         case 3:
         case 4:
         case 5:
         case 6:
            speeds = baseSpeeds;
            this.animFrames = SpriteTables.actionTable;
            // Kinds 3 and 5 start facing 1, which changeAnim draws mirrored; kinds 4 and 6 start
            // facing 2.
            this.facing = (byte)(kindValue != 3 && kindValue != 5 ? 2 : 1);
            // Hops counted down in decideMove: 9 for ordinary cars, 3 for kinds 5 and 6, which
            // also start in state 5.
            this.cycleCount = 9;
            if (kindValue == 5 || kindValue == 6) {
               this.state = 5;
               this.prevState = this.state;
               this.cycleCount = 3;
            }

            // kindValue is reused as the type code: -3 for kinds 3 to 6, -2 for 7 to 11 and -4 for
            // 14 and 15; it is stored in type below.
            kindValue = -3;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            speeds = rollSpeeds;
            this.animFrames = SpriteTables.transitionTable;
            this.facing = (byte)(kindValue != 7 && kindValue != 9 ? 2 : 1);
            kindValue = -2;
            break;
         case 14:
         case 15:
            this.maxSpeed = 26214400;
            speeds = jumpSpeeds;
            this.animFrames = SpriteTables.stateTable;
            this.facing = (byte)(kindValue == 14 ? 1 : 2);
            kindValue = -4;
            break;
         default:
            break;
      }

      this.maxFuel = speeds[0];
      this.stepSpeed = speeds[9];
      this.drawOffsetX = 0;
      this.drawOffsetY = 0;
      this.radiusX = 32;
      this.radiusY = 5;
      // Default hit box: -983040 >> 16 is -15 and 1966080 >> 16 is 30, so it spans 15 px on each
      // side of posX and 55 px above posY; resetBounds restores the same values.
      this.hitOffsetX = -983040;
      this.hitOffsetY = -3604480;
      this.hitWidth = 1966080;
      this.hitHeight = 3604480;
      this.boundLeft = this.hitOffsetX >> 16;
      this.boundTop = this.hitOffsetY >> 16;
      this.boundRight = this.hitWidth >> 16;
      this.boundBottom = this.hitHeight >> 16;
      this.idleAnim = speeds[2];
      this.waitTime = speeds[1];
      this.runRange = speeds[4];
      this.edgeRange = speeds[5];
      this.nearRange = speeds[6];
      this.chaseRange = speeds[7];
      this.sightRange = speeds[8];
      this.hopped = false;
      this.reachedGoal = false;
      // Snap to the ground first, so that the aim point copied next starts at the car's feet.
      this.posY = this.findGroundY();
      this.aimX = this.posX;
      this.aimY = this.posY;
      this.type = (short)kindValue;
      this.visible = this.alive = true;
      this.approaching = this.bounced = false;
      this.frame = 0;
      this.statusBits = 1;
      this.statusBits &= ~8;
      this.stuck = this.limited = false;
      this.minX = this.maxX = -1;
      // Mode A narrows the rear check of checkFlags(8) to 2293760, which is 35 px.
      if (GameScreen.isModeA()) {
         this.edgeRange = 2293760;
      }

      // Mode D widens the rear check to the chase range for every car except the -4 type.
      if (GameScreen.isModeD() && kindValue != -4) {
         this.edgeRange = this.chaseRange;
      }

      // Kinds 5 and 6 start with half fuel; with baseSpeeds this is 1600 halved to 800.
      if (this.kind == 5 || this.kind == 6) {
         this.maxFuel >>= 1;
         this.edgeRange = this.chaseRange;
      }

      // Patrol bounds come from columns 0 and 1 of the camera lookup row for spawnId, converted
      // from pixels to fixed point.
      if (this.spawnId != -1) {
         this.jumpHeight = 13107200;
         this.maxSpeed = 26214400;
         this.limited = true;
         this.minX = this.screen.camera.getLookupValue(this.spawnId, 0) << 16;
         this.maxX = this.screen.camera.getLookupValue(this.spawnId, 1) << 16;
      }

      // Kind 11 starts inactive; updateIdle brings it in only once findBlocker finds nothing
      // overlapping it.
      if (this.kind == 11) {
         this.alive = false;
         this.maxFuel >>= 1;
         this.edgeRange = this.chaseRange;
      } else if (this.kind != 5 && this.kind != 6) {
         int startFlags;
         // The -4 type starts in state 1 with the stand animation; other cars start idle in state
         // 0.
         if (kindValue == -4) {
            this.state = 1;
            startFlags = 65536;
         } else {
            this.state = 0;
            startFlags = 1;
         }

         this.changeAnim(startFlags, -1);
      } else {
         // Kinds 5 and 6 start with the entry animation (clip 14), and the timer waits for that
         // clip's full length.
         this.state = 5;
         this.changeAnim(262144, -1);
         this.timer = Sequencer.ticksFor(this.animFrames[14]);
      }

      this.prevState = this.state;
      // Mode B halves fuel once more, so a kind 5 car goes from 1600 to 800 to 400.
      if (GameScreen.isModeB()) {
         this.maxFuel >>= 1;
      }

      this.fuel = this.maxFuel;
   }

   /**
    * Per-tick entry. The disabled animation (flags 16384) holds until the car is off screen or the
    * clip stops, then switches to the dead animation (32768), whose next tick calls onFinish; all
    * other states run the full update below.
    */
   public final void onIdle(int delta) {
      Sequencer seq = this.sequencer;
      seq.tick(delta);
      boolean playing = seq.playing;
      switch(this.actionFlags) {
         case 16384:
            if (!this.screen.isOffscreen(this.posY) && playing) {
               return;
            }

            this.changeAnim(32768, -1);
            return;
         case 32768:
            this.onFinish();
            return;
         default:
            // In mode A a car that is in the player's height band and range but cannot reach the
            // player marks itself bumped once and raises the screen pause count.
            if (GameScreen.isModeA() && !this.bumped && this.checkFlags(2) && (this.checkFlags(4) || this.checkFlags(8)) && !this.canReach(1)) {
               this.bumped = true;
               this.screen.incPause();
            }

            // When the hit reaction ends, a timer of -1 makes the next updateIdle choose a new
            // state at once.
            if (this.dashTimer >= 0) {
               this.dashTimer -= delta;
               if (this.dashTimer < 0) {
                  this.timer = -1;
                  this.dashing = false;
               }
            }

            // A slide queued by setAction(8, …) through startSlide starts here, one tick later,
            // and the slot is then cleared so that it plays only once.
            if (this.pendingCmd != -1) {
               this.applyCommand(this.pendingCmd);
               this.pendingCmd = -1;
            }

            if (this.busy) {
               this.fireShot();
            }

            // The AI and the state-to-animation mapping run first, so the stance bits read next
            // are this tick's.
            this.updateStep(delta);
            if (!this.dashing && !this.busy) {
               // Stance bit 1 walks left (facing 1) and bit 2 walks right; updateStep sets one or
               // the other for states 3 and 4.
               if ((this.stance & 1) != 0) {
                  // Hazards within reach 40 or 48 on the left stop the walk, and the car falls
                  // through to the stand-and-wait step.
                  if (!this.hasRivalAhead(-40) && !this.hasRivalAhead(-48)) {
                     this.facing = 1;
                     if (!this.hasRivalAheadFar()) {
                        if (this.actionFlags != 8) {
                           this.changeAnim(8, this.lastTurn);
                        }

                        // posX >> 4 changes only when the car has really moved; if it stays the
                        // same while the player is in the height band, the car is treated as
                        // blocked and stops walking.
                        int oldCell = this.posX >> 4;
                        this.moveHorizontally(-this.stepSpeed * delta);
                        if (GameScreen.isModeA() || oldCell != this.posX >> 4 || !this.checkFlags(2)) {
                           return;
                        }

                        this.stance &= -4;
                        // Blocked -3 cars and patrolling cars get timer -400, which makes
                        // decideMove go straight to its engage branch next.
                        if (this.type == -3 || this.limited) {
                           this.timer = -400;
                           return;
                        }
                     }
                  }
               } else {
                  if ((this.stance & 2) == 0) {
                     return;
                  }

                  if (!this.hasRivalAhead(40) && !this.hasRivalAhead(48)) {
                     this.facing = 2;
                     if (!this.hasRivalAheadFar()) {
                        if (this.actionFlags != 8) {
                           this.changeAnim(8, this.lastTurn);
                        }

                        int oldCell = this.posX >> 4;
                        this.moveHorizontally(this.stepSpeed * delta);
                        // Walking right also stops when hasRivalAheadFar finds a crashed kind 11
                        // car after the move, and unlike the left walk it then turns the car to
                        // face by the sign of getCommand2.
                        if (GameScreen.isModeA() || !this.hasRivalAheadFar() && (oldCell != this.posX >> 4 || !this.checkFlags(2))) {
                           return;
                        }

                        this.stance &= -4;
                        if (this.type == -3 || this.limited) {
                           this.timer = -400;
                           return;
                        }

                        this.facing = (byte)(this.getCommand2() < 0 ? 1 : 2);
                     }
                  }
               }

               // blocked or stopped: stand and wait
               this.setAction(1, -1);
               this.changeAnim(65536, -1);
               this.timer = Sequencer.ticksFor(this.animFrames[1]);
            }
      }
   }

   /**
    * Sends one hit event for each new sequencer row whose poll succeeds; lastRow keeps a row from
    * firing twice over several ticks, and when playback ends busy is cleared and timer -1 forces a
    * new decision.
    */
   private void fireShot() {
      Sequencer seq = this.sequencer;
      if (seq.playing) {
         int[] hitBox = scratch;
         if (seq.poll(hitBox) && this.lastRow != this.sequencer.row) {
            this.lastRow = this.sequencer.row;
            // poll gives offsets relative to the car in entries 0 and 1; here they are made
            // absolute in pixels, while entries 2 and 3 hold the box size.
            hitBox[1] += this.posY >> 16;
            // A -4 car firing a command aims a 4 by 4 box at the aim point, and each fired row
            // moves the aim 18 px (1179648) toward smaller y.
            if (this.type == -4 && this.command != 0) {
               hitBox[0] = this.aimX >> 16;
               boolean close = this.posY - this.screen.player.posY >> 16 < 16;
               // When the player is crouching (bounced), is out of chase range and is within 16 px
               // of height, the box is moved 16 px down.
               if (this.bounced && !this.checkFlags(4) && close) {
                  hitBox[1] += 16;
               }

               hitBox[2] = 4;
               hitBox[3] = 4;
               this.aimY -= 1179648;
            } else {
               hitBox[0] += this.posX >> 16;
            }

            this.screen.pushEvent(hitBox, this.tileHeight, this.getMaxSpeed(), this);
         }
      } else {
         this.timer = -1;
         this.busy = false;
      }

   }

   /**
    * Scans actors from last to first and returns true at the first one that blocks kind 11 from
    * entering: a visible, alive actor of type -1 or a kind 11 car that overlaps this car and is
    * less than 50 px (3276800) away horizontally.
    */
   private final boolean findBlocker() {
      GameObject[] actors = this.screen.actors;
      int idx = actors.length - 1;

      GameObject other;
      while(true) {
         if (idx < 0) {
            return false;
         }

         // isValidType is tested before the RivalCar cast; the cast is only reached for other.type
         // values other than -1.
         if ((other = actors[idx]).type != -128 && this.id != other.id && other.visible && other.alive && this.visible && isValidType(other.type) && (other.type == -1 || ((RivalCar)other).kind == 11) && this.overlaps(other) && Math.abs(other.posX - this.posX) < 3276800) {
            break;
         }

         --idx;
      }

      return true;
   }

   /**
    * Returns at the first listed hazard, in reverse array order, that overlaps the car within
    * reach; reach is a signed horizontal extension, negative to look left and positive to look
    * right.
    */
   private final boolean hasRivalAhead(int reach) {
      Walker[] walkers = this.screen.projectiles;

      for(int idx = walkers.length - 1; idx >= 0; --idx) {
         Actor hazard = walkers[idx];
         if ((hazard.type == 29 || Walker.isTypeA(hazard.type) || hazard.type == 35 || hazard.type == 36 || hazard.type == 33 || hazard.type == 34) && hazard.visible && hazard.alive && this.visible) {
            // toHazard and toPlayer are the car's offsets to the hazard and to the player;
            // opposite signs mean they lie on different sides of the car.
            int toHazard = this.posX - hazard.posX;
            int toPlayer = this.posX - this.screen.player.posX;
            // a hazard on the far side from the player does not block
            boolean oppositeSide = toHazard < 0 && toPlayer > 0 || toHazard > 0 && toPlayer < 0;
            if (hazard.type == 29 && this.overlapsHorizontally(hazard, reach) && this.overlapsVertically(hazard)) {
               return !oppositeSide;
            }

            // Type-A hazards block whichever side they are on.
            if (Walker.isTypeA(hazard.type) && this.overlapsHorizontally(hazard, reach) && this.overlapsVertically(hazard)) {
               return true;
            }

            if ((hazard.type == 35 || hazard.type == 36) && this.overlapsHorizontally(hazard, reach) && this.overlapsVerticallyWithin(hazard, -50)) {
               return !oppositeSide;
            }

            if (hazard.type == 33 && this.overlapsHorizontally(hazard, reach) && this.overlapsVerticallyWithin(hazard, -80)) {
               return !oppositeSide;
            }

            if (hazard.type == 34) {
               // Type 34 uses a fixed reach of 16 px with the same sign; a reach of 0 stays 0.
               int shortReach = reach;
               if (reach < 0) {
                  shortReach = -16;
               } else if (shortReach > 0) {
                  shortReach = 16;
               }

               if (this.overlapsHorizontally(hazard, shortReach) && this.overlapsVerticallyWithin(hazard, 20)) {
                  return !oppositeSide;
               }
            }
         }
      }

      return false;
   }

   /**
    * Called once the dead animation is reached. Kinds 5 and 6 respawn through the shared lives
    * count: starting at 6, the first four finishes respawn the car (5, 4, 3, 2 left), the fifth
    * removes it at 1, and a finish by another such car then brings lives to 0.
    */
   private final void onFinish() {
      // Releases the low-fuel marker that onHit set in Vehicle.NO_RIVAL, if it names this car.
      if (Vehicle.NO_RIVAL == this.id) {
         Vehicle.NO_RIVAL = -129;
      }

      if (lives > 0 && (this.kind == 5 || this.kind == 6)) {
         --lives;
         if (lives > 1) {
            this.saveState();
            this.setAction(0, -1);
            this.changeAnim(1, -1);
            // The pause holds off updateIdle for 1000 units of delta before it revives the car
            // with the entry animation.
            this.pauseTime = 1000;
            this.fuel = this.maxFuel;
            this.statusBits &= ~8;
         } else {
            this.alive = false;
            this.screen.removeActor(this);
         }

         // At zero lives the player's hit box is cleared and the camera target is released.
         if (lives == 0) {
            this.screen.player.clearBounds();
            this.screen.setCameraTarget((Actor)null, 0);
         }
      } else {
         this.alive = false;
         this.screen.removeActor(this);
      }

   }

   /**
    * AI step for each tick. It runs while the player is neither disabled nor dead, or while this
    * car is falling or crashed, and then handles, in order: pause, revival, hazard contact,
    * tracking whether the player is in range, instant counter-moves, the timer countdown, and
    * finally a new decision.
    */
   private final void updateIdle(int delta) {
      if (!this.screen.player.isDisabled() && !this.screen.player.isDead() || this.isFalling() || this.isCrashed()) {
         if (!this.isDisabled() && !this.isDead() && this.fuel > 0) {
            // Kinds 9 and 10 never run the steps below, so they keep whatever state they already
            // have.
            if (this.kind != 9 && this.kind != 10) {
               if (this.pauseTime > 0) {
                  this.pauseTime -= delta;
                  return;
               }

               // A kind 5 or 6 car that onFinish respawned comes back here at its aim point, with
               // the entry animation.
               if (!this.alive && (this.kind == 5 || this.kind == 6)) {
                  this.saveState();
                  this.alive = true;
                  this.setAction(5, -1);
                  this.changeAnim(262144, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[14]);
               }

               if (this.kind == 11 && !this.alive) {
                  if (this.findBlocker()) {
                     return;
                  }

                  this.saveState();
                  this.alive = true;
                  this.facing = (byte)(this.getCommand2() < 0 ? 1 : 2);
                  this.setAction(9, -1);
                  this.changeAnim(524288, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[16]);
               }

               if (!this.alive) {
                  return;
               }

               // Damage equal to maxFuel is never less than the current fuel, which is only ever
               // reset to maxFuel or lowered, so onHit takes its knock-out branch when it reaches
               // the fuel check.
               if (this.hasRivalAhead(0)) {
                  this.onHit(this.maxFuel, this.screen.player, 1);
                  return;
               }

               if (this.isFalling() || this.isCrashed()) {
                  this.clearBounds();
               }

               // The car is approaching while the player is in its height band and within chase,
               // sight or rear range; on the first tick of this, timer -1 makes it react at once.
               if (!this.isFalling() && !this.isCrashed() && this.checkFlags(2) && (this.checkFlags(4) || this.checkFlags(64) || this.checkFlags(8))) {
                  if (!this.approaching) {
                     this.timer = -1;
                  }

                  this.approaching = true;
               } else {
                  this.approaching = false;
               }

               // A patrolling car that walks past its bounds while not engaging stops its current
               // wait so that decideMove can turn it.
               if (this.limited && (this.posX < this.minX || this.posX > this.maxX) && !this.approaching && this.actionFlags == 8) {
                  this.timer = -1;
               }

               // A full-fuel car in run range counters a jumping player with a slide: slide 0 for
               // -3 cars and slide 6 for -2 cars, unless that slide is already the current
               // command.
               if (this.approaching && this.screen.player.isJumping() && this.checkFlags(32) && this.fuel == this.maxFuel && this.kind != 5 && this.kind != 6) {
                  if (this.type == -3 && this.command != 0) {
                     this.setAction(8, 0);
                     this.timer = Sequencer.ticksFor(this.animFrames[5]);
                  } else if (this.type == -2 && this.command != 6) {
                     this.setAction(8, 6);
                     this.timer = Sequencer.ticksFor(this.animFrames[13]);
                  }
               }

               // When the pushBack reaction (event 11) is playing and the player is not in action
               // 268435456, the player is shoved 16 px (1048576) in the car's facing direction and
               // the car answers with a slide.
               if (this.approaching && this.actionFlags == 8192 && this.eventCode == 11 && this.screen.player.actionFlags != 268435456) {
                  this.statusBits &= ~8;
                  if (this.type == -2) {
                     int push = this.facing == 2 ? 1048576 : -1048576;
                     this.screen.player.moveHorizontally(push);
                     this.setAction(8, 6);
                     this.timer = Sequencer.ticksFor(this.animFrames[13]);
                  } else {
                     int push = this.facing == 2 ? 1048576 : -1048576;
                     this.screen.player.moveHorizontally(push);
                     this.setAction(8, 0);
                     this.timer = Sequencer.ticksFor(this.animFrames[5]);
                     this.soundId = 2;
                  }
               }

               if (this.timer >= 0) {
                  this.timer -= delta;
                  return;
               }

               // After falling or crashing ends, the box is restored and the car goes idle;
               // approaching is set again at once when the player is already close.
               if (this.isFalling() || this.isCrashed()) {
                  this.resetBounds();
                  this.setAction(0, -1);
                  if (this.checkFlags(2) && (this.checkFlags(4) || this.checkFlags(64) || this.checkFlags(8))) {
                     this.approaching = true;
                  }
               }

               // -3 and -2 cars decide in decideMove and -4 cars in handleWait; every other type
               // stops here.
               if (this.type != -3 && this.type != -2) {
                  if (this.type == -4) {
                     this.handleWait(delta);
                  }

                  return;
               }

               this.decideMove();
            }
         }
      } else {
         // While the player is disabled or dead the car just idles, and a -4 car also resets its
         // aim point above itself.
         int idleState = 0;
         if (this.type == -4) {
            this.setHoverOffset();
            idleState = 1;
         }

         this.setAction(idleState, -1);
      }

   }

   /**
    * Picks the next state by a priority chain: counter the push-back, special -2 slides, patrol
    * bounds, waiting until first seen, a return to roaming, fleeing, turning, hop cycles, and
    * finally walking toward a ledge or standing.
    */
   private final void decideMove() {
      if (!this.dashing && !this.busy) {
         this.sequencer.ready = false;
         byte toward = (byte)(this.getCommand2() < 0 ? 1 : 2);
         if (this.actionFlags == 8192 && this.eventCode == 11) {
            if (this.type == -3) {
               if (this.command != 0) {
                  this.statusBits &= ~8;
                  int push = this.facing == 2 ? 1048576 : -1048576;
                  this.screen.player.moveHorizontally(push);
                  this.setAction(8, 0);
                  this.timer = Sequencer.ticksFor(this.animFrames[5]);
                  this.soundId = 2;
                  return;
               }
            } else if (this.command != 6) {
               int push = this.facing == 2 ? 1048576 : -1048576;
               this.screen.player.moveHorizontally(push);
               this.statusBits &= ~8;
               this.setAction(8, 6);
               this.timer = Sequencer.ticksFor(this.animFrames[13]);
               return;
            }
         }

         // In modes other than B, a -2 car still holding command 4 while the player is in sight
         // follows with slide 5.
         if (!GameScreen.isModeB() && this.type == -2 && this.checkFlags(64) && this.command == 4) {
            this.setAction(8, 5);
            this.timer = Sequencer.ticksFor(this.animFrames[12]);
         } else if (this.type == -2 && (this.command == 3 || this.command == 4 || this.command == 5 || this.command == 6)) {
            this.facing = toward;
            this.setAction(1, -1);
            // With fuel at or below maxFuel the product is at least 200 * 100 = 20000, so the cap
            // rollSpeeds[3] = 1000 applies; for example, maxFuel 2000 and fuel 1000 give 40000,
            // capped to 1000. Fuel is above zero here because updateIdle returns earlier at zero.
            this.timer = 200 * (this.maxFuel * 100 / this.fuel);
            if (this.timer > rollSpeeds[3]) {
               this.timer = rollSpeeds[3];
            }
         } else {
            boolean atMin = false;
            boolean atMax = false;
            // stuck makes the turn-around at a bound happen once per arrival; it is cleared only
            // when the car is back strictly between minX and maxX.
            if (this.limited) {
               if (this.posX <= this.minX) {
                  atMin = true;
               } else if (this.posX >= this.maxX) {
                  atMax = true;
               } else {
                  this.stuck = false;
               }

               if (!this.stuck && (atMin || atMax)) {
                  if (this.checkFlags(2) && (this.checkFlags(4) || this.checkFlags(8))) {
                     this.facing = toward;
                     this.setAction(1, -1);
                     this.timer = Sequencer.ticksFor(this.animFrames[1]);
                  } else {
                     this.setAction(0, -1);
                     this.timer = Sequencer.ticksFor(this.animFrames[0]);
                  }

                  this.stuck = true;
                  return;
               }
            }

            GameCanvas canvas = GameCanvas.current();
            // stay idle until the car has come into view once
            if (!this.arrived && (this.posX >> 16 < Math.abs(this.screen.getScreenX()) - (canvas.getWidth() >> 1) || this.posX >> 16 > Math.abs(this.screen.getScreenX()) + canvas.getWidth() + canvas.getInsetX() || this.posY >> 16 < Math.abs(this.screen.getScreenY()) - canvas.getInsetY() || this.posY >> 16 > Math.abs(this.screen.getScreenY()) + canvas.getHeight() + canvas.getInsetY())) {
               this.setAction(0, -1);
               this.timer = Sequencer.ticksFor(this.animFrames[0]);
            } else {
               this.arrived = true;
               // The timer value -400 left by a blocked walk skips this and the next branches;
               // reaching a bound while out of sight range also takes this branch.
               if (this.timer != -400 && (!this.approaching || (atMin || atMax) && !this.checkFlags(64))) {
                  this.timer = this.waitTime;
                  if (!this.isSkidding() && !this.bumped) {
                     if (!this.limited) {
                        if (this.lastTurn == 2) {
                           this.facing = toward;
                        }

                        this.setAction(0, -1);
                        this.timer = Sequencer.ticksFor(this.animFrames[0]);
                     } else if (this.actionFlags == 8 && !atMin && !atMax) {
                        this.setAction(0, -1);
                        this.timer = Sequencer.ticksFor(this.animFrames[0]);
                     } else if (!atMin && !atMax || !this.approaching) {
                        // The walk direction is picked here: at maxX go left (state 3), at minX go
                        // right (state 4), and otherwise keep the current facing.
                        if (!atMin) {
                           this.lastTurn = 1;
                           if (atMax) {
                              this.setAction(3, -1);
                           } else if (this.facing == 1) {
                              this.setAction(3, -1);
                           } else {
                              this.setAction(4, -1);
                           }
                        } else {
                           this.lastTurn = 1;
                           this.setAction(4, -1);
                        }
                     } else if (this.checkFlags(64) || !this.checkFlags(2048)) {
                        this.facing = toward;
                        this.setAction(1, -1);
                        this.timer = Sequencer.ticksFor(this.animFrames[1]);
                     } else {
                        this.lastTurn = 1;
                        if (toward == 1) {
                           this.setAction(3, -1);
                        } else {
                           this.setAction(4, -1);
                        }
                     }
                  } else {
                     this.facing = toward;
                     this.setAction(1, -1);
                     this.timer = Sequencer.ticksFor(this.animFrames[1]);
                  }

                  this.approaching = false;
               } else if (!this.limited && !this.approaching && this.timer != -400) {
                  this.setAction(0, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[0]);
               } else if (this.checkFlags(16) && this.checkFlags(4096) && this.screen.player.isClimbing() && this.prevState != 3 && this.prevState != 4 && this.timer != -400) {
                  this.lastTurn = 2;
                  if (this.screen.player.facing == 2) {
                     this.facing = 1;
                     this.setAction(4, -1);
                  } else {
                     this.facing = 2;
                     this.setAction(3, -1);
                  }

                  this.timer = this.idleAnim;
               } else if (this.checkFlags(8) && this.timer != -400) {
                  this.facing = (byte)(this.facing == 2 ? 1 : 2);
                  this.setAction(1, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[1]);
               } else if (this.type == -3 && this.checkFlags(32) && this.timer != -400) {
                  if (this.screen.player.isStunned() && this.screen.player.facing == this.facing || this.command == 0) {
                     this.setAction(1, -1);
                     this.timer = Sequencer.ticksFor(this.animFrames[1]);
                  } else {
                     this.setAction(8, 0);
                     this.timer = Sequencer.ticksFor(this.animFrames[5]);
                  }
               } else if (this.type == -3 && this.checkFlags(64) && this.screen.player.isAirborne() && !this.checkFlags(2) && this.timer != -400) {
                  this.setAction(1, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[1]);
               } else if (this.type == -2 && this.checkFlags(64) && this.screen.player.isCrouching() && this.timer != -400) {
                  boolean close = this.posY - this.screen.player.posY >> 16 < 16;
                  if (this.screen.player.isStunned() && this.screen.player.facing == this.facing || this.screen.player.isAirborne() && !this.checkFlags(2)) {
                     this.setAction(1, -1);
                     this.timer = Sequencer.ticksFor(this.animFrames[1]);
                  } else if (!close) {
                     this.facing = toward;
                     this.setAction(8, 4);
                     this.timer = Sequencer.ticksFor(this.animFrames[11]);
                  } else {
                     this.facing = toward;
                     this.setAction(8, 3);
                     this.timer = Sequencer.ticksFor(this.animFrames[10]);
                  }
               } else if (this.checkFlags(64) || this.timer == -400) {
                  if (this.type == -2) {
                     if (this.screen.player.isAirborne() && !this.checkFlags(2)) {
                        this.setAction(1, -1);
                        this.timer = Sequencer.ticksFor(this.animFrames[1]);
                     } else {
                        this.facing = toward;
                        this.setAction(8, 4);
                        this.timer = Sequencer.ticksFor(this.animFrames[11]);
                     }
                  } else {
                     this.facing = toward;
                     if (!this.hopped) {
                        boolean close = this.posY - this.screen.player.posY >> 16 < 16;
                        this.hopped = true;
                        if (this.screen.player.isCrouching() && close) {
                           this.setAction(8, 2);
                           this.timer = Sequencer.ticksFor(this.animFrames[7]);
                        } else {
                           this.setAction(8, 1);
                           this.timer = Sequencer.ticksFor(this.animFrames[6]);
                        }
                     } else {
                        this.busy = false;
                        this.hopped = false;
                        --this.cycleCount;
                        if (this.cycleCount == 0) {
                           this.cycleCount = this.kind != 5 && this.kind != 6 ? 9 : 3;
                           if (this.command == 2) {
                              this.setAction(7, -1);
                              this.timer = Sequencer.ticksFor(this.animFrames[9]);
                           } else {
                              this.setAction(6, -1);
                              this.timer = Sequencer.ticksFor(this.animFrames[8]);
                           }
                        } else {
                           // Counts that are not multiples of 3 return with no new state, so the
                           // next tick hops again.
                           if (this.cycleCount % 3 != 0) {
                              return;
                           }

                           if (this.command == 2) {
                              this.setAction(2, -1);
                              this.timer = Sequencer.ticksFor(this.animFrames[2]);
                           } else {
                              this.setAction(1, -1);
                              this.timer = Sequencer.ticksFor(this.animFrames[1]);
                           }
                        }
                     }
                  }
               } else if (this.checkFlags(4) && this.checkFlags(2048)) {
                  // Walking toward a ledge ahead: lastTurn records 3 when canReach(3) fails and 1
                  // otherwise, and the walk direction is taken from the sign of getCommand2.
                  this.lastTurn = !this.canReach(3) ? 3 : 1;
                  if (toward == 1) {
                     this.setAction(3, -1);
                  } else {
                     this.setAction(4, -1);
                  }
               } else {
                  this.setAction(0, -1);
                  this.timer = this.idleAnim;
               }
            }
         }
      }
   }

   /**
    * Decision step for -4 cars: it answers the push-back with slide 0, hovers or stands when idle,
    * fires slide 0 in run range, turns toward a player behind it, and in sight range drives the
    * aiming sequence in animate.
    */
   private final void handleWait(int delta) {
      if (!this.dashing) {
         this.sequencer.ready = false;
         byte toward = (byte)(this.getCommand2() < 0 ? 1 : 2);
         if (this.actionFlags == 8192 && this.eventCode == 11 && this.command != 0) {
            if (this.type == -4) {
               this.setHoverOffset();
            }

            this.statusBits &= ~8;
            int push = this.facing == 2 ? 1048576 : -1048576;
            this.screen.player.moveHorizontally(push);
            this.setAction(8, 0);
            this.timer = Sequencer.ticksFor(this.animFrames[5]);
            this.soundId = 2;
         } else {
            if (!this.approaching) {
               if (this.type != -4) {
                  this.setAction(0, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[0]);
                  return;
               }

               this.setHoverOffset();
            } else if (this.checkFlags(32)) {
               if (this.type == -4) {
                  this.setHoverOffset();
               }

               // It holds fire when the player is stunned facing the same way, or when the last
               // command was 0.
               if ((!this.screen.player.isStunned() || this.screen.player.facing != this.facing) && this.command != 0) {
                  this.setAction(8, 0);
                  this.timer = Sequencer.ticksFor(this.animFrames[5]);
                  return;
               }
            } else if (this.checkFlags(8)) {
               this.facing = (byte)(this.facing == 2 ? 1 : 2);
            } else {
               if (this.checkFlags(64)) {
                  this.facing = toward;
                  this.animate(delta);
                  return;
               }

               this.setHoverOffset();
            }

            this.setAction(1, -1);
            this.timer = Sequencer.ticksFor(this.animFrames[1]);
         }
      }
   }

   /**
    * The aim point is placed 40 px (2621440) above the car when the player crouches and 52 px
    * (3407872) above otherwise; the aim frame is reset.
    */
   private final void setHoverOffset() {
      this.bounced = this.screen.player.isCrouching();
      this.aimY = this.posY - (this.bounced ? 2621440 : 3407872);
      this.frame = 0;
   }

   /**
    * Steps the aiming sequence, 11 (track) then 10 (lock) then 8 (fire) then 12 (recover); states
    * 10 and 11 advance only once 100 units of delta have gathered.
    */
   private void animate(int delta) {
      if (this.state == 11 || this.state == 10) {
         this.tickCount += delta;
         if (this.tickCount < 100) {
            return;
         }
      }

      this.tickCount = 0;
      switch(this.state) {
         case 8:
            this.setAction(12, -1);
            this.frame = 0;
            break;
         case 9:
         default:
            this.setHoverOffset();
            this.setAction(11, -1);
            // The aim is put 6 px (393216) from the player, on the side where the old aim point
            // was.
            this.aimX = this.screen.player.posX + (this.screen.player.posX < this.aimX ? 393216 : -393216);
            break;
         case 10:
            this.aimY = this.posY - (this.bounced ? 2621440 : 3407872);
            // After three lock frames the car fires: slide 2 when the player crouches within chase
            // range, otherwise slide 1.
            if (++this.frame > 2) {
               this.frame = 0;
               this.hopped = true;
               if (this.bounced && this.checkFlags(4)) {
                  this.setAction(8, 2);
                  this.timer = Sequencer.ticksFor(this.animFrames[7]);
               } else {
                  this.setAction(8, 1);
                  this.timer = Sequencer.ticksFor(this.animFrames[6]);
               }
            }
            break;
         case 11:
            ++this.frame;
            // Tracking lasts ten frames and then moves to the lock state.
            if (this.frame > 9) {
               this.frame = 0;
               this.aimY = this.posY - (this.bounced ? 2621440 : 3407872);
               this.setAction(10, -1);
            } else {
               // A change in crouching restarts the tracking count, so the ten frames begin again.
               if (this.screen.player.isCrouching()) {
                  if (!this.bounced) {
                     this.frame = 0;
                  }

                  this.bounced = true;
               } else {
                  if (this.bounced) {
                     this.frame = 0;
                  }

                  this.bounced = false;
               }

               // the aim bobs up and down while tracking
               this.aimY = this.posY - (this.bounced ? 2621440 : 3407872) + (4 * (2 - Math.abs(4 - (this.frame & 7))) << 16);
            }
            break;
         case 12:
            // Recovery adds 6, 5, 4, 3, 2 and 1 px to aimY over six frames (21 px in all), then
            // returns the aim to the car and rests.
            if (this.frame < 6) {
               this.aimY += 6 - this.frame << 16;
               ++this.frame;
            } else {
               this.aimX = this.posX;
               this.aimY = this.posY;
               this.busy = false;
               this.hopped = false;
               this.frame = 0;
               if (this.bounced && this.checkFlags(4)) {
                  this.setAction(7, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[9]);
               } else {
                  this.setAction(6, -1);
                  this.timer = Sequencer.ticksFor(this.animFrames[8]);
               }
            }
      }

   }

   /**
    * Mask bits are tested in a fixed order. Bits 2, 4, 8, 32 and 64 return an answer at once, so
    * only the first of them present decides; the other bits only veto, and a mask that hits no
    * veto gives true.
    */
   private boolean checkFlags(int mask) {
      if ((mask & 2) != 0) {
         // The player is in band when dy is between 25 and 120 px while the player is airborne, or
         // between -20 and 50 px otherwise.
         int dy = this.posY - this.screen.player.posY;
         if (this.screen.player.isAirborne() && dy > 1638400 && dy < 7864320) {
            return true;
         }

         if (!this.screen.player.isAirborne() && dy > -1310720 && dy < 3276800) {
            return true;
         }

         return false;
      }

      if ((mask & 4) != 0) {
         return this.isInRange(this.chaseRange);
      }

      if ((mask & 8) != 0) {
         // The rear check passes when the getCommand2 offset lies behind the facing within range;
         // bumped cars use the wider chase range.
         int offset = this.getCommand2();
         int range = this.edgeRange;
         if (this.bumped) {
            range = this.chaseRange;
         }

         if (this.facing == 2 && -offset <= range && offset <= 0) {
            return true;
         }

         if (this.facing == 1 && offset >= 0 && offset < range) {
            return true;
         }

         return false;
      }

      // Bit 16 vetoes once the offset's size reaches nearRange.
      if ((mask & 16) != 0 && Math.abs(this.getCommand2()) >= this.nearRange) {
         return false;
      }

      if ((mask & 32) != 0) {
         return this.isInRange(this.runRange);
      }

      if ((mask & 64) != 0) {
         return this.isInRange(this.sightRange);
      }

      if ((mask & 128) != 0 && !this.screen.player.isStunned()) {
         return false;
      }

      if ((mask & 256) != 0) {
         if (this.facing == 1 && this.getCommand2() > 0) {
            return false;
         }

         if (this.facing == 2 && this.getCommand2() < 0) {
            return false;
         }
      }

      if ((mask & 512) != 0 && this.getCommand2() > 0) {
         return false;
      }

      if ((mask & 1024) != 0 && this.getCommand2() < 0) {
         return false;
      }

      // Bit 2048 passes only when within 3 tiles ahead there is floor at the feet and no solid
      // tile, both at foot level and 50 px higher.
      if ((mask & 2048) != 0) {
         if (this.hasGroundAhead(this.facing, 3)) {
            return false;
         }

         if (this.scanGround(this.facing, this.posX, this.posY - 3276800, false, 3)) {
            return false;
         }
      }

      // Bit 4096 makes the same test toward the rear.
      if ((mask & 4096) != 0) {
         int behind = this.facing == 1 ? 2 : 1;
         if (this.hasGroundAhead(behind, 3)) {
            return false;
         }

         if (this.scanGround(behind, this.posX, this.posY - 3276800, false, 3)) {
            return false;
         }
      }

      return true;
   }

   /**
    * The offset must lie on the side the car faces: 0 to range inclusive when facing 2, and above
    * -range up to 0 when facing 1. For example, with range 40 px, -40 px fails while +40 px
    * passes.
    */
   private boolean isInRange(int range) {
      int offset = this.getCommand2();
      if (this.facing == 2 && offset <= range && offset >= 0) {
         return true;
      } else {
         return this.facing == 1 && offset <= 0 && offset > -range;
      }
   }

   /**
    * Tests ground one tile higher at each whole tile between the car and the player, from the
    * farthest tile down to the nearest, and returns true at the first hit; a distance under one
    * tile tests nothing and returns false.
    */
   private boolean canReach(int depth) {
      int distance = Math.abs(this.getCommand2()) >> 16;

      for(int step = distance / TileMap.getTileSize(); step > 0; --step) {
         int sign = this.facing == 2 ? 1 : -1;
         if (this.scanGround(this.facing, this.posX + (sign * step * TileMap.getTileSize() << 16), this.posY - (TileMap.getTileSize() << 16), false, depth)) {
            return true;
         }
      }

      return false;
   }

   public final boolean isSkidding() {
      return this.state == 8;
   }

   public final boolean isDisabled() {
      return this.actionFlags == 16384;
   }

   public final boolean isDead() {
      return this.actionFlags == 32768;
   }

   public final boolean isFalling() {
      return this.actionFlags == 262144;
   }

   public final boolean isCrashed() {
      return this.actionFlags == 524288;
   }

   /**
    * Only kind 11 cars look; it returns true when another visible, alive kind 11 car that is
    * crashed overlaps this one within 50 px.
    */
   private boolean hasRivalAheadFar() {
      if (this.kind != 11) {
         return false;
      } else {
         GameObject[] actors = this.screen.actors;

         for(int idx = actors.length - 1; idx >= 0; --idx) {
            GameObject other = actors[idx];
            if (other.type != -128 && other.type != -1 && other.visible && other.alive && this.visible && isValidType(other.type) && this.id != other.id && ((RivalCar)other).kind == 11 && ((RivalCar)other).isCrashed() && this.overlaps(other) && Math.abs(other.posX - this.posX) < 3276800) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Starting a state also drops the sound id and the command. States 3 and 4 keep stance so a
    * walk goes on, state 8 marks the action as 4096 and queues the slide, and the other states
    * clear stance.
    */
   private final void setAction(int newState, int slideKind) {
      this.prevState = this.state;
      this.state = newState;
      this.soundId = 0;
      this.command = -1;
      switch(newState) {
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
            this.stance = 0;
            return;
         case 3:
         case 4:
         default:
            return;
         case 8:
            this.actionFlags = 4096;
            this.startSlide(slideKind);
      }
   }

   /**
    * Runs the AI and then, unless a hit reaction or a slide is playing, turns the state into an
    * animation. Walk states set one stance bit and clear the other instead, and state 8 waits for
    * the queued slide.
    */
   private final void updateStep(int delta) {
      this.updateIdle(delta);
      if (!this.dashing && !this.busy) {
         int flags;
         int code;
         switch(this.state) {
            case 0:
               flags = 1;
               code = -1;
               break;
            case 1:
               flags = 65536;
               code = 20;
               break;
            case 2:
               flags = 65536;
               code = 21;
               break;
            case 3:
               this.stance |= 1;
               this.stance &= -3;
               return;
            case 4:
               this.stance &= -2;
               this.stance |= 2;
               return;
            case 5:
               if (!this.isFalling()) {
                  flags = 262144;
                  code = -1;
                  break;
               }

               return;
            case 6:
               flags = 131072;
               code = 18;
               break;
            case 7:
               flags = 131072;
               code = 19;
               break;
            case 8:
               return;
            case 9:
               flags = 524288;
               code = -1;
               break;
            case 10:
            case 11:
            case 12:
               // The aiming states show the crouch stand (code 21) when the player crouches in
               // chase range, and the normal stand otherwise.
               if (this.bounced && this.checkFlags(4)) {
                  flags = 65536;
                  code = 21;
               } else {
                  flags = 65536;
                  code = 20;
               }
               break;
            default:
               return;
         }

         this.changeAnim(flags, code);
      }
   }

   /**
    * Chooses the clip from flags and code, then reshapes the hit box. Disabled, dead, crashed or
    * falling clear it; otherwise an alive car gets it back, 35 px tall for code 19 and 55 px
    * otherwise. Finally actionFlags is set, which the other methods test.
    */
   public final void changeAnim(int flags, int code) {
      this.eventCode = code;
      int orientation = this.facing == 1 ? TileSource.TRANS_MIRROR : TileSource.TRANS_NONE;
      this.sequencer.ready = false;
      switch(flags) {
         case 1:
            if (this.bumped) {
               this.playAnim(1, false, true, orientation);
            } else {
               this.playAnim(0, false, true, orientation);
            }
            break;
         case 8: {
            this.sequencer.ready = false;
            int anim = 4;
            // Code 2 always plays clip 3 mirrored with the sequencer ready; code 3 or a bumped car
            // use clip 3 with normal facing.
            if (code == 2) {
               this.sequencer.ready = true;
               anim = 3;
               orientation = TileSource.TRANS_MIRROR;
            } else if (code == 3 || this.bumped) {
               anim = 3;
            }

            this.playAnim(anim, false, true, orientation);
            break;
         }
         case 8192:
            GameCanvas.current().flash(0, 1);
            if (code == 11) {
               this.playAnim(19, false, false, orientation);
            } else if (code == 12) {
               this.playAnim(20, true, false, orientation);
            }
            break;
         case 16384:
            this.playAnim(21, false, false, orientation);
            // The disabled clip is held on frame 1 unless the knock-out came at phase 8.
            if (!this.reachedGoal) {
               this.sequencer.setHold(1);
            }
            break;
         case 65536: {
            int anim = 1;
            if (code == 21) {
               anim = 2;
            }

            this.playAnim(anim, false, true, orientation);
            break;
         }
         case 131072: {
            int anim = 8;
            if (code == 19) {
               anim = 9;
            }

            this.playAnim(anim, false, false, orientation);
            break;
         }
         case 262144:
            // The entry animation faces 1 for kind 5 and 2 for other kinds, whatever the facing
            // was before.
            this.facing = (byte)(this.kind == 5 ? 1 : 2);
            this.sequencer.ready = false;
            this.playAnim(14, false, false, this.facing == 1 ? TileSource.TRANS_MIRROR : TileSource.TRANS_NONE);
            break;
         case 524288: {
            int anim = this.facing == 1 ? 15 : 16;
            // screenState 5 picks the other pair of crash clips.
            if (GameCanvas.current().screenState == 5) {
               anim = this.facing == 1 ? 17 : 18;
            }

            this.playAnim(anim, false, false, TileSource.TRANS_NONE);
            break;
         }
         default:
            break;
      }

      if (flags != 16384 && flags != 32768 && flags != 524288 && !this.isFalling()) {
         if (this.alive) {
            // A width of 0 means the box was cleared earlier, so the full box is restored before
            // its height is set.
            if (this.hitWidth == 0) {
               this.resetBounds();
            }

            if (code == 19) {
               this.hitOffsetY = -2293760;
               this.hitHeight = 2293760;
            } else {
               this.hitOffsetY = -3604480;
               this.hitHeight = 3604480;
            }
         }
      } else {
         this.clearBounds();
      }

      // The bound fields hold the pixel values of the fixed-point box and are updated whenever it
      // changes.
      this.boundTop = this.hitOffsetY >> 16;
      this.boundBottom = this.hitHeight >> 16;
      this.actionFlags = flags;
   }

   private final void resetBounds() {
      this.hitOffsetX = -983040;
      this.hitOffsetY = -3604480;
      this.hitWidth = 1966080;
      this.hitHeight = 3604480;
      this.boundLeft = this.hitOffsetX >> 16;
      this.boundTop = this.hitOffsetY >> 16;
      this.boundRight = this.hitWidth >> 16;
      this.boundBottom = this.hitHeight >> 16;
   }

   /**
    * Moves the car to its aim point and clears every per-life flag; it is called before a respawn,
    * and alive is set again by the caller.
    */
   private final void saveState() {
      this.clearBounds();
      this.posX = this.aimX;
      this.posY = this.aimY;
      this.alive = this.dashing = this.busy = this.bumped = this.arrived = this.hopped = this.reachedGoal = false;
   }

   private final void clearBounds() {
      this.hitOffsetX = this.hitOffsetY = this.hitWidth = this.hitHeight = 0;
      this.boundLeft = this.hitOffsetX >> 16;
      this.boundTop = this.hitOffsetY >> 16;
      this.boundRight = this.hitWidth >> 16;
      this.boundBottom = this.hitHeight >> 16;
   }

   private final void playAnim(int index, boolean loop, boolean hold, int orientation) {
      this.sequencer.play(this.animFrames[index], loop, hold, orientation);
   }

   /**
    * A slide stops any walk and is applied on the next onIdle; slide 2 uses the 35 px low box, the
    * others the 55 px box.
    */
   private final void startSlide(int slideKind) {
      this.stance &= -4;
      this.pendingCmd = (byte)slideKind;
      if (this.pendingCmd == 2) {
         this.hitOffsetY = -2293760;
         this.hitHeight = 2293760;
      } else {
         this.hitOffsetY = -3604480;
         this.hitHeight = 3604480;
      }

      this.boundTop = this.hitOffsetY >> 16;
      this.boundBottom = this.hitHeight >> 16;
   }

   /**
    * Starts the slide clip and sets the player's impulse per command. For commands 1 and 2 a non
    * -4 car sets impulse 0 only when cycleCount is a multiple of 3, and otherwise leaves it as it
    * was.
    */
   private final void applyCommand(int cmd) {
      int orientation = this.facing == 1 ? TileSource.TRANS_MIRROR : TileSource.TRANS_NONE;
      switch(cmd) {
         case 0:
            this.screen.player.impulse = 786432;
            this.playAnim(5, false, false, orientation);
            this.sequencer.setHold(this.soundId);
            break;
         case 1:
            if (this.type == -4) {
               this.screen.player.impulse = 786432;
            } else if (this.cycleCount % 3 == 0) {
               this.screen.player.impulse = 0;
            }

            this.playAnim(6, true, false, orientation);
            break;
         case 2:
            if (this.type == -4) {
               this.screen.player.impulse = 1572864;
            } else if (this.cycleCount % 3 == 0) {
               this.screen.player.impulse = 0;
            }

            this.playAnim(7, true, false, orientation);
            break;
         case 3:
            this.screen.player.impulse = 786432;
            this.playAnim(10, false, false, orientation);
            break;
         case 4:
            this.screen.player.impulse = 327680;
            this.playAnim(11, false, false, orientation);
            break;
         case 5:
            this.screen.player.impulse = 524288;
            this.playAnim(12, false, false, orientation);
            break;
         case 6:
            this.screen.player.impulse = 524288;
            this.playAnim(13, false, false, orientation);
            break;
         default:
            this.screen.player.impulse = 0;
      }

      // Resetting lastRow lets the first row of the new clip fire in fireShot.
      this.lastRow = -1;
      this.command = (byte)cmd;
      this.busy = true;
   }

   /**
    * True when the player faces away from this car, so the car is behind the player.
    */
   public final boolean isBehind() {
      int offset = this.screen.player.posX - this.posX;
      return this.screen.player.facing == 2 && offset <= 0 || this.screen.player.facing == 1 && offset >= 0;
   }

   public final void onHit(int damage, Actor source) {
      this.onHit(damage, source, 0);
   }

   /**
    * Hits do nothing while the car falls or crashes. A player hit (type -1) in mode 0 from the
    * front only turns the car to face its source; every other hit cancels the current state and
    * costs fuel.
    */
   public final void onHit(int damage, Actor source, int mode) {
      if (!this.isFalling() && !this.isCrashed()) {
         if (mode != 1 && source.type == -1 && !this.isBehind()) {
            this.facing = (byte)(source.facing == 2 ? 1 : 2);
         } else {
            this.timer = -1;
            this.state = -1;
            this.stance &= -4;
            byte phase = this.screen.player.getPhase();
            // Outside player phases 0, 1, 2, 4 and 5 (except in mode 1), or when the car faces the
            // same way as the player, fuel drops to zero, so the check below takes the knock-out
            // branch.
            if (phase != 0 && phase != 1 && phase != 2 && phase != 5 && phase != 4 && mode != 1 || this.facing == this.screen.player.facing) {
               this.dashing = false;
               this.dashTimer = -1;
               this.fuel = 0;
            }

            if (!this.isDisabled() && !this.isDead() && this.alive) {
               this.busy = false;
               this.facing = (byte)(source.facing == 2 ? 1 : 2);
               // A hit that leaves fuel above zero starts the staggered reaction for the length of
               // clip 20; for example, 800 fuel and 300 damage leave 500.
               if (this.fuel > damage && this.fuel > 0) {
                  this.fuel -= damage;
                  // Below 400 fuel the car is recorded in Vehicle.NO_RIVAL; onFinish clears it
                  // again.
                  if (this.fuel < 400) {
                     Vehicle.NO_RIVAL = this.id;
                  }

                  this.dashing = true;
                  this.dashTimer = Sequencer.ticksFor(this.animFrames[20]);
                  this.timer = this.dashTimer;
                  this.changeAnim(8192, 12);
                  if (this.checkFlags(4096) && this.checkFlags(2048)) {
                     this.moveHorizontally(this.facing == 1 ? 393216 : -393216);
                  }
               } else {
                  // In mode A a bumped car pauses the screen when knocked out.
                  this.screen.setPaused(GameScreen.isModeA() && this.bumped);
                  this.fuel = 0;
                  this.dashTimer = -1;
                  this.statusBits &= ~8;
                  // Phases 7 and 8 set status bit 8; phase 7 also knocks the car back 16 px when
                  // the rear is clear, and phase 8 marks reachedGoal, which stops changeAnim
                  // holding the disabled clip.
                  if (phase == 8 || phase == 7) {
                     this.statusBits |= 8;
                  }

                  if (phase == 7 && this.checkFlags(4096)) {
                     this.moveHorizontally(this.facing == 2 ? -1048576 : 1048576);
                  }

                  if (phase == 8) {
                     this.reachedGoal = true;
                  }

                  this.changeAnim(16384, 15);
               }
            }
         }
      }
   }

   /**
    * Gives the running slide command, or -1 when no slide is active.
    */
   public final byte getCommand() {
      return this.busy ? this.command : -1;
   }

   /**
    * Event strength is 400, or 800 for commands 3 and 4, or 2400 for a -4 car firing a command
    * other than 0; mode B scales it by 2/3, so 400 becomes 266 and 2400 becomes 1600.
    */
   private final int getMaxSpeed() {
      int speed = 400;
      if (this.command == 3 || this.command == 4) {
         speed = 800;
      }

      if (this.type == -4 && this.command != 0) {
         speed = 2400;
      }

      if (GameScreen.isModeB()) {
         speed = speed * 2 / 3;
      }

      return speed;
   }

   /**
    * Turns the car to face the player, who is placed 1 px (65536) from the car on the side the
    * player faces away from, and starts the push-back reaction for the length of clip 19 with
    * status bit 8 set.
    */
   public final void pushBack() {
      if (this.screen.player.facing == 1) {
         this.facing = 2;
         this.screen.player.posX = this.posX + 65536;
      } else {
         this.facing = 1;
         this.screen.player.posX = this.posX - 65536;
      }

      this.dashing = true;
      this.dashTimer = Sequencer.ticksFor(this.animFrames[19]);
      this.timer = this.dashTimer;
      this.state = -1;
      this.statusBits |= 8;
      this.changeAnim(8192, 11);
      this.command = -1;
   }

   private final boolean hasGroundAhead(int dir, int depth) {
      return this.scanGround(dir, this.posX, this.posY, true, depth);
   }

   /**
    * The foot point is the bottom centre of the hit box; with the default box it is exactly (x,
    * y). For count tiles in direction dir it returns true on a missing floor (flag mask 5) in the
    * row below, when needFloor is set, or on a solid tile in the foot row.
    */
   private final boolean scanGround(int dir, int x, int y, boolean needFloor, int count) {
      TileMap map = this.screen.camera;
      int footX = x + this.hitOffsetX + (this.hitWidth >> 1);
      int footY = y + this.hitOffsetY + this.hitHeight;
      int col = TileMap.fixedToTile(footX);
      int row = TileMap.fixedToTile(footY);
      int step = dir == 2 ? 1 : -1;

      for(int n = 0; n < count; ++n) {
         int tileX = col + step * n;
         int tileY = row + 1;
         // a missing floor or a solid tile at body height both stop the car
         if ((map.getTileFlags(tileX, tileY) & 5) == 0 && needFloor) {
            return true;
         }

         if ((map.getTileFlags(tileX, tileY - 1) & 5) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws a crosshair at the aim point while aiming or firing, but not during slide 0, a hit
    * reaction, a disabled or dead state, or when the player is in run range; it also moves aimX
    * for every state but 11.
    */
   public final void paintMarker(Graphics g) {
      if (this.state == 10 || this.state == 11 || this.state == 8 || this.state == 12) {
         if (this.state != 8 || this.command != 0) {
            if (!this.dashing && !this.isDisabled() && !this.isDead() && !this.checkFlags(32)) {
               GameScreen gameScreen = this.screen;
               if (this.state != 11) {
                  this.aimX = this.screen.player.posX + (this.screen.player.posX < this.posX ? 393216 : -393216);
               } else {
                  int side = this.screen.player.posX < this.posX ? 1 : 2;
                  // While tracking, the aim sweeps in from 42 px (2752512) beyond the player by 4
                  // px per frame: frame 0 is 42 px away and frame 9 is 6 px away. It is kept at
                  // least runRange less 6 px from the car.
                  this.aimX = this.screen.player.posX + (side == 1 ? 2752512 - (this.frame * 4 << 16) : -(2752512 - (this.frame * 4 << 16)));
                  if (side == 1 && this.aimX > this.posX - this.runRange) {
                     this.aimX = this.posX - this.runRange + 393216;
                  } else if (side == 2 && this.aimX < this.posX + this.runRange) {
                     this.aimX = this.posX + this.runRange - 393216;
                  }
               }

               int markX = gameScreen.getScreenX() + GameScreen.fixedToPixelX(this.aimX);
               int markY = gameScreen.getScreenY() + GameScreen.fixedToPixelY(this.aimY);
               int radius = 5;
               // Red while tracking or recovering, green while locking or firing; while locking
               // the ring shrinks from 5 px to 3 px across frames 0 to 2.
               g.setColor(16711680);
               if (this.state != 8) {
                  if (this.state == 10) {
                     radius = 5 - this.frame;
                     g.setColor(65280);
                  }
               } else {
                  g.setColor(65280);
               }

               // The crosshair is a centre pixel with four 4 px arms that leave a 2 px gap around
               // it.
               g.fillRect(markX, markY, 1, 1);
               g.drawLine(markX - 2 - 4, markY, markX - 2, markY);
               g.drawLine(markX + 2 + 4, markY, markX + 2, markY);
               g.drawLine(markX, markY - 2 - 4, markX, markY - 2);
               g.drawLine(markX, markY + 2 + 4, markX, markY + 2);
               if (radius > 0 && this.state != 8) {
                  g.drawArc(markX - radius, markY - radius, radius << 1, radius << 1, 0, 360);
               }

            }
         }
      }
   }

   /**
    * Shown only while the player is in range and the car has fuel and is not falling or crashed: a
    * red bar 20 px wide, 66 px above the car, filled in green in proportion to fuel.
    */
   public final void paintPowerBar(Graphics g) {
      if (this.approaching && this.fuel > 0 && !this.isFalling() && this.actionFlags != 524288) {
         GameScreen gameScreen = this.screen;
         int barX = gameScreen.getScreenX() + GameScreen.fixedToPixelX(this.posX) - 10;
         int barY = gameScreen.getScreenY() + GameScreen.fixedToPixelY(this.posY);
         g.setColor(16711680);
         g.fillRect(barX, barY - 66, 20, 3);
         g.setColor(65280);
         int shown = this.fuel;
         // The fill never drops below a fifth; for example, maxFuel 1600 and fuel 100 show 320,
         // which is 320 * 20 / 1600 = 4 px.
         if (this.fuel < this.maxFuel / 5) {
            shown = this.maxFuel / 5;
         }

         g.fillRect(barX, barY - 66, shown * 20 / this.maxFuel, 3);
      }

   }
}
