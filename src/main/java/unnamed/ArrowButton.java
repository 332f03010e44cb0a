package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One running animation of the ImageBank: the current animation, its frame and time, loop mode and
 * transform. Frame times come from the bank.
 */
public class ArrowButton {

    private final ImageBank bank;

    /** Current animation id, -1 for none. */
    public short animId = -1;

    /** Current frame index. */
    public short frame;

    /** True while the animation runs; a non-looping one clears it at its end (the last frame stays). */
    public boolean playing;

    /** Written by Racer; no effect. */
    public boolean forceFlip;

    private int transform;

    private boolean loop;

    private int elapsed;

    private int repeat;

    public ArrowButton(final ImageBank bank) {
        this.bank = bank;
    }

    public final void play(final int anim, final boolean restart, final boolean loop) {
        this.play(anim, restart, loop, ImageBank.NORMAL);
    }

    /**
     * Starts anim from frame 0. Without restart, the same anim still playing only takes the new loop
     * mode and transform. A negative anim stops: nothing is drawn.
     */
    public final void play(final int anim, final boolean restart, final boolean loop, final int transform) {
        this.loop = loop;
        this.transform = transform;
        if (!restart && anim == this.animId && this.playing) {
            return;
        }
        this.animId = (short) (anim < 0 ? -1 : anim);
        this.frame = 0;
        this.elapsed = 0;
        this.repeat = 0;
        this.playing = anim >= 0;
    }

    /** Advances by ms: past the last frame a looping anim restarts, one with repeats left replays, any other stops. */
    public final void update(final int ms) {
        if (!this.playing || this.animId < 0) {
            return;
        }
        this.elapsed += ms;
        int delay;
        while (this.elapsed >= (delay = this.bank.getFrameDelay(this.animId, this.frame))) {
            this.elapsed -= delay;
            if (this.frame < this.bank.getFrameCount(this.animId) - 1) {
                this.frame++;
            } else if (this.loop) {
                this.frame = 0;
            } else if (this.repeat > 0) {
                this.repeat--;
                this.frame = 0;
            } else {
                this.elapsed = 0;
                this.playing = false;
                return;
            }
        }
    }

    /** Draws the current frame with its anchor at x,y (also after the end: the last pose). */
    public final void draw(final Graphics g, final int x, final int y) {
        if (this.animId >= 0) {
            this.bank.drawFrame(g, this.animId, this.frame, x, y, this.transform);
        }
    }

    public final int frameCount() {
        return this.animId < 0 ? 0 : this.bank.getFrameCount(this.animId);
    }

    /** Jumps to frame index (clamped to the animation); the running flag is unchanged. */
    public final void setFrame(final int index) {
        int last = this.frameCount() - 1;
        this.frame = (short) (index > last ? last : index);
        if (this.frame < 0) {
            this.frame = 0;
        }
        this.elapsed = 0;
    }

    /** Writes the current frame's hit box {x, y, w, h} (relative to the anchor, mirrored) into out; false if none. */
    public final boolean getHotspot(final int[] out) {
        return this.animId >= 0 && this.bank.getHitBox(this.animId, this.frame, this.transform, out);
    }

    /** Total duration of anim in ms. */
    public static int toTicks(final int anim) {
        return GameCanvas.getInstance().uiAtlas.getDuration(anim);
    }

    /** Plays the animation n more times before it stops (loop off). */
    public final void setRepeat(final int n) {
        this.repeat = n;
    }
}
