package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite bank: bank images (loadTable ids, read through LevelData.ints), the palette and the
 * sprite/animation definitions. No original sprite data survives, so an animation without a row in
 * SPRITES has the defaults: 8 frames of 100 ms (unless TIMING sets others), a 16x16 box anchored at
 * its bottom centre, no image (draws nothing) and an attack box on frame 3. Frame boxes are
 * {ox, oy, w, h} relative to the anchor; widths and heights are never 0.
 */
public class ImageBank {

    /** Transform for facing 1 (left): the art faces right (Sprite.TRANS_MIRROR). */
    public static final int MIRRORED = 2;

    /** Transform for facing right. */
    public static final int NORMAL = 0;

    private static final int IMAGE_COUNT = 128;

    private static final int FRAMES = 8;

    private static final int DELAY = 100;

    /** Palette colours by index; unknown indices are white. */
    private static final int[] PALETTE = {
        0x000000, 0x606060, 0x808080, 0x303030, 0xC0C0C0, 0xFFCC00, 0xA0A0A0, 0xFFFFFF,
        0xFFFFFF, 0x404080, 0x606060, 0xFF3300, 0x606060, 0x202020, 0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0x00C000, 0x101010, 0xFFFFFF, 0xFFFFFF, 0x203040, 0x303030, 0x404040,
        0x202020, 0x00A0FF
    };

    /**
     * Sprites whose metrics shape layouts, one row each: anim, frame count, image (-1 none), source x,
     * source y, w, h, ox, oy. All frames of a row share its region; these rows have no attack box.
     * 168/169 scroll-down arrow (hangs below its point), 170/171 scroll-up arrow (stands on it),
     * 179 progress box, 182/183 soft-key plates (bottom centre). Image 59 is the UI image.
     * 88 and 90 are the HUD's plates (top left): the health bar's right cap, which the bar runs 4 px
     * into, and the plate at the right edge under the timer, its alert frame and the boss icon.
     * 30 is the crate (Walker kinds 16-18). It marks solid the two tiles that end with the column
     * it stands in: from 16 to 31 px left of its anchor to 0 to 15 px right. Its box is where they
     * lie on average, 32x32 from 24 px left, so that a player stopped against either side reaches
     * it wherever it stands (his attack reaches 8 px past his own box). 50, boss 2's guard step
     * (Controllable.onGuard steps by multipliers[frame], 4 entries), has 4 frames of the default box.
     * 46 and 51 are boss 2's throws (Controllable.onAttack): the fireball leaves on frame 7 only
     * while the throw has struck nothing, so they have 8 frames and no attack box.
     */
    private static final short[] SPRITES = {
        30, 8, -1, 0, 0, 32, 32, -24, -32,
        46, 8, -1, 0, 0, 16, 16, -8, -16,
        50, 4, -1, 0, 0, 16, 16, -8, -16,
        51, 8, -1, 0, 0, 16, 16, -8, -16,
        88, 1, -1, 0, 0, 30, 16, 0, 0,
        90, 1, -1, 0, 0, 36, 32, 0, 0,
        168, 1, 59, 0, 0, 8, 8, 0, 0,
        169, 1, 59, 8, 0, 8, 8, 0, 0,
        170, 1, 59, 16, 0, 8, 8, 0, -8,
        171, 1, 59, 24, 0, 8, 8, 0, -8,
        179, 1, -1, 0, 0, 100, 12, 0, 0,
        182, 1, 59, 0, 8, 40, 15, -20, -15,
        183, 1, 59, 0, 8, 40, 15, -20, -15
    };

    /**
     * Reach in px of blows struck from a distance, one pair each: anim, reach. A soldier starts
     * them from the distance to the player his class keeps (Racer.setBounds and its params: class
     * -3 strikes 135 within 40 px, 139/131 within 80 px; class -2 strikes 151/145/146/150 within
     * 60 px), and boss 0 strikes 16/15 within its near range (Controllable.statTables, 50 px)
     * without stepping in, so their attack box reaches that far, not the default 24 px.
     */
    private static final short[] REACH = {135, 40, 139, 80, 131, 80, 151, 60, 145, 60, 146, 60, 150, 60, 16, 50, 15, 50};

    /**
     * The player's chain blows (Tank's animations 24, 25 and 28), one triple each: anim, frame count,
     * frame time in ms. A blow lasts 220 ms and strikes on frame 3, so that the chain a player keys
     * from 200 ms into each blow (Tank.handleEvent) lands its three blows within a boss's reel
     * (Controllable.onReel: twice nextDelay, for boss 0 1000 ms at full meter, 500 ms below 70%).
     */
    private static final short[] TIMING = {207, 4, 55, 208, 4, 55};

    private final Image[] images = new Image[IMAGE_COUNT];

    /** The bank-wide animation of startAnim, tick and drawAnim. */
    private final ArrowButton clock = new ArrowButton(this);

    public ImageBank() {
    }

    /** Starts a load batch for a group mask. The definitions are built in, so there is nothing to read. */
    public void loadBank(final ResourceLoader l, final int mask) {
    }

    /** Reads the global data (definitions, palette); built in. */
    public void load(final ResourceLoader l) {
    }

