package unnamed;

import unnamed.ArrowButton;
import unnamed.GameObject;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.ImageBank;
import unnamed.Sprite;
import unnamed.Tank;
import unnamed.TileMap;

/** This class defines all of the Enemies in the game as well as giving them AI */
public final class Controllable extends GameObject{
	/** Defines all of the base stats for Enemies, one row per type:
	 * max meter, three wait times, four attack ranges, four movement parameters,
	 * hit box (offset x/y, width, height), guarding hit box (offset y, height)
	 * and number of hits.
	 * */
	private static final int[][] statTables = new int[][] {
		{8000, 1600, 1200, 800, 		0x1f40000, 0x440000, 0x320000, 0x1c0000,
			0xffffffff, 0, 0x28, 6, 0xffec0000, 0xffb60000, 0x280000,
			0x4a0000, 0xFFF00000,
			0x100000, 25},
		{6000, 1300, 1000, 500, 		0x1680000, 0x390000, 0x2d0000, 0x210000,
			0xffffffff, 0, 0x28, 6, 0xfff10000, 0xffc50000, 0x1e0000,
			0x3b0000, 0xFFE00000,
			0x200000, 25},
		{8000, 1500, 1000, 1200,		0x1680000, 0x580000, 0x380000, 0x240000,
			0xffffffff, 0, 0x28, 6, 0xfff10000, 0xffc60000, 0x1e0000,
			0x3a0000, 0xFFE00000,
			0x200000, 25}};

	/** Frame indexes for Animations */
	private static final short[][] animFrames = new short[][]{
		/* 0 */ {13, 20, 21, 14, 		11, 16, 15, 17, -1, -1, -1, -1,  12, -1, 10, -1, 18, 19,
						-1, -1, 13},
		/* 1 */ {25, 38, -1, 34, 		26, 37, 36, 24, 35, 31, 33, 32, 29, -1, 28, 27, 25, -1,
						-1, -1, 30},
		/* 2 */ {45, -1, -1, 50, 		39, 43, 40, 54, 57, 51, 46, -1, 44, -1, 41, 42, -1, -1,
						55, 56, 45}};

	/* Canned attack sequences: */
	/** offense close */
	private static final byte[][] moveSeqA = {{1,0},{0},{0}};
	/** offense near */
	private static final byte[][] moveSeqB = {{0,1},
		{4,3,0,4,3},
		{0,3}};
	/** defend close */
	private static final byte[][] moveSeqC = {{2},{2},{2}};
	/** attacks while engaged */
	private static final byte[] moveSeqD = new byte[]{5,5,4,5,4,4};

	/** Push step distance per frame code */
	private static final byte[][] costTable = new byte[][]{
		{20,8,12,4,20,8,12,4},
		{9,4,7,6,9,8,5,9,6,4},
		{20,8,12,4,20,8,12,4}
	};

	/** Guard step distance per frame code (type 2) */
	private final byte[] multipliers = new byte[]{4,4,6,2};

	/** Leap motion per frame code: [0] horizontal factor, [1] vertical step */
	private final byte[][] leapTable;

	/** Stats for current Controllable
	 * (Pointer to one of above tables)*/
	private int[] stats;
	/** Frame indexes for current Controllable
	 * (Pointer to one of above arrays) */
	private short[] frames;

	/** Wait before deciding on an attack */
	private int waitShort;
	/** Wait before deciding on an attack */
	private int waitMedium;
	/** Wait before deciding on an attack */
	private int waitLong;
	/** Value between strikes of combos */
	private int nextDelay;

	/** Furthest attack range */
	private int rangeFar;
	/** Middle attack range */
	private int rangeMid;
	/** Near attack range */
	private int rangeNear;
	/** Closest attack range */
	private int rangeClose;
	/** Actual distance from the player
	 * (updated each tick) */
	private int dx, dy;

	/** This attack did its hit check if there is one */
	private boolean hitRegistered = false;
	/** Action has a special flag */
	private boolean specialTriggered = false;

	/** Ticks elapsed towards the next meter restore */
	private int animTick = 0;
	/** Maximum number of hits */
	private byte maxHits = 0;
	/** Number of hits left */
	private byte hitsLeft = 0;
	/** Base ticks between meter restores */
	private short baseDelay = 0;
	/** Y baseline */
	private int baseY = 0;

	/** Combo counter */
	private byte counter = 0;
	/** Player attacks received while in the strike combo state */
	private byte parryCount = 0;
	/** Strikes done in a row */
	private byte strikes = 0;
	/** Last button input (frame code) */
	private byte lastInput = 0;
	/** Knock back factor */
	private int bounce = 0;

	/** Index into moveSeqA (or moveSeqD while engaged) */
	private byte indexA;
	/** Index into moveSeqB */
	private byte indexB;
	/** Index into moveSeqC */
	private byte indexC;

	/** Furthest right side of field
	 * (recalculate at load) */
	private int worldRight = 0;
	/** Furthest left side of field
	 * (recalculate at load) */
	private int worldLeft = 0;
	/** Left limit for the rush move
	 * (recalculate at load) */
	private int lowBound = 0;
	/** Right limit for the rush move
	 * (recalculate at load) */
	private int highBound = 0;

	/** Values for current Controllable */
	public byte kind; 
	/** Current sub-action */
	public byte action;
	/** Action to be active at next tick of logic */
	private int pendingAction;
	/** Sub-action / variant of above to be active at next tick of logic */
	private byte pendingArg;
	/** Meter band. 0 = high, 2 = low */
	private byte distanceBand;
	/** Ticks spent waiting before the next attack decision */
	private int idleTicks;
	/** Elapsed ticks between strikes */
	private int strikeTimer;

	/** The rush move has been used */
	private boolean rushUsed = false;
	/** In the rush phase */
	public boolean engaged = false;

	/** Construct a new controllable */
	public Controllable(ImageBank img){
		super(img);
		leapTable = new byte[][]{
			{0,1,1,1,2,2,3,7,5,1,1,1,0,0},
			{0,-5,-5,-31,-5,-9,12,13,13,5,5,7,0,0}};
		// No push direction until decideAction sets one.
		moveFlags = 0;
	}

	/** Sets up a controllable for a level
	 * @param type The enemy code to set the properties for */
	public final void onWake(int type){
		applyType(type);
	}

