/*
 * Runs the non-player objects of a level: breakable blocks, pickups, flying shots, fixed and
 * sliding traps, gates, beams that fire a push sprite, exits, markers, and camera or flee zones.
 * The integer type passed to onWake selects which one an object is. onWake chooses animations, a
 * hit box, behaviour bits in flags and a starting mode. Each update then runs at most one
 * per-behaviour updater, picked by flag bits, and those updaters change state only through
 * setMode, which plays the matching animation, resets the timer and, for state 7, hides the object
 * and hands it back to the screen. Blocks, gates and the range object write solid and blocking
 * bits into the shared tile flags of screen.map, and setMode or release clears them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are reused: onWake configures one for a type, and release empties it, leaving type
 * -128 and state -1. Fields that a kind's onWake branch does not set keep the values from earlier
 * use, for example armed, reach and the slide bounds.
 */
public final class Walker extends Sprite implements SpriteTables {
    /**
     * Type spawned at this object's centre when it breaks under the moving behaviour, or the push
     * sprite a beam spawns when it fires; -128 means none.
     */
    private int spawnKind;
    /**
     * Animation ids that setMode indexes by mode, mostly entry 0 for mode 0, 1 for modes 1, 4 or
     * 6, and 2 and 3 for later modes.
     */
    private short[] anims;
    /**
     * Ray length in pixels from measure(dir); applyBounds turns it into a hit box 3 pixels thick.
     */
    private int reach;
    /**
     * Time in state 0, in the same units as update's delta, before an armed trap starts warming up
     * or the slider starts moving.
     */
    private int startDelay;
    /**
     * Time a trap spends in state 1 before it goes active: 1000, 2000 or 3000 depending on type.
     */
    private int warmupTime;
    /**
     * Time after entering state 3 before a normal trap switches off; it also ends state 2, because
     * elapsed keeps running on the switch into mode 2.
     */
    private int activeTime;
    /**
     * Time, counted from entering state 3, after which the slider returns from state 2 to state 3.
     */
    private int restTime;
    /**
     * Time accumulated while a beam or push sprite extends in state 3; checkPush clamps it to
     * extendDuration for push sprites.
     */
    private int extendElapsed;
    /**
     * Extension time before firing: 600 for beams and 200 for push sprites, set in onWake.
     */
    private int extendDuration;
    /**
     * Whether a trap runs. Traps start armed, notifyBlocks disarms those linked to an opened exit,
     * and updateTrap then holds them in state 0.
     */
    private boolean armed;
    /**
     * Slide bounds of type 28 in 16.16 fixed point, read from the map lookup table when the slide
     * starts.
     */
    private int slideMinX;
    private int slideMaxX;
    /**
     * Slide direction using the same codes as dir: 2 is right and 1 is left.
     */
    private byte slideDir;
    /**
     * Slide step per delta unit in 16.16, so 2048 is 1/32 pixel and a delta of 16 moves half a
     * pixel.
     */
    private int slideSpeed;
    /**
     * Path endpoints in whole pixels for the homing shots -22 and -23, captured in onWake.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Progress along the path; travelLength is the horizontal distance and is at least 40, so it
     * is never a zero divisor.
     */
    private int travel;
    private int travelLength;
    /**
     * Block the beam currently ends on, or null. refreshTarget rebuilds the beam when this block
     * stops being live or, for a falling block, moves.
     */
    public Walker target;
    /**
     * Target's posY when it was found, used to notice that a falling block has moved.
     */
    public int targetY;
    /**
     * Pixel coordinate of the beam's far end, saved on entering state 3: a y value for upward
     * beams and an x value for sideways ones. alignToPlayer falls back to it.
     */
    public int dropX;

    /**
     * Sets defaults for a pooled object; the real set-up happens in onWake. A spawnKind of -128
     * and the type -128 written by release both mean none.
     */
    public Walker(ImageBank tileSource) {
        super(tileSource);
        this.spawnKind = -128;
        this.reach = 0;
        this.startDelay = 100;
        this.warmupTime = 0;
        this.activeTime = 1000;
        this.restTime = 600;
        this.extendElapsed = 0;
        this.extendDuration = 0;
        this.armed = false;
        this.slideMinX = 0;
        this.slideMaxX = 0;
        this.slideDir = (byte)2;
        this.slideSpeed = 2048;
        this.startX = 0;
        this.startY = 0;
        this.endX = 0;
        this.endY = 0;
        this.travel = 0;
        this.travelLength = 0;
        this.target = null;
        this.targetY = 0;
        this.dropX = 0;
    }

