package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of everything that lives in a GameScreen area: the player (Tank), the enemies (Racer), the
 * bosses (Controllable) and the traps, props and pickups (Walker, through GameObject or directly).
 * Positions are 16.16 fixed point; the bounds box is in whole pixels relative to (posX >> 16, posY >> 16).
 */
public class Sprite {
    /** Shared scratch buffer for hit boxes and hot spots ({x, y, w, h}); only the latest writer's values are valid. */
    public static final int[] scratch = new int[8];

    /** The play screen this sprite belongs to (GameScreen sets it before setType). */
    public GameScreen screen;
    /** Animation player, created on the sprite bank. */
    public ArrowButton anim;
    /** Position, 16.16 fixed point. */
    public int posX;
    public int posY;
    /** Class code: -1 player, -2..-5 enemy classes, 0..2 bosses, walkers -6..-26 and 16..51; -128 = none. */
    public short type;
    /** GameObject subclasses: one-hot state bit; Walker: mode 0..8 (-1 when released). */
    public int state;
    /** Facing: 1 = left, 2 = right (Walker also 4 = down). */
    public byte dir;
    public int health;
    public int maxHealth;
    /** Slot in use: updated, drawn and holding its pool slot. */
    public boolean alive;
    /** Drawn and collidable; cleared when a death animation ends. */
    public boolean visible;
    /** Hit layers this sprite can be hit on. */
    public int layers;
    /** Layers its attacks hit. */
    public int group;
    /** Behaviour bits tested by hasFlag (1 hittable, 8 drawn again on top, 16 drawn first, 2048 hittable, ...). */
    public int flags;
    /** Pixel hit box relative to (posX >> 16, posY >> 16). */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /** Time spent in the current state. */
    public int elapsed;
    /** Row of the map's lookup table (path limits), -1 = none. */
    public int lookupIndex;
    /** Pool index in GameScreen.entities / obstacles. */
    public int index;
    /** Index in GameScreen.sprites (draw order). */
    public int slot;
    /** Areas in which the sprite exists. */
    public int levelMask;
    /** Walker range values, 16.16 (A/C horizontal, B/D vertical). */
    public int scaleA;
    public int scaleB;
    public int scaleC;
    public int scaleD;
    /** Controllable stats 9..11. */
    public int paramL;
    public int paramM;
    public int paramN;

    public Sprite(final ImageBank bank) {
        this.lookupIndex = -1;
        this.anim = new ArrowButton(bank);
    }

    /** Per-frame update; the base does nothing. */
    public void update(final int dt) {
    }

    /** Animation step. */
    public void updateFrame(final int dt) {
        this.anim.update(dt);
    }

    /** (Re)initialises the sprite as the given type. */
    public void onWake(final int type) {
    }

    /** Takes a hit of the given damage from src. */
    public void onHit(final int dmg, final Sprite src) {
    }

    public void render(final Graphics graphics) {
    }

    public void paint(final Graphics graphics) {
        this.render(graphics);
    }

    public boolean isDead() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean canBeHitBy(final int mask) {
        return false;
    }

    /** Places the sprite at the given 16.16 y (GameObject also snaps it into the floor tile). */
    public void snapToGround(final int y) {
        this.posY = y;
    }

    /** Frees the sprite's slot. */
    public void release() {
        this.alive = false;
        this.visible = false;
    }

    public final void setType(final int type) {
        this.onWake(type);
    }

    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0;
    }

    public final void setHitBox(final int x, final int y, final int w, final int h) {
        this.boundsX = x;
        this.boundsY = y;
        this.boundsW = w;
        this.boundsH = h;
    }

    /** Takes the map's link from the spawn record (field 4); only the objects Walker runs use it. */
    public void setLink(final int link) {
    }

    /** Horizontal distance to the player, 16.16, positive when the player is to the right. */
    public final int getDistance() {
        return this.screen.player.posX - this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    /** True for the spawn ids and class codes of GameObject entities (players, enemies, bosses), false for walkers. */
    public static boolean isEntityType(final int id) {
        return id >= -5 && id <= 15;
    }
}