	/** Sets up a controllable for a level
	 * @param type The enemy code to set the properties for */
	private void applyType(int type){
		this.action = (byte) -1;
		this.distanceBand = 0;
		this.pendingAction = 1;
		this.layers = 1;
		this.group = 2;
		this.flags = 1;
		this.pendingArg = (byte) -1;

		//Stats for the enemy
		int[] stats = null;
		switch(type){
		case 0:
			stats = statTables[0];
			this.frames = animFrames[0];
			this.dir = 1;
			this.kind = 0;
			this.baseDelay = 800;
			break;
		case 1:
			stats = statTables[1];
			this.frames = animFrames[1];
			this.dir = 1;
			this.kind = 1;
			this.baseDelay = 600;
			break;
		case 2:
			stats = statTables[2];
			this.frames = animFrames[2];
			this.dir = 1;
			this.kind = 2;
			this.baseDelay = 800;
			break;
		default:
			new StringBuffer("Unkown type for Controllable (").append(type).append(")").toString();
			break;
		}
		this.stats = stats;

		{//Plug in stats
			this.maxHealth = stats[0];
			this.waitShort = stats[1];
			this.waitMedium = stats[2];
			this.waitLong = stats[3];

			this.rangeFar = stats[4];
			this.rangeMid = stats[5];
			this.rangeNear = stats[6];
			this.rangeClose = stats[7];

			this.lookupIndex = stats[8];
			this.paramL = stats[9];
			this.paramM = stats[10];
			this.paramN = stats[11];

			this.hitOffsetX = stats[12];
			this.hitOffsetY = stats[13];
			this.hitWidth = stats[14];
			this.hitHeight = stats[15];

			this.maxHits = (byte)stats[18];
			this.hitsLeft = this.maxHits;
		}//Plug in stats

		{//Hit boxes in pixels
			// Stats are 16.16 fixed point; 0x280000 >> 16 is 40 px.
			boundsX = hitOffsetX >> 16;
			boundsY = hitOffsetY >> 16;
			boundsW = hitWidth >> 16;
			boundsH = hitHeight >> 16;
		}

		{//Some default values 
			this.type = (short) type;
			this.alive = true;
			this.visible = true;
			// Only a starting value; updateBand overwrites it every tick.
			this.nextDelay = ArrowButton.toTicks(frames[12]);
			this.idleTicks = 0;
			this.strikeTimer = 0;
			this.health = this.maxHealth;//Full!

			this.indexA = 0;
			this.indexB = 0;
			this.indexC = 0;

			// Starts on the ground, and this height is the baseline type 1 returns to.
			this.posY = findGroundY();
			this.baseY = this.posY;
			// Starts in the opening state, where decideAction makes no decisions.
			changeAction(4194304, (byte)-1);
		}

		{//World limits
			// Requires screen to be set before setup.
			final TileMap map = this.screen.map;
			int bossNo = GameScreen.getLevelIndex();
			short[] bounds = map.areas;
			// Ten bounds per boss: entry 0 is the left limit and entry 2 the right, in pixels.
			worldRight = bounds[bossNo*10 + 2];
			worldLeft = bounds[bossNo*10 + 0];
			if(this.kind==2){
				// Type 2 keeps the player 200 px from an edge before rushing, others 48 px.
				lowBound = worldLeft+0xc8;
				highBound = worldRight-0xc8;
			} else {
				lowBound = worldLeft+0x30;
				highBound = worldRight-0x30;
			}
		}
	}

	/** This is the entry point for Controllable Behavior
	 * @param ticks
	 */
	public final void update(final int ticks){
		//Update the button
		final ArrowButton b = anim;
		b.update(ticks);
		final boolean down = b.playing;

		//Position of player relative to enemy
		this.dx = screen.player.posX - this.posX;
		this.dy = screen.player.posY - this.posY;

		//Check if we should regenerate stamina
		this.regenStamina(ticks);

		//Stamina may be updated
		this.updateBand();

		//Perform customary decisions
		this.decideAction(ticks);
		//Dispatch any decided action
		if(this.pendingAction != 1){
			// A dispatched action replaces the state handler for this tick; 1 means nothing
			// queued.
			this.dispatchAction();
			this.pendingAction = 1;
		} else switch(this.state){

		case 4: this.onGuard(); break;
		case 2048: this.onParry(); break;
		case 4096: this.onAttack(); break;
		case 8192: this.onReel(ticks); break;
		case 16384: 
			// Type 1 slides 8 px per frame code change: sub-action 15 in the facing direction, 16
			// against it.
			if(down && this.kind==1){
				final short code = b.frame;
				if(lastInput != code){
					lastInput = (byte) code;
					if(action==15)
						moveSafely(524288*(this.dir==2?1:-1));
					else if(action==16)
						moveSafely(524288*(this.dir==2?-1:1));
				}
			}
			// Leaves this state on solid ground or when the animation ends.
			if(this.screen.isBelowArea(this.posY) || !down)
				changeAction(32768, (byte)-1);
			break;
		case 65536: this.onRelease(); break;
		case 131072: this.onPush(); break;
		case 262144: this.onWait(); break;
		case 524288: this.onTurn(); break;
		case 1048576: this.onCharge(); break;
		case 2097152: this.onAdjust(); break;
		default: break;
		}

		//Increment the action time
		this.elapsed += ticks;
	}

	/* Restore meter over time */
	private final void regenStamina(final int ticks) {
		// No restore once all hits are used, or while in state 16384 or 32768 (mask 0xc000).
		if(this.hitsLeft>0 && (this.state & 0xc000)==0){ //Check flags
			// Each hit used slows the restore by 20 ticks; type 0 with 5 hits used waits 800 + 100
			// = 900 ticks per 200 meter.
			int delay = this.baseDelay + (this.maxHits - this.hitsLeft)*20;
			this.animTick += ticks;
			if(this.animTick >= delay){
				this.health += 200;
				// Keeps the leftover ticks so long frames do not lose time.
				this.animTick %= delay;
				if(this.health > this.maxHealth)
					this.health = this.maxHealth;
			}
		}//Restore meter
	}

	/** Updates the meter band and the delay between strikes. */
	private final void updateBand() {
		// 70%... ...30%
		if(this.health > 7*this.maxHealth/10) {
			this.distanceBand = 0;
			this.nextDelay = this.kind == 0? 500:750;
		} else if(this.health > 3*this.maxHealth/10) {
			this.distanceBand = 1;
			this.nextDelay = 250;
		} else {
			this.distanceBand = 2;
			this.nextDelay = 150;
		}
	}

	/** Exit point (when it's time to reset) */
	public final void reset(){
		this.changeAction(1, (byte)-1);
	}