    /**
     * Configures a pooled object for a type code. Each case chooses anims, behaviour bits and hit
     * box, and the shared tail stores the bits, applies the box and enters the starting mode,
     * which is 0 unless a case changes it. Bit sums used: 72 is 64|8, 520 is 512|8, 264 is 256|8,
     * 84 is 64|16|4, 81 is 64|16|1, 145 is 128|16|1, 2132 is 2048|64|16|4, 272 is 256|16, 144 is
     * 128|16 and 1040 is 1024|16.
     */
    public final void onWake(int kind) {
        ImageBank tiles = GameCanvas.getInstance().uiAtlas;
        this.type = (short)kind;
        this.alive = true;
        this.visible = true;
        this.travel = 0;
        // Offset x, offset y, width and height of the hit box, taken from frame 0 of the chosen
        // animation; cases that read no metrics leave all four at zero.
        int[] box = new int[4];
        int behaviorBits = 0;
        int mode = 0;
        // Cleared for every kind, so only kinds 16, 17, 29, 30 and 31 leave something behind when
        // they break or fire.
        this.spawnKind = -128;
        short animId;
        switch(kind) {
        case -25:
        case -24:
            behaviorBits = 72;
            if(kind == -24) {
                this.anims = SpriteTables.stepOffsets1;
            } else {
                this.anims = SpriteTables.stepOffsets2;
            }

            // These kinds start directly in mode 6 and play anims[1] once; updateMoving hides them
            // when that animation stops, so they act as one-shot effects.
            mode = 6;
            animId = this.anims[1];
            this.anim.play(animId, true, false);
            break;
        case -23:
        case -22:
            this.scaleA = 1677721600;
            this.travel = 0;
            // Reads posX and posY, so the object must already be placed before onWake for these
            // kinds. The path runs in whole pixels from here to the player.
            this.startX = this.posX >> 16;
            this.startY = this.posY >> 16;
            this.endX = screen.player.posX >> 16;
            this.endY = screen.player.getPosY() >> 16;
            this.travelLength = Math.abs(this.endX - this.startX);
            // Short paths are stretched to 40 pixels. The shot goes left when the player is left
            // of the boss and right otherwise, and endY is kept. Example: start 200, player at 210
            // and boss at 240 give an endX of 160.
            if(this.travelLength < 40) {
                this.travelLength = 40;
                if(this.endX < screen.boss.posX >> 16) {
                    this.endX = this.startX - 40;
                } else {
                    this.endX = this.startX + 40;
                }
            }

            behaviorBits = 72;
            if(kind == -22) {
                this.anims = SpriteTables.dirPairsA;
            } else {
                this.anims = SpriteTables.dirPairsB;
            }

            mode = 0;
            // Group passed to screen.addHitBox when the shot lands.
            this.group = 2;
            animId = this.anims[1];
            this.anim.play(animId, true, false);
            break;
        case -21:
        case -20:
        case -18:
        case -17:
            behaviorBits = 72;
            if(kind == -20 || kind == -17) {
                this.anims = SpriteTables.dirPairsC;
            } else {
                this.anims = SpriteTables.dirPairsD;
            }

            mode = 0;
            animId = this.anims[1];
            this.group = 2;
            this.anim.play(animId, true, false);
            readMetrics(tiles, animId, 0, box);
            this.scaleA = 1677721600;
            break;
        case -19:
        case -9:
        case -8:
            behaviorBits = 72;
            if(kind == -8) {
                this.anims = SpriteTables.stepOffsets3;
            } else if(kind == -9) {
                this.anims = SpriteTables.stepOffsets4;
            } else {
                this.anims = SpriteTables.stepOffsets5;
            }

            mode = 6;
            animId = this.anims[1];
            this.anim.play(animId, true, false);
            break;
        case -16:
            this.scaleA = 1677721600;
            behaviorBits = 520;
            this.anims = SpriteTables.runFrames2;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.group = 4;
            readMetrics(tiles, animId, 0, box);
            this.extendDuration = 200;
            break;
        case -15:
            this.scaleA = 1677721600;
            behaviorBits = 520;
            this.anims = SpriteTables.crouchFrames2;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.group = 4;
            readMetrics(tiles, animId, 0, box);
            this.extendDuration = 200;
            break;
        case -14:
            this.scaleB = 50 << 24;
            behaviorBits = 520;
            this.anims = SpriteTables.walkFrames2;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.group = 4;
            readMetrics(tiles, animId, 0, box);
            this.extendDuration = 200;
            break;
        case -13:
        case -12:
            behaviorBits = 72;
            if(kind == -12) {
                this.anims = SpriteTables.stepOffsets6;
            } else {
                this.anims = SpriteTables.stepOffsets7;
            }

            mode = 6;
            animId = this.anims[1];
            this.anim.play(animId, true, false);
            break;
        case -11:
        case -10:
            behaviorBits = 72;
            if(kind == -10) {
                this.anims = SpriteTables.stepOffsets8;
            } else {
                this.anims = SpriteTables.stepOffsets9;
            }

            mode = 6;
            animId = this.anims[1];
            this.anim.play(animId, true, false);
            break;
        case -7:
            behaviorBits = 84;
            this.anims = SpriteTables.idleFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.layers = 1;
            readMetrics(tiles, animId, 0, box);
            break;
        case -6:
            behaviorBits = 84;
            this.anims = SpriteTables.idleFramesAlt;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.layers = 1;
            readMetrics(tiles, animId, 0, box);
            break;
        // Breakable blocks: 16 drops a -6 object, 17 drops a -7 object, and 18 drops nothing but
        // can fall. They start with 100 health and set bits 1|4 on a 2x2 tile patch, which
        // setMode(6) or release clears again.
        case 16:
        case 17:
        case 18:
            this.anims = SpriteTables.jumpFrames;
            if(kind == 16) {
                this.spawnKind = -6;
            } else if(kind == 17) {
                this.spawnKind = -7;
            }

            behaviorBits = 81;
            this.health = 100;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.layers = 5;
            this.markCentered(5, 2, 2);
            tiles.loadMetrics(box, animId, 0);
            break;
        case 20:
        case 21:
        case 22:
        case 25:
            // Warm-up is 2000 for kind 20, 3000 for kind 22 and 1000 for kinds 21 and 25.
            this.warmupTime = kind == 20?2000:(kind == 22?3000:1000);
            behaviorBits = 264;
            this.armed = true;
            // Kind 25, like 26 and 27 below, starts in state 3 and never switches off; updateTrap
            // keeps it alternating between states 3 and 2.
            if(kind == 25) {
                mode = 3;
            }

            this.anims = SpriteTables.attackFrames;
            animId = this.anims[0];
            // Dir 4 points the ray down. measure gives its length here, and applyBounds uses that
            // length when setMode(3) runs.
            this.dir = 4;
            this.anim.play(animId, true, true);
            this.group = 8;
            readMetrics(tiles, animId, 0, box);
            this.reach = this.measure(this.dir);
            this.scaleB = 200 << 16;
            this.scaleD = 200 << 16;
            break;
        case 23:
        case 26:
            this.warmupTime = 3000;
            behaviorBits = 264;
            this.armed = true;
            if(kind == 26) {
                mode = 3;
            }

            this.anims = SpriteTables.attackFrames2;
            animId = this.anims[0];
            this.dir = 1;
            this.anim.play(animId, true, true);
            this.group = 8;
            readMetrics(tiles, animId, 0, box);
            this.reach = this.measure(this.dir);
            this.scaleA = 200 << 16;
            this.scaleC = 200 << 16;
            break;
        case 24:
        case 27:
            this.warmupTime = 3000;
            behaviorBits = 264;
            this.armed = true;
            if(kind == 27) {
                mode = 3;
            }

            this.anims = SpriteTables.attackFrames3;
            animId = this.anims[0];
            this.dir = 2;
            this.anim.play(animId, true, true);
            this.group = 8;
            readMetrics(tiles, animId, 0, box);
            this.reach = this.measure(this.dir);
            this.scaleA = 200 << 16;
            this.scaleC = 200 << 16;
            break;
        case 28:
            behaviorBits = 264;
            this.armed = true;
            // The slider measures no reach here; slide measures it on every step once sliding
            // starts.
            this.anims = SpriteTables.attackFrames;
            animId = this.anims[0];
            this.dir = 4;
            this.anim.play(animId, true, true);
            this.group = 8;
            readMetrics(tiles, animId, 0, box);
            this.scaleB = 200 << 16;
            this.scaleD = 200 << 16;
            break;
        case 29:
            behaviorBits = 520;
            this.anims = SpriteTables.walkFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.group = 2;
            readMetrics(tiles, animId, 0, box);
            this.spawnKind = -14;
            // Beams: 29 points up and spawns -14, 30 points right and spawns -16, and 31 points
            // left and spawns -15. setMode(6) sizes the spawned push sprite to the beam.
            this.extendDuration = 600;
            break;
        case 30:
            this.scaleC = 200 << 16;
            this.scaleA = 200 << 16;
            behaviorBits = 520;
            this.anims = SpriteTables.runFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            readMetrics(tiles, animId, 0, box);
            this.spawnKind = -16;
            this.extendDuration = 600;
            break;
        case 31:
            this.scaleC = 300 << 16;
            this.scaleA = 300 << 16;
            behaviorBits = 520;
            this.anims = SpriteTables.crouchFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            readMetrics(tiles, animId, 0, box);
            this.spawnKind = -15;
            this.extendDuration = 600;
            break;
        case 32:
            behaviorBits = 145;
            this.anims = SpriteTables.deathFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.layers = 1;
            tiles.loadMetrics(box, animId, 0);
            break;
        case 34:
            behaviorBits = 2132;
            this.anims = SpriteTables.jumpFramesAlt;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            this.layers = 4;
            this.markRow(5, 3);
            tiles.loadMetrics(box, animId, 0);
            break;
        case 35:
            behaviorBits = 272;
            this.anims = SpriteTables.hurtFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            readMetrics(tiles, animId, 0, box);
            break;
        case 36:
            behaviorBits = 144;
            this.anims = SpriteTables.fallFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            break;
        case 37:
            behaviorBits = 144;
            this.anims = SpriteTables.landFrames;
            // Starts in mode 5, which for the exit behaviour plays anims[2]. tryExit and onHit do
            // not move this kind out of state 5, so it stays there until released.
            mode = 5;
            animId = this.anims[2];
            this.anim.play(animId, true, true);
            break;
        case 38:
            behaviorBits = 144;
            this.anims = SpriteTables.climbFrames;
            animId = this.anims[0];
            this.anim.play(animId, true, true);
            readMetrics(tiles, animId, 0, box);
            break;
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
            behaviorBits = 1040;
            // Markers. anims[0] is -1 and is never played, because mode 0 plays nothing under bit
            // 1024. anims[1] comes from the sequence table in reverse order: kind 47 uses entry 0
            // and kind 39 uses entry 8.
            short[] decor = new short[]{-1, -1};
            decor[1] = SpriteTables.spriteIndexSequence[47 - kind];
            this.anims = decor;
            break;
        case 48:
        case 49:
        case 50:
        case 51:
            // Zones 48 to 51 start in mode 8, which paint skips, so they are invisible triggers
            // that update handles directly.
            behaviorBits = 8;
            mode = 8;
            break;
        default:
            break;
        }

        // Assigned after the switch so that setMode below routes by the new behaviour bits.
        this.flags = behaviorBits;
        this.setHitBox(box[0], box[1], box[2], box[3]);
        this.setMode(mode);
    }