    /**
     * Loads bank image img. Always true: a missing file stays a blank placeholder (null, draws
     * nothing) and counts as loaded, so the callers' retry loops end. Ids out of range are ignored.
     */
    public boolean load(final ResourceLoader l, final int img) {
        if (img >= 0 && img < IMAGE_COUNT && this.images[img] == null) {
            this.images[img] = l.loadImage(ResourceLoader.lookupInt(img));
        }
        return true;
    }

    /** Ends a load batch. */
    public void finishLoad(final ResourceLoader l) {
    }

    /** Drops bank image img; its sprites draw nothing until it is loaded again. */
    public void unload(final int img) {
        if (img >= 0 && img < IMAGE_COUNT) {
            this.images[img] = null;
        }
    }

    /** Whether sprite id can be drawn; every id has a definition. */
    public boolean prepare(final int id) {
        return true;
    }

    /** Sets palette colour colourIndex on g. */
    public void draw(final Graphics g, final int colourIndex) {
        g.setColor(colourIndex >= 0 && colourIndex < PALETTE.length ? PALETTE[colourIndex] : 0xFFFFFF);
    }

    /** Draws frame frame of anim with its anchor at x,y, untransformed. */
    public void drawAt(final Graphics g, final int anim, final int frame, final int x, final int y) {
        this.drawFrame(g, anim, frame, x, y, NORMAL);
    }

    /** Draws frame frame of anim at x,y; transform MIRRORED flips it around the anchor. */
    public void drawFrame(final Graphics g, final int anim, final int frame, final int x, final int y, final int transform) {
        int r = row(anim);
        if (r < 0 || SPRITES[r + 2] < 0) {
            return;
        }
        Image img = this.images[SPRITES[r + 2]];
        if (img == null) {
            return;
        }
        int w = SPRITES[r + 5];
        int ox = SPRITES[r + 7];
        g.drawRegion(img, SPRITES[r + 3], SPRITES[r + 4], w, SPRITES[r + 6], transform,
                x + (transform == MIRRORED ? -(ox + w) : ox), y + SPRITES[r + 8], Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth(final int anim, final int frame) {
        int r = row(anim);
        return r < 0 ? 16 : SPRITES[r + 5];
    }

    public int getFrameHeight(final int anim, final int frame) {
        int r = row(anim);
        return r < 0 ? 16 : SPRITES[r + 6];
    }

    public int getOffsetX(final int anim, final int frame) {
        int r = row(anim);
        return r < 0 ? -8 : SPRITES[r + 7];
    }

    public int getOffsetY(final int anim, final int frame) {
        int r = row(anim);
        return r < 0 ? -16 : SPRITES[r + 8];
    }

    /** box = {ox, oy, w, h} of the frame. */
    public void loadMetrics(final int[] box, final int anim, final int frame) {
        box[0] = getOffsetX(anim, frame);
        box[1] = getOffsetY(anim, frame);
        box[2] = getFrameWidth(anim, frame);
        box[3] = getFrameHeight(anim, frame);
    }

    public int getFrameCount(final int anim) {
        int r = row(anim);
        int t = find(TIMING, 3, anim);
        return r >= 0 ? SPRITES[r + 1] : t >= 0 ? TIMING[t + 1] : FRAMES;
    }

    /** Display time of a frame in ms (always > 0). */
    public int getFrameDelay(final int anim, final int frame) {
        int t = find(TIMING, 3, anim);
        return t < 0 ? DELAY : TIMING[t + 2];
    }

    /** Total time of anim in ms: the sum of its frame delays. */
    public int getDuration(final int anim) {
        int t = 0;
        for (int f = getFrameCount(anim) - 1; f >= 0; f--) {
            t += getFrameDelay(anim, f);
        }
        return t;
    }

    /**
     * Writes the attack box of the frame, {x, y, w, h} relative to the anchor and mirrored by
     * transform, into out; false if the frame has none. Default: frame 3 strikes 24x24 in front, 8 to
     * 32 px above the anchor, so attacks connect without data; REACH lengthens it for some blows.
     */
    public boolean getHitBox(final int anim, final int frame, final int transform, final int[] out) {
        if (frame != 3 || row(anim) >= 0) {
            return false;
        }
        int i = find(REACH, 2, anim);
        int reach = i < 0 ? 24 : REACH[i + 1];
        out[0] = transform == MIRRORED ? -reach : 0;
        out[1] = -32;
        out[2] = reach;
        out[3] = 24;
        return true;
    }

    /** Advances the bank-wide animation by ms. */
    public void tick(final int ms) {
        this.clock.update(ms);
    }

    /** Starts the bank-wide animation anim (restart, loop as ArrowButton.play). */
    public void startAnim(final int anim, final boolean restart, final boolean loop) {
        this.clock.play(anim, restart, loop);
    }

    /** Draws anim at x,y: the bank-wide animation's frame if it plays anim, else frame 0. */
    public void drawAnim(final Graphics g, final int anim, final int x, final int y) {
        this.drawFrame(g, anim, anim == this.clock.animId ? this.clock.frame : 0, x, y, NORMAL);
    }

    /** Index of anim's row in SPRITES, or -1. */
    private static int row(final int anim) {
        return find(SPRITES, 9, anim);
    }

    /** Index of the entry for anim in a table of entries stride shorts long, each starting with its anim; or -1. */
    private static int find(final short[] table, final int stride, final int anim) {
        for (int i = 0; i < table.length; i += stride) {
            if (table[i] == anim) {
                return i;
            }
        }
        return -1;
    }
}