	/** Decide the next action from the current state
	 * @param ticks The number of ticks since the game tick was called. */
	private void decideAction(final int ticks){
		// No decisions during the opening state or states 8192, 16384 and 32768 (mask 0x40e000).
		if((this.state & 0x40e000)==0) {

			//Waiting if neccessary:
			if(this.state == 1)
				this.idleTicks += ticks;
			final int needWait = this.distanceBand == 0 ? this.waitShort
					: this.distanceBand == 1 ? this.waitMedium : this.waitLong;
			final boolean indWait = this.idleTicks >= needWait;

			//Decide behaviours
			this.pendingAction = 1;
			this.pendingArg = -1;
			Tank player = this.screen.player;
			final int playerAction = player.state;

			// Type 2 enters the rush once per fight: below a quarter of its meter (2000 of 8000),
			// or below half with no hits left.
			if(!this.rushUsed && this.kind == 2 && (this.health < this.maxHealth >> 2 || (this.health < this.maxHealth >> 1 && this.hitsLeft == 0))) {
				this.engaged = true;
				this.rushUsed = true;
				this.pendingAction = 2048;
				this.indexA = 0;
				this.screen.startLayer(1);
			}
			if(!this.engaged) {//Switch off ranges
				this.checkFlags(0x2);
				if(this.checkFlags(0x4)){//CLOSE RANGE
					if(this.checkFlags(0x100)){
						if(this.state == 1){
							if(!this.tryApproachRush()){
								if(indWait){
									if(player.dir != this.dir && player.state == 4096){
										this.pendingAction = 128;
									} else if(this.screen.player.isFighting()){
										if(this.kind == 0 || this.kind == 2){
											this.pendingAction = 64;
											// The index wraps, so each sequence repeats;
											// pendingArg becomes the attack sub-action.
											this.pendingArg = this.moveSeqC[this.kind][this.indexC];
											this.indexC++;
											this.indexC %= this.moveSeqC[this.kind].length;
											this.idleTicks = 0;
										} else if(this.kind == 1){
											//Short range fight!
											this.pendingAction = 64;
											this.pendingArg = this.pickMove();
											this.idleTicks = 0;
										}
									} else { 
										this.pendingAction = 64;
										this.pendingArg = this.moveSeqA[this.kind][this.indexA];
										// Attack 0 needs clear ground ahead; otherwise attack 1 is
										// used.
										if(this.kind==1 && this.pendingArg==0
												&& !this.isGroundClear())
											//Wasn't clear here, just slash
											this.pendingArg = 1;
										this.indexA++;
										this.indexA %= this.moveSeqA[this.kind].length;
										this.idleTicks = 0;
									}
								} else if(player.dir != this.dir && player.state == 4096){
									this.pendingAction = 128;
								}
							}
						} else if(this.state == 131072){
							this.pendingAction = 16;
						}
					} else { //Not facing the player
						if(this.state == 1)
							this.pendingAction = 2;
					}
				}//CLOSE RANGE
				else if(this.checkFlags(0x8)){//NEAR RANGE
					if(this.checkFlags(0x100)){
						if(this.state == 1){
							if(!this.tryApproachRush()){
								if(indWait){
									if(player.dir != this.dir && player.state == 4096){
										this.pendingAction = 128;
									} else if(this.screen.player.isFighting()){
										if(this.kind == 0 || this.kind == 2){
											this.pendingAction = 64;
											this.pendingArg = this.moveSeqC[this.kind][this.indexC];
											this.indexC++;
											this.indexC %= this.moveSeqC[this.kind].length;
											this.idleTicks = 0;
										} else if(this.kind == 1){
											//Short range fight!
											this.pendingAction = 64;
											this.pendingArg = this.pickMove();
											this.idleTicks = 0;
										}
									} else {
										if(this.kind == 0 || this.kind == 2) {
											this.pendingAction = 64;
											this.pendingArg = this.moveSeqB[this.kind][this.indexB];
											this.indexB++;
											this.indexB %= this.moveSeqB[this.kind].length;
										} else if(this.kind == 1) {
											this.pendingAction = 64;
											this.pendingArg = this.moveSeqB[this.kind][this.indexB];
											// When the player is in state 2048 and facing this
											// enemy, attacks 3 and 4 become 5 and 6.
											if(playerAction == 2048 && this.checkFlags(0x1000) 
													&& (this.pendingArg == 4 || this.pendingArg == 3))
												this.pendingArg += 2;
											if(this.pendingArg == 0 && !this.isGroundClear())
												this.pendingArg = 1; //wasn't clear here, just slash
											this.indexB++;
											this.indexB %= this.moveSeqB[this.kind].length;
										}
										this.idleTicks = 0;
									}
								} else if(player.dir != this.dir && player.state == 4096){
									this.pendingAction = 128;
								}
							}
						} else if(this.state == 131072){
							this.pendingAction = 16;
						}
					} else { //Not facing the player
						if(this.state == 1)
							this.pendingAction = 2;
					}
				}//NEAR RANGE
				else if(this.checkFlags(0x10)){//MID-RANGE
					if(this.checkFlags(0x100)){
						if(this.state == 1){
							if(!this.tryApproachRush()){
								if(player.dir != this.dir && player.state == 4096){
									this.pendingAction = 128;
								} else this.pendingAction = 4;
							}
						} else if(this.state == 131072){
							// Push again only when the frame code has not changed since the last
							// step.
							if(this.anim.frame == this.anim.frameCount() - 1)
								this.pendingAction = 16;
							else {
								// moveFlags must be set every tick; onPush clears it after each
								// step.
								if(this.dir == 2)
									this.moveFlags = 2;
								else this.moveFlags = 1;
							}
						} else if(this.state == 4 && !this.anim.playing)
							this.pendingAction = 4;
					} else { //Not facing the player
						if(this.state == 1)
							this.pendingAction = 2;
						else if(this.state == 131072)
							this.pendingAction = 16;
						else if((this.state & 4) != 0 && !this.anim.playing)
							this.pendingAction = 2;
					}
				}//MID-RANGE
				else if(this.checkFlags(0x20)){//FAR-RANGE
					if(this.checkFlags(0x100)){
						if((this.state & 0x40005)!=0) {
							if(this.kind == 2)
								this.pendingAction = 2048; //The dash attack
							else this.pendingAction = 8;
						} else if(this.state == 131072){
							if(this.dir == 2)
								this.moveFlags = 2;
							else this.moveFlags = 1;
						}
					} else { //Not facing the player
						if(this.state == 1)
							this.pendingAction = 2;
						else if(this.state == 131072)
							this.pendingAction = 16;
						else if((this.state & 4) != 0 && !this.anim.playing)
							this.pendingAction = 2;
					}
				}//FAR-RANGE
			} else { //Engaged
				this.idleTicks += ticks;
				final boolean readyNow = this.idleTicks >= needWait;

				// In the rush, decide only outside the attack, charge and adjust states, or once
				// an attack animation has ended and the wait has passed.
				if((this.state & 0x301000)==0 
						|| (this.state == 4096 && readyNow && !this.anim.playing)) {
					if(this.checkFlags(0x10))
						this.pendingAction = 2048;
					else if(!player.isMaxedKills()){
						this.idleTicks = 0;
						this.pendingAction = 64;
						this.pendingArg = this.moveSeqD[this.indexA];
						this.indexA++;
						this.indexA %= this.moveSeqD.length;
					}
					else {
						this.engaged = false;
						this.indexA = 0;
						this.pendingAction = 2048;
						this.screen.startLayer(2);
					}
				}
			}
		} else if(this.state == 8192 && !this.rushUsed && this.kind == 2
				&& (this.health < this.maxHealth >> 2 || (this.health < this.maxHealth >> 1 && this.hitsLeft == 0))) {
			this.rushUsed = true;
			this.engaged = true;
			this.pendingAction = 2048; //The dash attack
			this.indexA = 0;
			this.screen.startLayer(1);
		}
	}

