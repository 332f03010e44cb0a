/*
 * Game-world entity built on Sprite. Positions and hitboxes are 16.16 fixed-point values, shifted
 * right by 16 to get pixels. spawn runs the onWake hook, sets health, direction and position,
 * settles the object through snapToGround, then calls onStep(1). moveHorizontally applies a step;
 * for type -1 objects, cast to Tank, it first enforces area limits and wall tiles, and it undoes
 * the step if it would run into another live entity in screen.entities. render draws a shadow
 * scaled by the height found by scanning the tile map downward, then the animation, then a health
 * bar for the three Racer types.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameObject extends Sprite implements SpriteTables {
    /**
     * Collision cell size from TileMap in 16.16 fixed point, set in the static block.
     */
    public static final int tileSizeFixed;
    /**
     * 1/64 in 16.16 terms (65536 divided by 64 px in fixed point); drawShadow multiplies half the
     * height above ground by it to shrink the shadow.
     */
    public static final int maxDistanceFixed;
    public byte moveFlags;
    /**
     * Hitbox offset from posX/posY and hitbox size, all in 16.16 fixed point; collision code
     * shifts them right by 16 to get pixels.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Pixel offset added to the shadow's screen position.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Shadow ellipse size in pixels, scaled by height; fillArc uses the scaled value as the full
     * width or height of the ellipse.
     */
    public int radiusX;
    public int radiusY;

    public GameObject(final ImageBank images) {
        super(images);
        this.moveFlags = 0;
    }

    /**
     * Event hooks left empty here; spawn calls onWake with the type and onStep with 1.
     */
    public void onHit(final int n, final Sprite actor) {
    }

    public void onStep(final int n) {
    }

    public void onIdle(final int n) {
    }

    public void onWake(final int n) {
    }

    public final void snapToGround(final int n) {
        super.snapToGround(n);
        final TileMap camera = this.screen.map;
        // Tests bit 1 or bit 4 of the cell under the object; shifting by 16 plus the tile or
        // collision shift goes straight from fixed point to cell index.
        if ((camera.getTileFlags(this.posX >> 16 + TileMap.getTileShift(), this.posY >> 16 + TileMap.getCollisionShift()) & 0x5) != 0x0) {
            // Parsed as (snapDown(hitbox bottom in px) - 1) << 16, so posY ends one pixel above
            // the value snapDown returns for the hitbox bottom.
            this.posY = TileMap.snapDown(this.posY + this.hitOffsetY + this.hitHeight >> 16) - 1 << 16;
        }
    }

    /**
     * Order matters: onWake runs before any field is set, and onStep(1) runs only after
     * snapToGround has placed the object.
     */
    public final void spawn(final int posX, final int posY, final int health, final byte dir) {
        this.onWake(this.type);
        this.health = health;
        this.dir = dir;
        this.posX = posX;
        this.snapToGround(posY);
        this.onStep(1);
    }

    /**
     * n is the step in 16.16 fixed point; posX either moves by n or ends where it started, because
     * a step blocked by an entity is undone.
     */
    public final void moveHorizontally(final int n) {
        final int posX = this.posX;
        final int n2 = posX + n;
        final boolean b = this.type == -1;
        if (b) {
            final TileMap camera = super.screen.map;
            final int stageIndex = GameScreen.getLevelIndex();
            // Entries 0 and 2 of the current level's ten-entry block in areas are the left and
            // right pixel limits checked below.
            final short n3 = camera.areas[10 * stageIndex + 0];
            final short n4 = camera.areas[10 * stageIndex + 2];
            final int n5 = n2 >> 16;
            // These are the hitbox edges in pixels around the center: with a hitWidth of 16 px,
            // hitWidth >> 17 is 8, so a center at 100 gives edges 92 and 108.
            final int n6 = n5 - (this.hitWidth >> 17);
            final int n7 = n5 + (this.hitWidth >> 17);
            final int n8 = n6 - n3;
            final int n9 = n7 - n4;
            // Past the left limit, only a zero step or a step to the right is allowed; past the
            // right limit, only zero or left. If both edges are out, the right-limit rule decides.
            int n10 = 1;
            if (n8 < 0) {
                n10 = ((n >= 0) ? 1 : 0);
            }
            if (n9 > 0) {
                n10 = ((n <= 0) ? 1 : 0);
            }
            if (n10 == 0) {
                return;
            }
            final Tank player = (Tank)this;
            // Any of these Tank checks cancels the move before tiles are tested.
            if (player.isLeftOf(n2) || player.isFacingAway() || player.tryJump()) {
                return;
            }
            // A wall cell (flag 1) under the moved hitbox blocks the move; pendingTurn is cleared
            // unless state is 32, the walking state.
            if (this.screen.map.intersectsFlagsSides(n2 + this.hitOffsetX >> 16, this.posY + this.hitOffsetY >> 16, this.hitWidth >> 16, this.hitHeight >> 16, 1)) {
                if (this.state != 32) {
                    ((Tank)this).pendingTurn = 0;
                }
                return;
            }
        }
        // posX is committed first; the old value saved in the local posX is restored if an entity
        // blocks.
        this.posX = n2;
        // Type -128 marks an object that takes no part in entity collision.
        if (!isValidType(this.type)) {
            return;
        }
        // Scans the entities from last to first and stops at the first blocker.
        for (int n11 = this.screen.entities.length - 1; n11 >= 0; --n11) {
            final GameObject gameObject = this.screen.entities[n11];
            if (gameObject.visible && this.visible) {
                if (gameObject != this) {
                    if (isValidType(gameObject.type) && !gameObject.isDisabled() && !gameObject.isDead()) {
                        if (this.hitWidth != 0 && gameObject.hitWidth != 0) {
                            boolean b2 = false;
                            final int posX2 = gameObject.posX;
                            // This is the leading edge of the moved hitbox: the left edge when
                            // moving left, the right edge when moving right. A zero step never
                            // blocks.
                            final int posX3 = n2 + this.hitOffsetX;
                            final int n12 = posX3 + this.hitWidth;
                            // The band around the other object's posX is half of this object's own
                            // hitWidth on each side, not the other object's.
                            final int n13 = this.hitWidth >> 1;
                            if (n < 0) {
                                b2 = (posX3 > posX2 - n13 && posX3 < posX2 + n13);
                            }
                            else if (n > 0) {
                                b2 = (n12 < posX2 + n13 && n12 > posX2 - n13);
                            }
                            // Blocks only if the other object is alive and the two hitboxes also
                            // overlap vertically.
                            if (gameObject.alive && b2 && this.overlapsY(gameObject)) {
                                if (b) {
                                    ((Tank)this).pendingTurn = 0;
                                }
                                this.posX = posX;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The 5 px lift is shared with drawShadow so that sprite and shadow line up.
     */
    public final void render(final Graphics graphics) {
        this.drawShadow(graphics);
        final GameScreen gameScreen = this.screen;
        this.anim.draw(graphics, gameScreen.getCenterOffsetX() + GameScreen.toCellX(this.posX), gameScreen.getCenterOffsetY() + GameScreen.toCellY(this.posY) - 5);
        if (this.type == -2 || this.type == -3 || this.type == -4) {
            ((Racer)this).drawHealthBar(graphics);
        }
    }

    public final void drawShadow(final Graphics graphics) {
        // The shadow is skipped when state bit 14 or 15 is set, which covers the disabled and dead
        // states. It is also skipped for type -1 with bits 0x180000 set, for a boosting -3 and for
        // a braking -2. The || inside each term keeps each Racer cast to its own types.
        if ((this.state & 0xC000) == 0x0 & (this.type != -1 || (this.state & 0x180000) == 0x0) & (this.type != -3 || !((Racer)this).isBoosting()) & (this.type != -2 || !((Racer)this).isBraking())) {
            final GameScreen gameScreen = this.screen;
            final ImageBank images = GameCanvas.getInstance().uiAtlas;
            final int[] array = { this.posX, this.findGroundY() };
            // Height above ground in fixed point; 4194304 is 64 px and 6291456 is 96 px.
            final int n = array[1] - this.posY;
            int n2;
            int mulFixed;
            if (n < 4194304) {
                // Shadow shrinks with height above the ground
                final int scale = 65536 - FixedMath.mul(n >> 1, GameObject.maxDistanceFixed);
                // As 16.16 values, 32 px of height gives a scale of 1 - 16/64 = 0.75; at 64 px it
                // would be 0.5, which the branch below uses as a flat half size.
                mulFixed = FixedMath.mul(this.radiusX, scale);
                n2 = FixedMath.mul(this.radiusY, scale);
            }
            else {
                mulFixed = this.radiusX >> 1;
                n2 = this.radiusY >> 1;
            }
            final int n3 = n2;
            // Beyond 96 px no shadow is drawn, so findGroundY's fallback of 177 px below posY
            // never shows a shadow.
            if (n < 6291456) {
                array[0] = gameScreen.getCenterOffsetX() + GameScreen.toCellX(array[0]);
                array[1] = gameScreen.getCenterOffsetY() + GameScreen.toCellY(array[1]);
                images.draw(graphics, 18);
                // The ellipse is centered on the ground point plus drawOffset and lifted 5 px like
                // the sprite.
                graphics.fillArc(array[0] + this.drawOffsetX - (mulFixed >> 1), array[1] + this.drawOffsetY - (n3 >> 1) - 5, mulFixed, n3, 0, 360);
            }
        }
    }

    /**
     * Returns, in 16.16 fixed point, the y just above the first cell with flag 4 below posY. If
     * none is found within 176 px, or before the level's lower limit, it returns posY + 177 px.
     */
    public final int findGroundY() {
        boolean b = false;
        final int n = this.posX >> 16;
        final int n2 = this.posY >> 16;
        int n3 = 0;
        final TileMap camera = this.screen.map;
        final int stageIndex = GameScreen.getLevelIndex();
        // Entry 3 of the level's areas block is the lower pixel limit for the scan.
        final short n4 = camera.areas[10 * stageIndex + 3];
        int n5 = 1;
        while (n5 != 0 && (camera.getTileFlags(n >> TileMap.getTileShift(), n2 + n3 >> TileMap.getCollisionShift()) & 0x4) == 0x0) {
            // The limits are checked before n3 advances, so the loop stops one step after crossing
            // 176 px or the limit, with n5 cleared.
            n5 &= (((n3 < 176) ? 1 : 0) & ((n2 + n3 < n4) ? 1 : 0));
            n3 += TileMap.getCollisionSize();
        }
        // A cell counts as found only when the loop ended on a flagged cell (n5 still 1) below the
        // start cell (n3 not 0).
        if ((n5 & ((n3 != 0) ? 1 : 0)) != 0x0) {
            b = true;
        }
        return ((b ? (TileMap.snapDown(n2 + n3) - 1) : (n2 + 176 + 1)) << 16);
    }

    public final boolean isBusy() {
        // True when any of bits 0x1, 0x2 or 0x100 is set.
        return (this.state & 0x103) != 0x0;
    }

    public final boolean isStunned() {
        // This predicate and the ones below compare the whole state, so a state with extra bits
        // set matches none of them.
        return this.state == 4096;
    }

    public final boolean isJumping() {
        return this.state == 2048;
    }

    public boolean isDead() {
        return this.state == 32768;
    }

    public boolean isDisabled() {
        return this.state == 16384;
    }

    public final boolean isStanding() {
        return this.state == 64;
    }

    public final boolean isWalking() {
        return this.state == 32;
    }

    public final boolean isRunning() {
        return this.state == 8;
    }

    public final boolean canBeHitBy(final int n) {
        // n is a layer mask; the three Racer types can also be hit only while isFacedByPlayer
        // holds.
        return !this.isDisabled() && !this.isDead() && this.visible && (this.layers & n) != 0x0 && ((this.type != -3 && this.type != -4 && this.type != -2) || ((Racer)this).isFacedByPlayer());
    }

    public final boolean overlaps(final Sprite actor) {
        // Sprite bounds are in pixels, unlike the fixed-point hit fields, so only posX/posY are
        // shifted.
        return this.containsPoint((actor.posX >> 16) + actor.boundsX, (actor.posY >> 16) + actor.boundsY, actor.boundsW, actor.boundsH);
    }

    public static boolean isValidType(final int n) {
        return n != -128;
    }

    public final boolean overlapsY(final GameObject gameObject) {
        // Inclusive vertical overlap of the two hitboxes in fixed point; touching edges count.
        final int n = this.hitOffsetY + this.posY;
        final int n2 = n + this.hitHeight;
        final int n3 = gameObject.hitOffsetY + gameObject.posY;
        return n2 >= n3 && n <= n3 + gameObject.hitHeight;
    }

    /**
     * True when this posX/posY lies strictly inside a zone over gameObject: its hitbox narrowed by
     * n px on each side, spanning from 16 px above its hitbox top down to that top. With n = 2 and
     * a 20 px hitbox starting at x 100, posX must lie between 102 and 118 px.
     */
    public final boolean isWithin(final GameObject gameObject, final int n) {
        final int posX = this.posX;
        final int posY = this.posY;
        final int n2 = gameObject.hitOffsetX + gameObject.posX + (n << 16);
        final int n3 = n2 + gameObject.hitWidth - (n << 17);
        final int n4 = gameObject.hitOffsetY + gameObject.posY - 16384*64;
        final int n5 = n4 + 16384*64;
        return posX > n2 && posX < n3 && posY > n4 && posY < n5;
    }

    public final boolean overlapsHorizontally(final Sprite actor, final int n) {
        // Compares this hitbox, shifted by n px, against the actor's pixel bounds converted to
        // fixed point; edges are inclusive.
        final int n2 = this.hitOffsetX + this.posX + (n << 16);
        final int n3 = n2 + this.hitWidth;
        final int n4 = (actor.boundsX << 16) + actor.posX;
        return n3 >= n4 && n2 <= n4 + (actor.boundsW << 16);
    }

    public final boolean overlapsVertically(final Sprite actor) {
        return this.overlapsVerticallyWithin(actor, 0);
    }

    public final boolean overlapsVerticallyWithin(final Sprite actor, final int n) {
        final int n2 = this.hitOffsetY + this.posY + (n << 16);
        final int n3 = n2 + this.hitHeight;
        final int n4 = (actor.boundsY << 16) + actor.posY;
        return n3 >= n4 && n2 <= n4 + (actor.boundsH << 16);
    }

    /**
     * Tests, in pixels, whether a box with top-left (n, n2) and size n3 by n4 overlaps this
     * hitbox, edges included: n + n3 must reach the hitbox's left edge and n must not pass its
     * right edge.
     */
    public final boolean containsPoint(final int n, final int n2, final int n3, final int n4) {
        final int n5 = this.posX >> 16;
        final int n6 = this.posY >> 16;
        final int n7 = this.hitOffsetX >> 16;
        final int n8 = this.hitOffsetY >> 16;
        final int n9 = this.hitWidth >> 16;
        final int n10 = this.hitHeight >> 16;
        return n - (n5 + n7) >= -n3 && n - (n5 + n7) <= n9 && n2 - (n6 + n8) >= -n4 && n2 - (n6 + n8) <= n10;
    }

    static {
        tileSizeFixed = TileMap.getCollisionSize() << 16;
        maxDistanceFixed = FixedMath.div(65536, 4194304);
    }
}