    /**
     * Snaps to the ground through Sprite. For kinds outside the listed set (beams, push sprites,
     * some shots and the -6 pickup), it then moves posY onto a row boundary, using the tile under
     * its position to choose the case.
     */
    public final void placeOnFloor(int floor, int kind) {
        super.snapToGround(floor);
        if((kind != 31) && (kind != 30) && (kind != 29) && (kind != -15) && (kind != -16) && (kind != -14) && (kind != -22) && (kind != -23) && (kind != -20) && (kind != -21) && (kind != -17) && (kind != -18) && (kind != -6)) {
            TileMap map = screen.map;
            int bottom;
            // Shifts bind after addition, so posX >> 16 + shift is posX >> (16 + shift), which is
            // the tile column directly.
            if((map.getTileFlags(this.posX >> 16 + TileMap.getTileShift(), this.posY >> 16 + TileMap.getCollisionShift()) & 1) != 0) {
                bottom = TileMap.snapDown((this.posY >> 16) + this.boundsY + this.boundsH) - 1;
            } else if((this.posY >> 16 & 15) < 8) {
                bottom = (this.posY >> 16 + TileMap.getCollisionShift() << TileMap.getCollisionShift()) - 1;
            } else {
                bottom = (this.posY >> 16 + TileMap.getCollisionShift() << TileMap.getCollisionShift()) + (TileMap.getCollisionSize() - 1);
            }
            // Stored back in 16.16 fixed point.
            this.posY = bottom << 16;
        }
    }

    public final void updateFrame(int delta) {
        super.updateFrame(delta);
    }

    /**
     * Copies the frame's offset and size into box in the order setHitBox takes them.
     */
    private static void readMetrics(ImageBank tiles, int animId, int frame, int[] box) {
        box[0] = tiles.getOffsetX(animId, frame);
        box[1] = tiles.getOffsetY(animId, frame);
        box[2] = tiles.getFrameWidth(animId, frame);
        box[3] = tiles.getFrameHeight(animId, frame);
    }