	/** When the player is near a world edge and behind this enemy,
	 * queue the rush move. */
	private boolean tryApproachRush() {
		boolean rushed = false;
		if(this.kind == 2) {
			final int px = this.screen.player.posX >> 16; 
			// Player positions are compared in pixels; the player must be past a limit and on that
			// side of this enemy.
			if((px < this.lowBound && this.checkFlags(0x200)) || (px > this.highBound && this.checkFlags(0x400))){
				this.pendingAction = 2048;
				rushed = true;
			}
		}
		return rushed;
	}

	/** Position next to the player, then face them */
	private void adjustPosition() {
		final Sprite player = (this.screen.player);
		final int left = player.posX >> 16; 

		if(this.engaged){
			// In the rush, jump to the edge of the half away from the player; sizeW >> 17 is half
			// the width in pixels, 20 for a width of 0x280000.
			if(left <= this.worldLeft + ((this.worldRight - this.worldLeft)>>1))
				this.posX = (this.worldRight - (this.hitWidth >> 17)) << 16;
			else//Switch side
				this.posX = (this.worldLeft + (this.hitWidth >> 17)) << 16;
		} else if(left < this.lowBound){
			// Stands 16 px plus half the combined widths beside the player, clamped inside the
			// world.
			int x = left-16-(((this.hitWidth>>16) + player.boundsW)>>1);
			if(x < this.worldLeft + (this.hitWidth >> 17))
				x = this.worldLeft + (this.hitWidth >> 17);
			this.posX = x << 16;
		} else if(left > this.highBound){
			int x = left+16+(((this.hitWidth>>16) + player.boundsW)>>1);
			if(x > this.worldRight - (this.hitWidth >> 17))
				x = this.worldRight - (this.hitWidth >> 17);
			this.posX = x << 16;
		} else if(this.checkFlags(0x200))
			this.posX = (left-16-(((this.hitWidth>>16) + player.boundsW)>>1)) << 16;
		else if(this.checkFlags(0x400))
			this.posX = (left+16+(((this.hitWidth>>16) + player.boundsW)>>1)) << 16;
		this.dx = player.posX - this.posX;
		//Set direction:
		this.dir = (this.checkFlags(0x200)?(byte)1:(byte)2);
		
		// Ends in the charge state, which attacks once the animation finishes if close enough.
		this.changeAction(1048576, (byte)-1);
	}

	/** Start the queued up action. */
	private void dispatchAction(){
		switch(this.pendingAction){
		case 1: break;
		case 2:
			if(this.kind==0){
				this.changeAction(524288, (byte)-1);
			} else this.dir = this.checkFlags(0x200)?(byte)1:(byte)2; break;
		case 4: this.changeAction(4, (byte)-1); break;
		case 8: if(this.kind == 0 || this.kind == 1) this.changeAction(131072, (byte)-1); break;
		case 16:
			if(this.kind == 0) this.changeAction(262144, (byte)-1);
			else if(this.kind == 1) this.changeAction(1, (byte)-1);
			break;
		case 32: this.changeAction(65536, (byte)-1); break;
		case 64:
			if(this.kind == 2 && !this.engaged){
				if(this.screen.player.state == 2048)
					this.counter ++;
				else this.counter = 0;
				// On the fifth attack in a row against a player in state 2048, type 2 uses
				// sub-action 2 instead.
				if(this.counter > 4){
					this.pendingArg = 2;
					this.counter = 0;
				}
			}
			this.changeAction(4096, this.pendingArg); break;
		// Entering the combo state always restarts the parry count.
		case 128: this.changeAction(2048, (byte)-1); parryCount = 0; break;
		case 256: this.changeAction(8192, this.pendingArg); break;
		case 512: this.changeAction(16384, this.pendingArg); break;
		case 1024: this.changeAction(1048576, this.pendingArg); break;
		// The dash goes through the adjust state, which repositions beside the player when its
		// animation ends.
		case 2048: this.changeAction(2097152, this.pendingArg); break;
		default: break;
		}
	}
	/** Checks a distance, facing or state condition given by the mask bit. */
	private boolean checkFlags(final int mask){
		// Only the lowest set bit of the mask is tested; each call checks one condition.
		if((mask&0x2)!=0){
			if(Math.abs(this.dx) <= this.boundsW + this.screen.player.boundsW >> 1)
				return true;
		} else if((mask&0x4)!=0){
			if(Math.abs(this.dx) <= this.rangeClose)
				return true;
		} else if((mask&0x8)!=0){
			if(Math.abs(this.dx) <= this.rangeNear)
				return true;
		} else if((mask&0x10)!=0){
			if(Math.abs(this.dx) <= this.rangeMid)
				return true;
		} else if((mask&0x20)!=0){
			if(Math.abs(this.dx) <= this.rangeFar)
				return true;
		} else if((mask&0x40)!=0){
			if(Math.abs(this.dx) > this.rangeFar)
				return true;
		} else if((mask&0x80)!=0){
			return screen.player.isStunned();
		} else if((mask&0x100)!=0){ //Facing the player
			// Direction 1 faces towards negative x and direction 2 towards positive x.
			if((this.dir == 1 && this.dx < 0 
					|| this.dir == 2 && this.dx > 0))
				return true;
		} else if((mask&0x200)!=0){
			// True when the player is level with or left of this enemy; callers then face
			// direction 1.
			if(this.dx <= 0)
				return true;
		} else if((mask&0x400)!=0){
			if(this.dx > 0)
				return true;
		} else if((mask&0x800)!=0){
			if(Math.abs(this.dy) > 6291456)
				return true;
		} else if((mask&0x1000)!=0){
			if(this.dir != screen.player.dir && this.checkFlags(0x100))
				return true;
		}
		return false;
	}

	/**
	 * Has the effect of moving, but checks for obstacles to such movement.
	 * @param accel Horizontal motion
	 * @return There was collision
	 */
	final private boolean moveSafely(final int accel){
		boolean collision = false;
		int x = this.posX + accel;
		//Set up hit-box
		int left = this.posX + this.hitOffsetX;
		int right = left + this.hitWidth;
		int top = this.posY + this.hitOffsetY;
		int bot = top + this.hitHeight;

		//in map coordinates: sprite is at
		final TileMap map = this.screen.map;
		// Shift binds looser than +, so this is one shift by 16 plus the cell shift, taking a
		// 16.16 coordinate straight to a tile index.
		final int colLeft = left >> 16 + TileMap.getTileShift();
		final int colRight = right >> 16 + TileMap.getTileShift();
		final int rowTop = top >> 16 + TileMap.getTileShift();
		final int rowBot = bot >> 16 + TileMap.getTileShift();
		int blocker = -1;

		// Type 1 may not leave the rush limits; these are in pixels, so they are shifted into
		// 16.16 before comparing.
		if(this.kind == 1 && (this.lowBound << 16 > x || this.highBound << 16 < x))
			return true;

		// Already standing in a solid tile counts as a collision and nothing moves.
		for(int i=colLeft; i<colRight; i++)
			for(int j=rowTop; j<=rowBot; j++){
				if((map.getTileFlags(i, j)&1) != 0)
					return true;
			}

		//Check for an obstacle along the way
		if(accel > 0){
			final int colEnd = right + accel >> 16 + TileMap.getTileShift();
			for(int i=colRight; i<=colEnd; i++)
				for(int j=rowTop; j<=rowBot; j++){
					if((map.getTileFlags(i, j)&1)!=0){
						blocker = i;
						// Pushing both counters past their ends leaves both loops at once after
						// the first blocker.
						i=colEnd+1;j=rowBot+1;
					}
				}

			if(blocker!=-1){ 
				// Turns the blocking column back into pixels with a fixed shift of 4 (16 pixel
				// cells), then into 16.16, and stops just short of the cell.
				x = (((blocker<<4)-1)<<16) - (this.hitOffsetX + this.hitWidth);
				collision = true;
			}
		}
		else {
			final int colEnd = left + accel >> 16 + TileMap.getTileShift();
			for(int i=colLeft; i>=colEnd; i--)
				for(int j=rowTop; j<=rowBot; j++){
					if((map.getTileFlags(i, j)&1)!=0){
						blocker = i;
						i=colEnd-1;j=rowBot+1;
					}
				}

			if(blocker!=-1){ 
				// Stops at the right edge of the blocking cell, again with 16 pixel cells.
				x = ((blocker+1)<<4<<16) - this.hitOffsetX;
				collision = true;
			}
		}

		//Don't move through the player
		int x2 = this.posX + accel;
		Tank player;
		if((player = this.screen.player).state != 8192 
				&& !player.isAirborne()
				&& !player.isStunned() && player.visible && this.visible) {
			final int r2 = player.posX;
			//Did we hit the player?
			final int left1 = (this.posX + accel + this.hitOffsetX);
			final int right1 = left1 + this.hitWidth; 
			final int left2 = (r2 + player.hitOffsetX);
			final int right2 = left2 + player.hitWidth;

			final int WIGGLE = (accel!=0)?0:0;

			if(accel<0){
				if(player.alive && left1+WIGGLE < right2 && left1+WIGGLE > left2){
					x2 = right2 + 65536 - WIGGLE + (this.hitWidth >> 1);
					collision = true;
				}
			} else if(accel>0){
				if(player.alive && right1-WIGGLE > left2 && right1-WIGGLE < right2){
					x2 = left2 + WIGGLE - (this.hitWidth >> 1) - 65536;
					collision = true;
				}
			}
		}
		// Keeps whichever limit, tile or player, is reached first in the direction of travel, so
		// neither is overstepped.
		if(accel<0){//Don't overstep
			this.posX = x>x2? x:x2;
		} else {
			this.posX = x<x2? x:x2;
		}
		this.dx = screen.player.posX - this.posX;
		return collision;
	}

	//** MOTION BEHAVIORS

	/** PUSH left/right for enemy
	 *  (moveFlags contains the direction) */
	final private void onPush() {
		final short scancode = this.anim.frame;
		// One step per frame code change, so each animation frame moves once.
		if(scancode != lastInput){
			lastInput = (byte) scancode;
			if((moveFlags&2) != 0){
				// The frame code indexes the row for this type; rows hold 8 or 10 steps. Bit 2
				// pushes towards positive x, bit 1 towards negative x.
				int accel = costTable[this.kind][scancode] << 16;
				if(this.moveSafely(accel))
					this.changeAction(262144, (byte)-1); //Hit a wall, abort!
			}
			else if((moveFlags&1) != 0){
				int accel = - (costTable[this.kind][scancode] << 16);
				if(this.moveSafely(accel))
					this.changeAction(262144, (byte)-1); //Hit a wall, abort!
			}
		}

		// Cleared every tick, so pushing continues only while decideAction keeps setting it.
		this.moveFlags = 0;
	}

	/** Final step of turning around */
	final private void onTurn() {
		if(!this.anim.playing) {
			this.dir = this.dir==1?(byte)2:(byte)1;
			this.changeAction(1, (byte)-1); //Finished turning
		}
	}

	/**	Wait until the animation ends. */
	final private void onWait() {
		if(!this.anim.playing)
			this.changeAction(1, (byte)-1);
	}

	/** Step motion while guarding */
	final private void onGuard() {
		final ArrowButton b = this.anim;
		if(b.playing){
			if(kind == 0){
				if(b.frame == 2){
					if(this.lastInput != 2)	{
						lastInput = 2;
						// 655360 is 10 px in 16.16; type 0 only steps on frame code 2.
						this.moveSafely(this.dir==2?655360:-655360);
					}
					this.moveFlags = 0;
				}
			} else if(kind == 1){
				short n;
				if((n=b.frame) != this.lastInput) {
					lastInput = (byte) n;
					// 196608 is 3 px per frame code change.
					this.moveSafely(this.dir==2?196608:-196608);
					this.moveFlags = 0;
				}
			} else if(kind == 2){
				short n;
				if((n=b.frame) != this.lastInput){
					lastInput = (byte) n;
					// The frame code must be below 4 to index multipliers.
					this.moveSafely(this.dir==2?(this.multipliers[n]<<16):
						-((this.multipliers[n]<<16)));
					this.moveFlags = 0;
				}
			}
		} else this.changeAction(1, (byte)-1);
	}