    /**
     * ORs flag into count tiles on the object's row, centred on its column: count 3 covers column
     * - 1 to column + 1. Used with flag 5 for type 34.
     */
    private void markRow(int flag, int count) {
        TileMap map = screen.map;
        int startColumn = (this.posX >> 16 + TileMap.getTileShift()) - (count >> 1);
        int row = this.posY >> 16 + TileMap.getCollisionShift();

        for(int n = 0; n < count; ++n) {
            int tileIndex = map.toIndex(startColumn + n, row);
            map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) | flag);
        }

    }

    /**
     * Sets flag on a patch width by height whose bottom-left tile is (column, row). It grows right
     * with dx and upward, because the row is row - dy.
     */
    private void markArea(int column, int row, int flag, int width, int height) {
        TileMap map = screen.map;

        for(int dx = 0; dx < width; ++dx) {
            for(int dy = 0; dy < height; ++dy) {
                int tileIndex = map.toIndex(column + dx, row - dy);
                map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) | flag);
            }
        }

    }

    /**
     * Centres the patch on the object: width 2 covers column - 1 and column, over rows row and row
     * - 1.
     */
    private void markCentered(int flag, int width, int height) {
        this.markArea((this.posX >> 16 + TileMap.getTileShift()) - (width >> 1), this.posY >> 16 + TileMap.getCollisionShift(), flag, width, height);
    }

    /**
     * ORs flag into count tiles going down from the object's own row. The 35 gate uses it with 5
     * rows.
     */
    private void markColumn(int flag, int count) {
        TileMap map = screen.map;
        int column = this.posX >> 16 + TileMap.getTileShift();
        int startRow = this.posY >> 16 + TileMap.getCollisionShift();

        for(int n = 0; n < count; ++n) {
            int tileIndex = map.toIndex(column, startRow + n);
            map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) | flag);
        }

    }

    /**
     * Removes flag from the same tiles markRow sets, whatever set them.
     */
    private void clearRow(int flag, int count) {
        TileMap map = screen.map;
        int startColumn = (this.posX >> 16 + TileMap.getTileShift()) - (count >> 1);
        int row = this.posY >> 16 + TileMap.getCollisionShift();

        for(int n = 0; n < count; ++n) {
            int tileIndex = map.toIndex(startColumn + n, row);
            map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) & ~flag);
        }

    }

    /**
     * Clears the same patch markCentered sets.
     */
    private void clearCentered(int flag, int width, int height) {
        this.clearArea((this.posX >> 16 + TileMap.getTileShift()) - (width >> 1), this.posY >> 16 + TileMap.getCollisionShift(), flag, width, height);
    }

    private void clearArea(int column, int row, int flag, int width, int height) {
        TileMap map = screen.map;

        for(int dx = 0; dx < width; ++dx) {
            for(int dy = 0; dy < height; ++dy) {
                int tileIndex = map.toIndex(column + dx, row - dy);
                map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) & ~flag);
            }
        }

    }

    /**
     * Clears the same tiles markColumn sets.
     */
    private void clearColumn(int flag, int count) {
        TileMap map = screen.map;
        int column = this.posX >> 16 + TileMap.getTileShift();
        int startRow = this.posY >> 16 + TileMap.getCollisionShift();

        for(int n = 0; n < count; ++n) {
            int tileIndex = map.toIndex(column, startRow + n);
            map.setTileFlags(tileIndex, map.getTileFlagsAt(tileIndex) & ~flag);
        }

    }

    // Moves the block's solid tiles one step down unless the row below is already occupied.
    private boolean tryFall() {
        // Uses the same patch as markCentered(5, 2, 2): columns column - 1 and column, rows row
        // and row - 1.
        TileMap map = screen.map;
        int column = (this.posX >> 16 + TileMap.getTileShift()) - 1;
        int row = this.posY >> 16 + TileMap.getCollisionShift();
        // Blocked only when the tile 8 pixels below, in the left column, has bit 1 or 4 and lies
        // in a different row. Within the same row the patch is cleared and marked again in place,
        // and the move is allowed.
        if((map.getTileFlagsAt(map.toIndex(column, (this.posY >> 16) + 8 >> TileMap.getCollisionShift())) & 5) != 0 && ((this.posY >> 16) + 8 >> TileMap.getCollisionShift() != this.posY >> 16 >> TileMap.getCollisionShift())) {
            return false;
        } else {
            // Clearing comes first because the old and new patches share a row, and clearing after
            // marking would wipe that shared row.
            this.clearArea(column, row, 5, 2, 2);
            this.markArea(column, (this.posY >> 16) + 8 >> TileMap.getCollisionShift(), 5, 2, 2);
            return true;
        }
    }

    /**
     * Advances the animation and the per-state timer, then tests flag bits in the order 1024, 64,
     * 256, 512, 128. Objects with none of these bits fall through to the zone handling for types
     * 48 to 51.
     */
    public final void update(int delta) {
        this.anim.update(delta);
        this.elapsed += delta;
        if(this.hasFlag(1024)) {
            this.updateCheckpoint();
        } else if(this.hasFlag(64)) {
            this.updateMoving(delta);
        } else if(this.hasFlag(256)) {
            this.updateTrap(delta);
        } else if(this.hasFlag(512)) {
            this.updateBeam(delta);
        } else if(this.hasFlag(128)) {
            this.tryExit();
        } else if(this.type != 48 && this.type != 49 && this.type != 50) {
            if(this.type == 51 && this.index != -1 && screen.checkSpriteHit(screen.player, this.index) && !screen.player.pathBlocked) {
                GameCanvas canvas = GameCanvas.getInstance();
                // The window reaches a screen width, minus half the player's box, on each side of
                // the zone. Example: x 500, width 240 and box 20 give 270 to 730.
                int left = (this.posX >> 16) - (canvas.getWidth() - (screen.player.getBoxWidth() >> 1));
                int right = (this.posX >> 16) + (canvas.getWidth() - (screen.player.getBoxWidth() >> 1));
                screen.player.setFlee(left << 16, right << 16);
                this.setMode(7);
            }
        } else if(this.index != -1 && Racer.phase > 0) {
            if(!screen.checkSpriteHit(screen.player, this.index)) {
                return;
            }

            // Axes bits for setFollow: 48 gives 1, 49 clears bit 0 to give 2, and 50 keeps 3.
            int axes = 3;
            if(this.type == 48) {
                axes = 1;
            }

            if(this.type == 49) {
                axes &= -2;
            }

            // Takes the camera only when nothing else holds it; release gives it back.
            if(screen.follow == null) {
                screen.setFollow(this, axes);
            }

            if(!screen.player.pathBlocked) {
                GameCanvas canvas = GameCanvas.getInstance();
                int left = (this.posX >> 16) - (canvas.getWidth() - (screen.player.getBoxWidth() >> 1));
                int right = (this.posX >> 16) + (canvas.getWidth() - (screen.player.getBoxWidth() >> 1));
                screen.player.setFlee(left << 16, right << 16);
            }
        }
    }

    /**
     * Marker: the first touch by the player plays anims[1] through mode 6. In any non-zero state,
     * once the player no longer overlaps it, mode 7 hides it.
     */
    private void updateCheckpoint() {
        if(this.state == 0) {
            if(screen.checkSpriteHit(screen.player, this.index)) {
                this.setMode(6);
            }
        } else if(!screen.checkSpriteHit(screen.player, this.index)) {
            this.setMode(7);
        }

    }

    private void updateMoving(int delta) {
        if(this.state == 0) {
            // Type 18 falls half a row per update while tryFall allows the move; 16 and 17 stay
            // where they are.
            if(this.type == 18) {
                if(this.tryFall()) {
                    // collisionSize << 15 is half a row in 16.16.
                    this.posY += TileMap.getCollisionSize() << 15;
                }
            } else if(this.type == -20 || this.type == -21 || this.type == -17 || this.type == -18) {
                // Shots -20 and -17 move left and -21 and -18 move right, half a pixel per delta
                // unit (32768 is 0.5 in 16.16).
                int speed = this.type == -20 || this.type == -17?-32768:32768;
                // Example: a delta of 16 gives a step of 8 pixels, moved in four sub-steps of 2
                // pixels.
                int step = speed * delta;
                int n = 0;

                // Moves in four sub-steps so it cannot pass through the player or a wall.
                while(true) {
                    if(n >= 4) {
                        break;
                    }

                    this.posX += step >> 2;
                    if(screen.player.overlaps(this)) {
                        int[] rect = Sprite.scratch;
                        rect[0] = (this.posX >> 16) + this.boundsX;
                        rect[1] = (this.posY >> 16) + this.boundsY;
                        rect[2] = this.boundsW;
                        rect[3] = this.boundsH;
                        // Deals 600 damage for the shot's group. posX then snaps onto the player,
                        // so the break animation plays there.
                        screen.addHitBox(rect, this.group, 600, this);
                        this.posX = screen.player.posX;
                        this.setMode(6);
                        break;
                    }

                    TileMap map = screen.map;
                    if((map.getTileFlags(this.posX >> 16 + TileMap.getTileShift(), this.posY >> 16 + TileMap.getCollisionShift()) & 1) != 0) {
                        this.setMode(6);
                        break;
                    }

                    ++n;
                }
            } else if(this.type == -22 || this.type == -23) {
                // Integer division, so a delta of 1 adds nothing to travel.
                this.travel += delta / 2;
                // Linear interpolation in pixels. Example: start (100, 50), end (180, 90), length
                // 80 and travel 40 give (140, 70).
                this.posX = this.startX + this.travel * (this.endX - this.startX) / this.travelLength << 16;
                this.posY = this.startY + this.travel * (this.endY - this.startY) / this.travelLength << 16;
                // On arrival it takes the exact end x, deals 1200 damage through a 32x32 box
                // centred on that point, and breaks. If it meets a solid tile first, it breaks
                // without dealing damage.
                if(this.travel >= this.travelLength) {
                    this.posX = this.endX << 16;
                    this.travel = 0;
                    int[] rect = Sprite.scratch;
                    rect[0] = (this.posX >> 16) - 16;
                    rect[1] = (this.posY >> 16) - 16;
                    rect[2] = 32;
                    rect[3] = 32;
                    this.setHitBox(rect[0], rect[1], rect[2], rect[3]);
                    screen.addHitBox(rect, this.group, 1200, this);
                    this.setMode(6);
                } else if((screen.map.getTileFlags(this.posX >> 16 + TileMap.getTileShift(), this.posY >> 16 + TileMap.getCollisionShift()) & 1) != 0) {
                    this.setMode(6);
                }
            }

            // Objects with bit 4 (-6, -7 and 34) break on touch; 34 also needs the player's range
            // lock.
            if(this.hasFlag(4)) {
                Tank player = screen.player;
                if(this.type == 34) {
                    if(player.rangeLocked && player.overlaps(this)) {
                        this.setMode(6);
                    }
                } else if(player.overlaps(this)) {
                    this.setMode(6);
                }
            }
        } else if(this.state == 6) {
            if(!this.anim.playing) {
                this.setMode(7);
            }
        }

    }

    /**
     * Three trap families share the state numbers: 0 idle, 1 warming or opening, 2 after a hit or
     * closing, and 3 active or open.
     */
    private void updateTrap(int delta) {
        // Type 35 is a gate bound to a map actor. setMode marks its five-tile column solid in
        // modes 0 and 2 and clears it in modes 1 and 3.
        if(this.type == 35) {
            TileMap map = this.screen.map;
            // The actor is switched off as soon as checkSpriteHit no longer reports the player on
            // this object.
            if(map.isActorActive(this.index) && !this.screen.checkSpriteHit(this.screen.player, this.index)) {
                map.deactivateActor(this.index);
            }

            // From 0 it opens when the actor is active. In 1 it waits for the open animation, then
            // stays open (3) or closes (2). In 2 it returns to 0 after the close animation. In 3
            // it closes when the actor goes inactive.
            if(this.state == 0) {
                if(map.isActorActive(this.index)) {
                    this.setMode(1);
                }
            } else if(this.state == 1) {
                if(!this.anim.playing) {
                    if(map.isActorActive(this.index)) {
                        this.setMode(3);
                    } else {
                        this.setMode(2);
                    }
                }
            } else if(this.state == 2) {
                if(!this.anim.playing) {
                    this.setMode(0);
                }
            } else if(this.state == 3 && !map.isActorActive(this.index)) {
                this.setMode(2);
            }
        } else if(this.type == 28) {
            if(!this.armed) {
                if(this.state != 0) {
                    this.setMode(0);
                }
            } else if(this.state == 0) {
                if(this.elapsed >= this.startDelay) {
                    // Without a lookup entry the bounds keep their previous values, which are zero
                    // after construction.
                    if(this.lookupIndex != -1) {
                        this.slideMinX = this.screen.map.getLookupValue(this.lookupIndex, 0) << 16;
                        this.slideMaxX = this.screen.map.getLookupValue(this.lookupIndex, 1) << 16;
                    }

                    // Starts from the nearer end and heads toward the other. Example: bounds 100
                    // and 300 with x at 180 snaps to 100 and moves right.
                    if(this.posX - this.slideMinX <= this.slideMaxX - this.posX) {
                        this.posX = this.slideMinX;
                        this.slideDir = 2;
                    } else {
                        this.slideDir = 1;
                        this.posX = this.slideMaxX;
                    }

                    this.setMode(3);
                }
            } else if(this.state == 3) {
                this.slide(delta);
                if(this.screen.player.overlaps(this)) {
                    int[] rect = Sprite.scratch;
                    rect[0] = (this.posX >> 16) + this.boundsX;
                    rect[1] = (this.posY >> 16) + this.boundsY;
                    rect[2] = this.boundsW;
                    rect[3] = this.boundsH;
                    // Deals 1600 damage; state 2 then keeps sliding without dealing damage.
                    this.screen.addHitBox(rect, this.group, 1600, this);
                    this.setMode(2);
                }
            } else if(this.state == 2) {
                this.slide(delta);
                // elapsed is not reset on entering mode 2, so this compares the time since the
                // slider last entered state 3. A hit after 600 units returns it to state 3 on the
                // next update.
                if(this.elapsed >= this.restTime) {
                    this.setMode(3);
                }
            }
        } else if(this.armed) {
            if(this.state == 0) {
                if(this.elapsed >= this.startDelay) {
                    this.setMode(1);
                }
            } else if(this.state == 1) {
                if(this.elapsed >= this.warmupTime) {
                    this.setMode(3);
                }
            } else if(this.state == 3) {
                // Normal traps switch off after activeTime in state 3; kinds 25 to 27 never do,
                // and keep alternating between states 3 and 2.
                if(this.elapsed >= this.activeTime && this.type != 25 && this.type != 26 && this.type != 27) {
                    this.setMode(0);
                } else if(this.screen.player.overlaps(this)) {
                    int[] rect = Sprite.scratch;
                    rect[0] = (this.posX >> 16) + this.boundsX;
                    rect[1] = (this.posY >> 16) + this.boundsY;
                    rect[2] = this.boundsW;
                    rect[3] = this.boundsH;
                    if(!(this.type == 25 || this.type == 26 || this.type == 27)) {
                        // Damage is 800 for normal traps and 3200 for kinds 25 to 27.
                        this.screen.addHitBox(rect, this.group, 800, this);
                    } else {
                        this.screen.addHitBox(rect, this.group, 3200, this);
                    }

                    this.setMode(2);
                }
            } else if(this.state == 2 && this.elapsed >= this.activeTime) {
                if(!(this.type == 25 || this.type == 26 || this.type == 27)) {
                    this.setMode(0);
                } else {
                    this.setMode(3);
                }
            }
        } else if(this.state != 0) {
            this.setMode(0);
        }

    }

    /**
     * Sets a hit box 3 pixels thick along the ray: right from the origin for dir 2, left for dir 1
     * and down for dir 4. Other dirs leave the box unchanged.
     */
    private void applyBounds() {
        if(this.dir == 2) {
            this.setHitBox(0, -1, this.reach, 3);
        } else if(this.dir == 1) {
            this.setHitBox(-this.reach, -1, this.reach, 3);
        } else if(this.dir == 4) {
            this.setHitBox(-1, 0, 3, this.reach);
        }

    }

    /**
     * Moves one step in slideDir and flips direction at a bound. A step can pass a bound by up to
     * one step before the flip; for example, with max 300, x 299.5 and a 1-pixel step, x becomes
     * 300.5 and the direction becomes 1.
     */
    private void slide(int delta) {
        if(this.slideDir == 2 && this.posX <= this.slideMaxX) {
            this.posX += this.slideSpeed * delta;
            if(this.posX >= this.slideMaxX) {
                this.slideDir = 1;
            }
        } else if(this.slideDir == 1 && this.posX >= this.slideMinX) {
            this.posX -= this.slideSpeed * delta;
            if(this.posX <= this.slideMinX) {
                this.slideDir = 2;
            }
        }

        // The ray is measured again on every step, because the tiles it crosses change as the
        // slider moves.
        this.reach = this.measure(this.dir);
        this.applyBounds();
    }

    /**
     * Exits 32 and 38 finish opening when the state 4 animation stops. Mode 5 and layers 0 make
     * them unhittable, and 38 then adds a badge and raises the event stored in word 5 of its
     * seven-word actor record.
     */
    private void tryExit() {
        if((this.type == 32 || this.type == 38) && this.state == 4 && !this.anim.playing) {
            this.setMode(5);
            this.layers = 0;
            if(this.type == 38) {
                short message = screen.map.actors[this.index * 7 + 5];
                screen.addBadge();
                screen.handleEvent(message, false);
            }
        }

    }

    /**
     * Exit behaviour only: a timeout jumps straight to mode 5. This skips the open animation and,
     * for 38, the badge and event.
     */
    public final void onTimeout() {
        if(this.hasFlag(128)) {
            this.setMode(5);
        }

    }

    /**
     * State 0 moves straight to 1, and setMode(1) builds the beam. In 1 it waits for the player to
     * touch the beam. In 3 it stretches toward the player until extendDuration. In 6 it waits for
     * the fire animation and then hides.
     */
    private void updateBeam(int delta) {
        switch(this.state) {
        case 0:
            this.setMode(1);
            return;
        case 1: {
            this.refreshTarget();
            Sprite player = this.screen.player;
            int left = (this.posX >> 16) + this.boundsX;
            int top = (this.posY >> 16) + this.boundsY;
            int right = left + this.boundsW;
            int bottom = top + this.boundsH;
            int playerLeft = (player.posX >> 16) + player.boundsX;
            int playerTop = (player.posY >> 16) + player.boundsY;
            int playerRight = playerLeft + player.boundsW;
            int playerBottom = playerTop + player.boundsH;
            // Inclusive box overlap in pixels, so touching edges count.
            if(left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                this.setMode(3);
            }

            return;
        }
        case 3:
            this.alignToPlayer();
            this.extendElapsed += delta;
            this.checkPush();
            // A push sprite deals twice the player's computeDamage through a 40x50 box centred on
            // its position, then breaks. A beam only goes to mode 6, where it spawns its push
            // sprite.
            if(this.extendElapsed >= this.extendDuration) {
                if(this.type == -14 || this.type == -16 || this.type == -15) {
                    int[] rect = Sprite.scratch;
                    rect[0] = (this.posX >> 16) - 20;
                    rect[1] = (this.posY >> 16) - 25;
                    rect[2] = 40;
                    rect[3] = 50;
                    this.setHitBox(-20, -25, 40, 50);
                    screen.addHitBox(rect, this.group, this.screen.player.computeDamage() << 1, this);
                }

                this.setMode(6);
            }

            return;
        case 6:
            if(!this.anim.playing) {
                this.setMode(7);
            }

            return;
        default:
            return;
        }
    }

    /**
     * For push sprites only, shifts the position by the fraction of the box reached so far: up for
     * -14, right for -16 and left for -15. The shift is applied on every call, so it adds up over
     * the extension. Example: boundsW 40 at 100 of 200 moves the sprite 20 pixels on that call.
     */
    private void checkPush() {
        if(this.type == -14 || this.type == -16 || this.type == -15) {
            if(this.extendElapsed >= this.extendDuration) {
                this.extendElapsed = this.extendDuration;
            }

            if(this.type == -14) {
                this.posY -= this.boundsH * this.extendElapsed / this.extendDuration << 16;
            } else if(this.type == -16) {
                this.posX += this.boundsW * this.extendElapsed / this.extendDuration << 16;
            } else if(this.type == -15) {
                this.posX -= this.boundsW * this.extendElapsed / this.extendDuration << 16;
            }
        }

    }

    /**
     * Rebuilds the beam only when its target has been released (state -1), is in states 6 to 8,
     * or, for a falling block 18, has moved since it was found. Without a target nothing is
     * rebuilt.
     */
    private void refreshTarget() {
        if(this.target != null) {
            int targetState = this.target.state;
            if(targetState != -1 && targetState != 6 && targetState != 7 && targetState != 8) {
                if(this.target.type != 18) {
                    return;
                }

                if(this.targetY == this.target.posY) {
                    return;
                }
            }

            this.findTarget();
        }
    }

    /**
     * A zero-size box that nothing overlaps.
     */
    private void resetBox() {
        this.setHitBox(0, 0, 0, 0);
    }

    // Extends the beam until it meets a solid tile or a block standing in its way.
    private void findTarget() {
        // Scans from the beam's tile in its direction, at most 20 tiles and not past the level's
        // area edge, until it reaches a tile with bit 1. map.areas holds 10 shorts per level; the
        // code reads left, top, right and bottom from the first four. A live block of type 16, 17,
        // 18, 33 or 34 then shortens the beam to its edge and becomes the target. Finally the box
        // is normalised so width and height are positive.
        int[] box = new int[4];
        int x = this.posX >> 16;
        int y = this.posY >> 16;
        int column = x >> TileMap.getTileShift();
        int row = y >> TileMap.getCollisionShift();
        int stage = GameScreen.getLevelIndex();
        TileMap map = screen.map;
        short[] areas = map.areas;
        this.target = null;
        switch(this.type) {
        case 29: {
            int distance = 1;
            // Top edge of the level area, as a row.
            int topRow = areas[stage * 10 + 1] >> TileMap.getCollisionShift();
            boolean searching = row - 1 >= topRow;
            while(searching && (map.getTileFlags(column, row - distance) & 1) == 0) {
                ++distance;
                searching = distance <= 20 && row - distance >= topRow;
            }

            // Trace: if the row above is solid, the loop stops at distance 1, blockedRow is row -
            // 1, distance drops to 0 and reachY is the top pixel of this row.
            int blockedRow = row - distance;
            --distance;
            int reachY = row - distance << TileMap.getCollisionShift();
            int nearest = reachY;
            Walker[] walkers = this.screen.obstacles;

            for(int n = 0; n < walkers.length; ++n) {
                Walker other = walkers[n];
                boolean candidate = other != this && other.alive;
                short otherType = other.type;
                candidate = candidate && (otherType == 16 || otherType == 18 || otherType == 17 || otherType == 33 || otherType == 34);
                int otherState = other.state;
                if(candidate && otherState != 6 && otherState != 7 && otherState != 8) {
                    int left = (other.posX >> 16) + other.boundsX;
                    int top = (other.posY >> 16) + other.boundsY;
                    int right = left + other.boundsW;
                    int bottom = top + other.boundsH;
                    // Accepted when the block lies on the beam's column between reachY and the
                    // origin. Otherwise it counts only if it overlaps the solid tile cell that
                    // stopped the scan.
                    if(x <= right && x >= left && nearest <= bottom && y >= top) {
                        if(nearest > bottom) {
                            continue;
                        }
                    } else {
                        int tileLeft = column << TileMap.getTileShift();
                        int tileTop = blockedRow << TileMap.getCollisionShift();
                        int tileRight = tileLeft + TileMap.getTileSize();
                        int tileBottom = tileTop + TileMap.getCollisionSize();
                        if(tileLeft > right || tileRight < left || tileTop > bottom || tileBottom < top) {
                            continue;
                        }
                    }

                    // Each accepted block replaces the previous one, and nearest moves to its
                    // bottom edge. A later block in the column case must lie at or below that
                    // edge, closer to the origin.
                    nearest = bottom;
                    this.target = other;
                    this.targetY = other.posY;
                }
            }

            if(reachY < nearest || this.target != null) {
                reachY = nearest;
            }

            // Box as x offset, y offset, width and height relative to the origin: 3 pixels wide
            // around x and reaching upward, so the y offset is negative and the height y - reachY
            // is positive.
            box[0] = -1;
            box[1] = reachY - y;
            box[2] = 3;
            box[3] = y - reachY;
            break;
        }
        // Same scan rightward to the area's right edge. A block counts if it spans the stretch
        // from x to reachX on the beam's row, and the beam then stops at the block's left edge.
        case 30: {
            int distance = 1;
            int rightColumn = areas[stage * 10 + 2] >> TileMap.getTileShift();
            boolean searching = column + 1 <= rightColumn;
            while(searching && (map.getTileFlags(column + distance, row) & 1) == 0) {
                ++distance;
                searching = distance <= 20 && column + distance <= rightColumn;
            }

            int blockedColumn = column + distance;
            --distance;
            int reachX = column + distance << TileMap.getTileShift();
            int nearest = reachX;
            Walker[] walkers = this.screen.obstacles;

            for(int n = 0; n < walkers.length; ++n) {
                Walker other = walkers[n];
                boolean candidate = other != this && other.alive;
                short otherType = other.type;
                candidate = candidate && (otherType == 16 || otherType == 18 || otherType == 17 || otherType == 33 || otherType == 34);
                int otherState = other.state;
                if(candidate && otherState != 6 && otherState != 7 && otherState != 8) {
                    int left = (other.posX >> 16) + other.boundsX;
                    int top = (other.posY >> 16) + other.boundsY;
                    int right = left + other.boundsW;
                    int bottom = top + other.boundsH;
                    if(x <= right && reachX >= left && y <= bottom && y >= top) {
                        if(nearest < left) {
                            continue;
                        }
                    } else {
                        int tileLeft = blockedColumn << TileMap.getTileShift();
                        int tileTop = row << TileMap.getCollisionShift();
                        int tileRight = tileLeft + TileMap.getTileSize();
                        int tileBottom = tileTop + TileMap.getCollisionSize();
                        if(tileLeft > right || tileRight < left || tileTop > bottom || tileBottom < top) {
                            continue;
                        }
                    }

                    nearest = left;
                    this.target = other;
                    this.targetY = other.posY;
                }
            }

            if(reachX > nearest || this.target != null) {
                reachX = nearest;
            }

            box[0] = 0;
            box[1] = -1;
            box[2] = reachX - x;
            box[3] = 3;
            break;
        }
        // Mirror image leftward. The beam stops at the block's right edge, and the width reachX -
        // x is negative until it is normalised.
        case 31: {
            int distance = 1;
            int leftColumn = areas[stage * 10 + 0] >> TileMap.getTileShift();
            boolean searching = column - 1 >= leftColumn;
            while(searching && (map.getTileFlags(column - distance, row) & 1) == 0) {
                ++distance;
                searching = distance <= 20 && column - distance >= leftColumn;
            }

            int blockedColumn = column - distance;
            --distance;
            int reachX = column - distance << TileMap.getTileShift();
            int nearest = reachX;
            Walker[] walkers = this.screen.obstacles;

            for(int n = 0; n < walkers.length; ++n) {
                Walker other = walkers[n];
                boolean candidate = other != this && other.alive;
                short otherType = other.type;
                candidate = candidate && (otherType == 16 || otherType == 18 || otherType == 17 || otherType == 33 || otherType == 34);
                int otherState = other.state;
                if(candidate && otherState != 6 && otherState != 7 && otherState != 8) {
                    int left = (other.posX >> 16) + other.boundsX;
                    int top = (other.posY >> 16) + other.boundsY;
                    int right = left + other.boundsW;
                    int bottom = top + other.boundsH;
                    if(reachX <= right && x >= left && y <= bottom && y >= top) {
                        if(nearest > right) {
                            continue;
                        }
                    } else {
                        int tileLeft = blockedColumn << TileMap.getTileShift();
                        int tileTop = row << TileMap.getCollisionShift();
                        int tileRight = tileLeft + TileMap.getTileSize();
                        int tileBottom = tileTop + TileMap.getCollisionSize();
                        if(tileLeft > right || tileRight < left || tileTop > bottom || tileBottom < top) {
                            continue;
                        }
                    }

                    nearest = right;
                    this.target = other;
                    this.targetY = other.posY;
                }
            }

            if(reachX < nearest || this.target != null) {
                reachX = nearest;
            }

            box[0] = 0;
            box[1] = -1;
            box[2] = reachX - x;
            box[3] = 3;
            break;
        }
        default:
            break;
        }

        // Normalises a negative size by moving the origin. Example: box {0, -1, -40, 3} becomes
        // boundsX -40 with width 40.
        if(box[2] < 0) {
            this.boundsX = box[0] + box[2];
            this.boundsW = -box[2];
        } else {
            this.boundsX = box[0];
            this.boundsW = box[2];
        }

        if(box[3] < 0) {
            this.boundsY = box[1] + box[3];
            this.boundsH = -box[3];
        } else {
            this.boundsY = box[1];
            this.boundsH = box[3];
        }

    }

    /**
     * While the player touches the beam, its far end is pulled to a quarter of the player's box
     * inside the player's near side; otherwise it returns to dropX. Upward beams keep their bottom
     * at the origin, and leftward beams their right edge.
     */
    private void alignToPlayer() {
        Sprite player = this.screen.player;
        int playerLeft = (player.posX >> 16) + player.boundsX;
        int playerTop = (player.posY >> 16) + player.boundsY;
        int playerRight = playerLeft + player.boundsW;
        int playerBottom = playerTop + player.boundsH;
        int left = (this.posX >> 16) + this.boundsX;
        int top = (this.posY >> 16) + this.boundsY;
        int right = left + this.boundsW;
        int bottom = top + this.boundsH;
        boolean touching = left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop;
        if(this.type == 29 || this.type == -14) {
            if(touching) {
                // Example: origin y 200, player top 120 and player height 40 give boundsY 120 + 10
                // - 200 = -70 and boundsH 70.
                this.boundsY = playerTop + (player.boundsH >> 2) - (this.posY >> 16);
            } else {
                this.boundsY = this.dropX - (this.posY >> 16);
            }
            this.boundsH = -this.boundsY;
        } else if(this.type == 30 || this.type == -16) {
            this.boundsX = 0;
            if(touching) {
                this.boundsW = playerRight - (player.boundsW >> 2) - (this.posX >> 16);
            } else {
                this.boundsW = this.dropX - (this.posX >> 16);
            }
        } else if(this.type == 31 || this.type == -15) {
            int edge;
            if(touching) {
                edge = playerLeft + (player.boundsW >> 2);
            } else {
                edge = this.dropX;
            }

            this.boundsX = edge - (this.posX >> 16);
            this.boundsW = -this.boundsX;
        }

    }

    /**
     * The only place where the state changes. Each behaviour gives mode numbers its own meaning.
     * After the behaviour's actions, the timer resets (except for traps entering mode 2), the
     * state is stored, and mode 7 hides the object and passes it to screen.relocate.
     */
    private void setMode(int mode) {
        if(this.hasFlag(1024)) {
            if(mode == 6) {
                this.anim.play(this.anims[1], true, true);
            }
        } else if(this.hasFlag(64)) {
            switch(mode) {
            case 0:
                this.anim.play(this.anims[0], true, true);
                break;
            case 6:
                // On breaking, 34 releases the player's range lock and its row, -6 spawns points,
                // -7 adds 10 time units, and blocks free their tile patch.
                if(this.type == 34) {
                    screen.player.rangeLocked = false;
                    this.clearRow(5, 3);
                } else if(this.type != 16 && this.type != 18 && this.type != 17) {
                    if(this.type == -6) {
                        screen.spawnPoints(this.posX, this.posY);
                    } else if(this.type == -7) {
                        screen.addTime(10);
                    }
                } else {
                    this.clearCentered(5, 2, 2);
                }

                // The spawn goes at the centre of the hit box in 16.16. Box values are in pixels,
                // hence the << 16.
                if(this.spawnKind != -128) {
                    screen.spawnAnimated(this.spawnKind, this.posX + (this.boundsX + (this.boundsW >> 1) << 16), this.posY + (this.boundsY + (this.boundsH >> 1) << 16));
                }

                // Played without looping, so updateMoving can see when it stops and hide the
                // object.
                this.anim.play(this.anims[1], true, false);
                break;
            default:
                break;
            }
        } else if(this.hasFlag(256)) {
            switch(mode) {
            case 0:
                this.anim.play(this.anims[0], true, true);
                this.resetBox();
                // Gate 35 closed: five rows from its own row downward are marked solid.
                if(this.type == 35) {
                    this.markColumn(5, 5);
                }
                break;
            case 1:
                if(this.type == 35) {
                    this.clearColumn(5, 5);
                    this.anim.play(this.anims[1], true, false);
                } else {
                    this.anim.play(this.anims[1], true, true);
                }

                this.resetBox();
                break;
            case 2:
                if(this.type == 35) {
                    this.markColumn(5, 5);
                    this.anim.play(this.anims[2], true, false);
                    this.resetBox();
                    break;
                }

                this.anim.play(this.anims[2], true, true);
                break;
            // Active: plays the active animation, and fixed traps and the slider get their ray box
            // from reach.
            case 3:
                this.anim.play(this.anims[3], true, true);
                if(this.type == 35) {
                    this.clearColumn(5, 5);
                    break;
                }

                if(isTypeA(this.type) || isTypeB(this.type)) {
                    this.applyBounds();
                }
                break;
            default:
                break;
            }
        } else if(this.hasFlag(128)) {
            if(mode == 0) {
                this.anim.play(this.anims[0], true, true);
            } else if(mode == 4) {
                this.anim.play(this.anims[1], true, false);
            } else if(mode == 5) {
                // Exit 32 opening: its box is cleared, linked traps are disarmed and linked type
                // 38 objects start opening.
                if(this.type == 32) {
                    this.resetBox();
                    this.notifyBlocks(this.index);
                }

                this.anim.play(this.anims[2], true, true);
            }
        } else if(this.hasFlag(512)) {
            switch(mode) {
            case 0:
                this.anim.play(this.anims[0], true, true);
                this.resetBox();
                break;
            case 1:
                this.anim.play(this.anims[1], true, true);
                // Building the beam in state 1 sizes its box from the tiles and blocks ahead of
                // it.
                this.findTarget();
                break;
            // Saves the far end before alignToPlayer changes the box, so alignToPlayer can return
            // to it when the player steps away.
            case 3:
                if(this.type == 29 || this.type == -14) {
                    this.dropX = (this.posY >> 16) + this.boundsY;
                } else if(this.type == 30 || this.type == -16) {
                    this.dropX = (this.posX >> 16) + this.boundsW;
                } else if(this.type == 31 || this.type == -15) {
                    this.dropX = (this.posX >> 16) + this.boundsX;
                }

                this.anim.play(this.anims[2], true, true);
                this.extendElapsed = 0;
                this.alignToPlayer();
                break;
            case 6:
                this.anim.play(this.anims[3], true, false);
                if(this.type == 29) {
                    // 786432 is 12 << 16, so the push sprite appears 12 pixels up (right or left
                    // for 30 and 31). Its box is set from the spawn point to dropX before
                    // setMode(3), which reads that box to set the sprite's own dropX.
                    int spawned = screen.spawnAnimated(this.spawnKind, this.posX, this.posY - 786432);
                    Walker[] walkers = screen.obstacles;
                    // spawnAnimated's result is used as an index into obstacles only when it is in
                    // range.
                    if(spawned >= 0 && spawned < walkers.length) {
                        walkers[spawned].setHitBox(this.boundsX, this.dropX - (walkers[spawned].posY >> 16), this.boundsW, (walkers[spawned].posY >> 16) - this.dropX);
                        walkers[spawned].setMode(3);
                    }

                    this.resetBox();
                    break;
                }

                if(this.type == 30) {
                    int spawned = screen.spawnAnimated(this.spawnKind, this.posX + 786432, this.posY);
                    Walker[] walkers = screen.obstacles;
                    if(spawned >= 0 && spawned < walkers.length) {
                        walkers[spawned].setHitBox(0, this.boundsY, this.dropX - (walkers[spawned].posX >> 16), this.boundsH);
                        walkers[spawned].setMode(3);
                    }

                    this.resetBox();
                    break;
                }

                if(this.type == 31) {
                    int spawned = screen.spawnAnimated(this.spawnKind, this.posX - 786432, this.posY);
                    Walker[] walkers = screen.obstacles;
                    if(spawned >= 0 && spawned < walkers.length) {
                        walkers[spawned].setHitBox(this.dropX - (walkers[spawned].posX >> 16), this.boundsY, (walkers[spawned].posX >> 16) - this.dropX, this.boundsH);
                        walkers[spawned].setMode(3);
                    }

                    this.resetBox();
                }
                break;
            default:
                break;
            }
        }

        // Traps keep their timer running while switching into mode 2.
        if(!isTypeA(this.type) && !isTypeB(this.type) || mode != 2) {
            this.elapsed = 0;
        }

        // Stored after the actions above, so code inside them still sees the previous state.
        this.state = mode;
        if(this.state == 7) {
            this.visible = false;
            screen.relocate(this);
        }
    }

    /**
     * Draws at the screen's centre offset plus the position converted by GameScreen. Trap and beam
     * boxes are drawn under the sprite, zones in state 8 are not drawn, and an exception from
     * drawing skips the sprite for that frame.
     */
    public final void paint(Graphics graphics) {
        int drawX = this.screen.getCenterOffsetX() + GameScreen.toCellX(this.posX);
        int drawY = this.screen.getCenterOffsetY() + GameScreen.toCellY(this.posY);
        if(this.hasFlag(256) || this.hasFlag(512)) {
            this.paintBox(graphics, drawX, drawY);
        }

        try {
            if(this.state == 8) {
                return;
            }

            this.anim.draw(graphics, drawX, drawY);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills the hit box white and outlines it. Beams 29 to 31 are outlined green while waiting
     * (state 1) and red while extending (3); traps are outlined orange while active (3) and red
     * after a hit or while closing (2). Using width - 1 keeps the outline inside the filled area.
     */
    private void paintBox(Graphics graphics, int drawX, int drawY) {
        if(this.hasFlag(512)) {
            if(this.type != 29 && this.type != 30 && this.type != 31) {
                return;
            }

            if(this.state == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW, this.boundsH);
                graphics.setColor(0x00CC33);
                graphics.drawRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW - 1, this.boundsH - 1);
                return;
            }

            if(this.state != 3) {
                return;
            }
        } else {
            if(this.state == 3) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW, this.boundsH);
                graphics.setColor(0xFF6600);
                graphics.drawRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW - 1, this.boundsH - 1);
                return;
            }

            if(this.state != 2) {
                return;
            }
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW, this.boundsH);
        graphics.setColor(0xFF0000);
        graphics.drawRect(drawX + this.boundsX, drawY + this.boundsY, this.boundsW - 1, this.boundsH - 1);
    }

    /**
     * State 7 is hidden and relocated; state 6 is breaking or firing.
     */
    public final boolean isDead() {
        return this.state == 7;
    }

    public final boolean isDisabled() {
        return this.state == 6;
    }

    /**
     * Fixed traps 20, 21, 22 and 25, and the slider 28.
     */
    public static boolean isTypeA(int kind) {
        return kind == 28 || kind == 25 || kind == 21 || kind == 22 || kind == 20;
    }

    /**
     * Fixed traps 23, 24, 26 and 27, whose rays point left or right.
     */
    private static boolean isTypeB(int kind) {
        return kind == 26 || kind == 27 || kind == 23 || kind == 24;
    }

    /**
     * Hittable only while not breaking or gone, visible, and sharing a layer bit with mask. Layers
     * are 1 for -6, -7 and 32, 4 for 34 and 5 for blocks.
     */
    public final boolean canBeHitBy(int mask) {
        return !this.isDisabled() && !this.isDead() && this.visible && (this.layers & mask) != 0;
    }

    /**
     * Health is clamped at 0. An exit opens (mode 4) at 0 health in state 0. Other objects break
     * (mode 6) only at 0 health in state 0, and only if they carry bit 1 or the hit comes from a
     * push sprite. Example: a block with 100 health hit twice for 60 breaks on the second hit.
     */
    public final void onHit(int amount, Sprite source) {
        short sourceType = source.type;
        this.health -= amount;
        if(this.health < 0) {
            this.health = 0;
        }

        if(this.hasFlag(128)) {
            if(this.state != 0 || this.health != 0) {
                return;
            }

            this.setMode(4);
        } else {
            if(!this.hasFlag(1) && sourceType != -14 && sourceType != -15 && sourceType != -16 || this.state != 0 || this.health != 0) {
                return;
            }

            this.setMode(6);
        }
    }

    /**
     * Checks every obstacle linked to the same actor index. Traps are disarmed, and in level 0's
     * boss area a trap whose actor word 6 is not -1 starts layer 3. Linked type 38 objects start
     * opening.
     */
    private void notifyBlocks(int blockIndex) {
        Walker[] walkers = this.screen.obstacles;

        for(int n = 0; n < walkers.length; ++n) {
            Walker other = walkers[n];
            if(!isTypeA(other.type) && !isTypeB(other.type)) {
                if(other.type == 38 && other.index == blockIndex) {
                    other.setMode(4);
                }
            } else if(other.index == blockIndex) {
                other.armed = false;
                if(GameScreen.isBossArea() && GameScreen.getLevelIndex() == 0 && this.screen.map.actors[blockIndex * 7 + 6] != -1) {
                    this.screen.startLayer(3);
                }
            }
        }

    }

    // Distance in pixels from this position to the nearest blocking tile in the given direction.
    private int measure(int direction) {
        // Steps a tile or row at a time until a tile with bit 4, stopping near 220 pixels or at
        // the area edge; any other direction returns 0. Down and left return the last free offset
        // and right returns the first blocked one. With 8-pixel rows, a downward ray whose second
        // row is blocked returns 8.
        int x = this.posX >> 16;
        int y = this.posY >> 16;
        TileMap map = screen.map;
        int stage = GameScreen.getLevelIndex();
        short[] areas = map.areas;
        short bottomLimit = areas[stage * 10 + 3];
        short leftLimit = areas[stage * 10 + 0];
        short rightLimit = areas[stage * 10 + 2];
        int tileSize = TileMap.getTileSize();
        int rowSize = TileMap.getCollisionSize();
        int offset;
        boolean searching;
        if(direction == 4) {
            offset = rowSize;
            searching = true;
            while(searching && (map.getTileFlags(x >> TileMap.getTileShift(), y + offset >> TileMap.getCollisionShift()) & 4) == 0) {
                searching = offset < 220 && y + offset < bottomLimit;
                offset += rowSize;
            }

            return offset - rowSize;
        } else if(direction == 2) {
            offset = 0;
            searching = true;
            while(searching && (map.getTileFlags(x + offset >> TileMap.getTileShift(), y >> TileMap.getCollisionShift()) & 4) == 0) {
                searching = offset < 220 && x + offset < rightLimit;
                offset += tileSize;
            }

            return offset;
        } else if(direction == 1) {
            offset = tileSize;
            searching = true;
            while(searching && (map.getTileFlags(x - offset >> TileMap.getTileShift(), y >> TileMap.getCollisionShift()) & 4) == 0) {
                searching = offset < 220 && x - offset > leftLimit;
                offset += tileSize;
            }

            return offset - tileSize;
        }

        return 0;
    }

    /** The map's link is the map actor this object belongs to, which Walker reads as its index. */
    public final void setLink(final int link) {
        this.index = link;
    }

    /**
     * Undoes the tile bits the object set: blocks still in state 0 clear their 2x2 patch, because
     * a broken block already cleared it in mode 6, and 34 clears its row and the player's lock. It
     * then empties the object and gives back the camera if this zone held it.
     */
    public final void release() {
        if(this.type != 16 && this.type != 17 && this.type != 18) {
            if(this.type == 34) {
                this.clearRow(5, 3);
                screen.player.rangeLocked = false;
            }
        } else if(this.state == 0) {
            // Same patch as markCentered(5, 2, 2), written out with column - 1.
            this.clearArea((this.posX >> 16 + TileMap.getTileShift()) - 1, this.posY >> 16 + TileMap.getCollisionShift(), 5, 2, 2);
        }

        this.alive = false;
        this.type = -128;
        this.state = -1;
        this.visible = false;
        this.boundsX = 0;
        this.boundsY = 0;
        this.boundsW = 0;
        this.boundsH = 0;
        this.layers = 0;
        this.group = 0;
        if(screen.follow == this) {
            screen.setFollow(null, 0);
        }

    }
}