	/** Wait until the animation ends. */
	final private void onRelease() {
		if(!this.anim.playing)
			this.changeAction(1, (byte)-1);
	}

	/**	Face the player after the animation, attack if in range. */
	final private void onCharge() {
		if(!this.anim.playing){
			//Direction right now:
			this.dir = this.checkFlags(0x200)?(byte)1:(byte)2;
			if(this.checkFlags(0x8)||this.checkFlags(0x4)){
				this.changeAction(4096, (byte)3);
				this.indexB = 0;
				return;
			}
			this.changeAction(1, (byte)-1);
		}
	}

	/** Reposition after the animation. */
	final private void onAdjust() {
		if(!this.anim.playing)
			this.adjustPosition();
	}

	/** After the animation: counter attack after enough player attacks,
	 * keep going or return to standing. */
	final private void onParry() {
		if(!this.anim.playing) {
			if(this.screen.player.state == 4096){
				this.parryCount ++;
				// The third finished combo animation during a player attack triggers a counter;
				// type 0 uses the last entry of its defend or close sequence.
				if(this.parryCount >= 3){
					if(this.kind == 0) {
						if(this.screen.player.isFighting()) {
							this.changeAction(4096, this.moveSeqC[this.kind][this.moveSeqC[this.kind].length-1]);
							this.parryCount = 0;
							return;
						}
						this.changeAction(4096, this.moveSeqA[this.kind][this.moveSeqA[this.kind].length-1]);
						this.parryCount = 0;
						return;
					} else if(this.kind == 1){
						this.changeAction(4096, (byte)1);
						this.parryCount = 0;
						return;
					} else if(this.kind == 2){
						this.changeAction(4096, (byte)1);
						this.parryCount = 0;
						return;
					}
					return;
				}
				// Replays the combo animation while the player keeps attacking.
				this.changeAction(2048, (byte)-1);
			} else this.changeAction(1, (byte)-1);
		}
	}

	//** MISC BEHAVIORS
	/** Picks a particular attack sub-state to transition to. */
	private byte pickMove(){
		if(this.screen.player.dir == this.dir && this.isGroundClear())
			return 1;
		// Pixel x divided by 14 and signed by facing; at 140 px this gives 10 or -10.
		this.bounce = Math.abs((getDistance()>>16)/14) * (this.dir == 2?1:-1);
		return 2;
	}

	/** Return true if the tile in front of this enemy
	 * is not an obstacle and inside the world. */
	private boolean isGroundClear()	{
		// 4259840 is 65 px ahead in 16.16.
		int cx = this.dir == 2?4259840:-4259840;
		int col = (this.posX + cx) >> 16 + TileMap.getTileShift();
		// The row above the tile under this enemy's feet.
		int row = (this.posY>>16 + TileMap.getTileShift())-1;
		final TileMap map = this.screen.map;
		// Ground outside the world limits is never clear.
		if(this.worldLeft <= ((this.posX + cx)>>16) && this.worldRight >= ((this.posX + cx)>>16)) {
			if((map.getTileFlags(col, row)&1) != 0)
				return false;
			else return true;
		} else return false;
	}

	//******************SPRITE MANAGEMENT
	/** Attack state: motion, projectiles and hit checks */
	private void onAttack() {
		final ArrowButton b = this.anim;
		final boolean down = b.playing;
		if(down){
			if(this.kind == 1 && this.action==2 && this.lastInput != this.anim.frame){
				final short code = b.frame;
				lastInput = (byte) code;
				// From frame code 8 on, the horizontal factor is forced to 5 px in the facing
				// direction.
				if(lastInput > 7)
					bounce = this.dir == 2? 5:-5;
				// Frame codes index leapTable and must be below 14; the vertical offset is undone
				// when the state changes.
				this.moveSafely(leapTable[0][code]*bounce << 16);
				posY += leapTable[1][code] << 16;
			} else if(this.kind == 2){
				if(this.action == 4) {
					if(b.frame == 7 && !this.specialTriggered){
						this.specialTriggered = true;
						if(this.dir == 2)
							this.screen.spawnAnimated(-23, this.posX + 3538944, posY - 1900544);
						else
							this.screen.spawnAnimated(-22, this.posX - 3538944, posY - 1900544);
					}
				} else if(this.action == 5 && b.frame == 7 && !this.specialTriggered){
					this.specialTriggered = true;
					if(this.dir == 2)
						this.screen.spawnAnimated(-21, this.posX + 2359296, posY - 3145728);
					else
						this.screen.spawnAnimated(-20, this.posX - 2359296, posY - 3145728);
					GameCanvas.getInstance().playSound(11, 1);
				}
			}

			//hit effects:
			final int[] hitbox = Sprite.scratch;
			// With no hit box in this frame the flag resets, so a later box in the same animation
			// can hit again.
			if(!b.getHotspot(hitbox)){
				this.hitRegistered = false;
				return;
			} else if(!this.hitRegistered){
				// The box from the frame is local; add the position in pixels.
				hitbox[0] += this.posX>>16;
				hitbox[1] += this.posY>>16;
				if(this.action == 2 && this.kind == 0)
					GameCanvas.getInstance().playSound(16, 1);
				this.screen.addHitBox(hitbox, this.group, this.damageFor(action), this);
				this.hitRegistered = true;
				// Marks the attack as landed, which also stops a projectile spawning afterwards.
				this.specialTriggered = true;
			}
		} else if(this.kind != 2 || (this.action != 4
				&& this.action != 5))
			this.changeAction(1, (byte)-1);
	}

	/** Ticks the strike state.
	 * After a delay strikes again while the player can block,
	 * otherwise backs off. */
	final private void onReel(final int ticks){
		this.strikeTimer += ticks;
		if(this.strikeTimer >= this.nextDelay){
			if(this.screen.player.isStunned()) {
				// Type 0 replays the reel animation once, other types twice, before backing off or
				// turning.
				if((this.kind != 0 || this.strikes < 1) && (this.kind == 0 || this.strikes < 2)) {
					this.strikes ++;
					changeAction(8192, (byte)11);
					strikeTimer = 0;
				} else {
					if(this.checkFlags(0x100)){
						this.changeAction(2048, (byte)-1);
						this.parryCount = 0;
					}
					else
						this.changeAction(524288, (byte)-1);
					this.strikes = 0;
				}
			} else {
				this.changeAction(1, (byte)-1);
				this.strikeTimer = 0;
				this.strikes = 0;
			}

			// Flush indexes (for start of attack sequence)
			this.indexA = (byte) (this.moveSeqA[kind].length-1);
			this.indexB = (byte) (this.moveSeqB[kind].length-1);
			this.indexC = (byte) (this.moveSeqC[kind].length-1);
		}
	}

	/** Damage of the hit for the given attack. */
	private int damageFor(final byte action) {
		int speed = 0;
		if(kind == 0){
			if(action == 1)
				speed = 400;
			else if(action == 0)
				speed = 800;
			else if(action == 2)
				speed = 1600;
		} else if(kind == 1){
			if(action == 3 || action == 4)
				speed = 400;
			else if(action == 2)
				speed = 800;
			else if(action == 1)
				speed = 900;
			else if(action == 0)
				speed = 1200;
		} else if(kind == 2){
			if(action == 1)
				speed = 400;
			else if(action == 0)
				speed = 600;
			else if(action == 2)
				speed = 800;
			else if(action == 3)
				speed = 1200;
		}

		return speed;
	}

	/**
	 * Starts the animation for a state.
	 * @param frame The state.
	 */
	public final void setState(final int frame){
		//Find the right image set for direction we're facing:
		int imageSet = ImageBank.MIRRORED;
		if(this.dir!=1)
			imageSet = ImageBank.NORMAL;

		switch(frame){
		case 1: this.playFrame(0, true, true, imageSet); break;
		case 4: this.playFrame(3, true, false, imageSet); lastInput = 0; break;
		case 2048: this.playFrame(4, true, false, imageSet); break;
		case 65536: this.playFrame(16, true, false, imageSet); break;
		case 131072: this.playFrame(1, true, true, imageSet); lastInput = 0; break;
		// Frame 16 when the player is below 32% of its meter and this enemy is in the high band;
		// for 8000 that is below 2560.
		case 262144: this.playFrame((this.screen.player.health < (this.screen.player.maxHealth<<5)/100) && this.distanceBand==0?
				16:
					2, true, false, imageSet); break;
		case 524288: this.playFrame(17, true, false, imageSet); break;
		case 1048576: this.playFrame(18, true, false, imageSet); break;
		case 2097152: this.playFrame(19, true, false, imageSet); break;
		case 4194304: this.playFrame(20, true, true, imageSet); break;
		default: break;
		}
	}

	/** Instantly force the current Controllable to a specific state */
	private void changeAction(int action, byte actionId){
		int imageSet = ImageBank.MIRRORED;
		if(this.dir!=1)
			imageSet = ImageBank.NORMAL;

		if(this.kind==1){
			// Type 1 snaps back to its baseline, undoing any leap offset.
			if(this.state != -1 && this.posY != this.baseY) {
				this.posY = this.baseY;
			}
			// Type 1 has no wait or turn animation; both become standing.
			if(action == 524288 || action == 262144) {
				action = 1;
				actionId = (byte)-1;
			}
			if(action == 4096)
				this.pendingArg = actionId;
		}

		switch(action){
		case 4096: 
			{
				int base = 0;
				this.lastInput = (byte) -1;
				this.hitRegistered = false;
				this.specialTriggered = false;
				//Select animation frame
				if(actionId == 0){
					if(this.kind == 0)
						GameCanvas.getInstance().playSound(4, 1);
					base = 5;
				} else if(actionId==1) {
					if(this.kind == 0)
						GameCanvas.getInstance().playSound(4, 1);
					base = 6;
				} else if(actionId==2)
					base = 7;
				else if(actionId==3) {
					if(this.kind == 1)
						GameCanvas.getInstance().playSound(4, 1);
					base = 8;
				} else if(actionId==4) {
					if(this.kind == 1)
						GameCanvas.getInstance().playSound(4, 1);
					base = 9;
				} else if(actionId==5) {
					base = 10;
				} else if(actionId==6) {
					base = 11;
				}
				// Attack sub-actions 0 to 6 map to frame slots 5 to 11; any other keeps slot 0.
				this.playFrame(base, true, false, imageSet);
			} break;
		case 8192: 
			{
				GameCanvas.getInstance().playSound(0, 1);
				this.strikeTimer = 0;
				int frame = 0;
				if(actionId==11)
					frame = 12;
				else if(actionId==12)
					frame = 13;
				this.playFrame(frame, true, false, imageSet);
			} break;
		case 16384:
			{
				int frame = 0;
				if(actionId==15)
					frame = 14;
				else if(actionId==16)
					frame = 15;
				this.playFrame(frame, true, false, imageSet);
				this.lastInput = (byte)0;
			} break;
		default:
			this.setState(action);
			break;
		}

		// Set after the animation starts; updateTarget reads the new state.
		this.state = action;
		this.action = actionId;
		this.elapsed = 0;
		{//Adjust hitboxes for given actions
			// The hit box is reset from the stats on every change, so a guard box never carries
			// into the next state.
			this.hitOffsetY = this.stats[13];
			this.hitHeight = this.stats[15];
			this.updateTarget();
		}
	}

	/** Plays the animation for a frame index of the current type. */
	private final void playFrame(final int index, final boolean restart, 
			final boolean loop, final int transform) {
		this.anim.play(this.frames[index], restart, loop, transform);
	}

	/** Sets the hit box for the current state (type 0 only) */
	private final void updateTarget()
	{
		if(this.kind == 0){
			final boolean guarding = this.state == 4096 && this.action == 2;
			if(guarding){
				this.hitOffsetY = this.stats[16];
				this.hitHeight = this.stats[17];

				// While guarding, the pixel values use a shift of 15, not 16.
				this.boundsY = (this.hitOffsetY>>15);
				this.boundsH = (this.hitHeight>>15);
			} else {
				this.hitOffsetY = this.stats[13];
				this.hitHeight = this.stats[15];

				this.boundsY = (this.hitOffsetY>>16);
				this.boundsH = (this.hitHeight>>16);
			}
		}
	}

	/** Checks the player's facing against the relative position */
	private boolean isFacedByPlayer() {
		// True when the player faces this enemy, or stands at the same x.
		final int dx = this.screen.player.posX - this.posX;
		if(this.screen.player.dir==2 && dx<=0 
				|| this.screen.player.dir==1 && dx>=0)
			return true;
		else return false;
	}

	/** Respond to a hit from the player */
	public final void onHit(int damage, Sprite o){
		// Hits only land while not in the rush phase.
		if(!this.engaged && this.isFacedByPlayer()) {
			final byte opAtk = this.screen.player.getAction();
			int ret = 0;
			int force = 0; 
			if(this.kind == 1){
				// Type 1 cannot be knocked out below a tenth of its meter; for 6000 that floor is
				// 600. Other types use 0.
				ret = this.maxHealth/10;
				// Type 1 takes double damage when not facing the player.
				if(!this.checkFlags(0x100))
					damage <<= 1;
				force = 393216; 
				if(opAtk == 3 || opAtk == 4)
					force = 786432; 
			}

			// Type 1 turns a hit while guarding or pushing into a parry instead of taking damage.
			if(this.kind == 1 && (this.state & 0x20004)!=0){
				this.changeAction(2048, (byte)-1);
				this.parryCount = 0;
				return;
			}
			if((this.state & 0x302800)==0) {
				if(opAtk == 3){
					// Spawns one object per hit used, at most 3, and never takes hitsLeft below
					// zero; (i&1) alternates sides of the hit box and each object sits 10 px
					// higher.
					for(int i=0; i<3 && this.hitsLeft > 0; i++){
						this.screen.spawnAnimated(-6, 
								posX + ((this.boundsX + (i&1)*this.boundsW)<<16), 
								posY + ((this.boundsY + this.boundsH - i*10)<<16));
						this.hitsLeft--;
					}
				} else if(opAtk == 4){
					for(int i=0; i<2 && this.hitsLeft > 0; i++){
						this.screen.spawnAnimated(-6, 
								posX + ((this.boundsX + (i&1)*this.boundsW)<<16), 
								posY + ((this.boundsY + this.boundsH - i*10)<<16));
						this.hitsLeft--;
					}
				}

				if(this.state == 4096) {
					boolean held = false;
					if(this.kind == 0 && (this.action == 0 || this.action == 2))
						held = true;
					if(this.kind == 1 && (this.action == 2 || this.action == 1 || this.action == 0))
						held = true;
					if(this.kind == 2 && (this.action == 3 || this.action == 1))
						held = true;

					// A held attack only takes damage once its own hit has landed or its
					// projectile has spawned.
					if(held){
						if(this.specialTriggered){
							if(!this.checkFlags(0x100) && this.kind == 0)
								damage *= 3;
							// Knockout when the damage would bring the meter down to the floor in
							// ret or below.
							if(ret >= this.health - damage){
								if(this.kind == 1){
									this.health = this.maxHealth/10;
								} else this.health = 0;

								if((this.kind == 1 || this.kind == 2)
										&& this.checkFlags(0x100)){
									this.changeAction(16384, (byte)16);
								} else this.changeAction(16384, (byte) 15);
								return;
							}
							this.health -= damage;
							if(this.kind == 0 && this.action == 2){
								// A guarding type 0 only reels once the guard animation has passed
								// frame code 10.
								if(this.anim.frame > 10){
									this.changeAction(8192, (byte)11);
									this.strikes = 0;
								}
							} else {
								this.changeAction(8192, (byte)11);
								this.strikes = 0;
								if(this.kind == 1)
									this.moveSafely(this.posX - screen.player.posX < 0?-force:force); 
							}
						}
					} else {
						// Hits outside a held attack do double damage.
						final int hit = damage << 1;
						if(ret >= this.health - hit){
							if(this.kind == 1){
								this.health = this.maxHealth/10;
							} else this.health = 0;

							if((this.kind == 1 || this.kind == 2)
									&& this.checkFlags(0x100)){
								this.changeAction(16384, (byte)16);
							} else this.changeAction(16384, (byte) 15);
							return;
						}
						this.health -= hit;
						this.changeAction(8192, (byte)11);
						this.strikes = 0;
						if(this.kind == 1)
							this.moveSafely(this.posX - screen.player.posX < 0?-force:force); 
					}
				} else if(this.kind != 0 || this.state != 524288) {
					final int hit = damage << 1;
					if(ret >= this.health - hit){
						if(this.kind == 1){
							this.health = this.maxHealth/10;
						} else this.health = 0;

						if((this.kind == 1 || this.kind == 2)
								&& this.checkFlags(0x100)){
							this.changeAction(16384, (byte)16);
						} else this.changeAction(16384, (byte) 15);
						return;
					}
					this.health -= hit;
					this.changeAction(8192, (byte)11);
					this.strikes = 0;
					if(this.kind == 1)
						this.moveSafely(this.posX - screen.player.posX < 0?-force:force); 
				}
			} else if(this.state == 8192) {
				if(opAtk == 3){
					for(int i=0; i<3 && this.hitsLeft > 0; i++){
						this.screen.spawnAnimated(-6, 
								posX + ((this.boundsX + (i&1)*this.boundsW)<<16), 
								posY + ((this.boundsY + this.boundsH - i*10)<<16));
						this.hitsLeft--;
					}
				} else if(opAtk == 4){
					for(int i=0; i<2 && this.hitsLeft > 0; i++){
						this.screen.spawnAnimated(-6, 
								posX + ((this.boundsX + (i&1)*this.boundsW)<<16), 
								posY + ((this.boundsY + this.boundsH - i*10)<<16));
						this.hitsLeft--;
					}
				}
				// While already reeling, damage is not doubled.
				if(ret >= this.health - damage){
					if(this.kind == 1){
						this.health = this.maxHealth/10;
					} else this.health = 0;

					if((this.kind == 1 || this.kind == 2)
							&& this.checkFlags(0x100)){
						this.changeAction(16384, (byte)16);
					} else this.changeAction(16384, (byte) 15);
					return;
				}
				this.health -= damage;
				if(this.kind == 1)
					this.moveSafely(this.posX - screen.player.posX < 0?-force:force); 
			} else if(this.state == 2048 && this.kind == 2 && this.rushUsed && (opAtk == 3 || opAtk == 4)) {
				// Heavy player attacks during the rush do triple damage.
				final int hit = damage * 3;
				if(ret >= this.health - hit){
					if(this.kind == 1){
						this.health = this.maxHealth/10;
					} else this.health = 0;

					if(this.checkFlags(0x100)){
						this.changeAction(16384, (byte)16);
					} else this.changeAction(16384, (byte) 15);
					return;
				}
				this.health -= hit;
				this.changeAction(8192, (byte)11);
				this.strikes = 0;
				if(this.kind == 1)
					this.moveSafely(this.posX - screen.player.posX < 0?-force:force); 
			}
		}
	}
}
