package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A cut-scene read from the map (TileMap.getLayer). GameScreen starts it with setPosition,
 * steps it with update and finish, and asks it where the camera goes, which text and portrait to
 * show and what to draw. Its frames play in order: each moves the camera from where it is to the
 * frame's point over the frame's delay, shows the frame's text, and ends when the delay has run
 * out, or, for a halting frame, when GameScreen calls finish on a key. After the last frame the
 * layer is complete, the camera moves back to the target over RETURN_TIME ms, and the layer is
 * finished.
 */
public final class Layer {
    /**
     * Time the camera takes to move back to the target after the last frame.
     */
    private static final int RETURN_TIME = 500;
    public ImageBank bank;
    public SoundManager soundManager;
    /**
     * Index of this layer in the map.
     */
    public int kind;
    /**
     * Index of the current frame.
     */
    public int stage;
    /**
     * 0 while the current frame plays, 1 once it is released by a key, 2 once the layer is
     * complete.
     */
    public int phase;
    /**
     * Vertical shift of the drawn actors, in pixels.
     */
    public int offset;
    private Frame[] frames;
    private int frameCount;
    private boolean looping;
    private boolean complete;
    private boolean finished;
    private int timer;
    private int span;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int targetX;
    private int targetY;

    public Layer() {
        this.frames = new Frame[0];
        this.frameCount = 0;
    }

    public final void setFrameCount(final int n) {
        this.frames = new Frame[n];
        this.frameCount = 0;
    }

    public final void addFrame(final Frame frame) {
        this.frames[this.frameCount++] = frame;
    }

    /**
     * Starts the layer from its first frame with the camera at x, y (pixels).
     */
    public final void setPosition(final int x, final int y) {
        this.stage = 0;
        this.phase = 0;
        this.offset = 0;
        this.complete = false;
        this.finished = false;
        this.fromX = this.toX = x;
        this.fromY = this.toY = y;
        this.targetX = x;
        this.targetY = y;
        if (this.frameCount == 0) {
            this.complete = true;
            this.phase = 2;
            this.beginMove(RETURN_TIME);
            return;
        }
        this.beginFrame();
    }

    /**
     * The camera point (pixels) that play goes back to after the last frame.
     */
    public final void setTarget(final int x, final int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void setLooping(final boolean b) {
        this.looping = b;
    }

    /**
     * Text id of the current frame; 0 for none.
     */
    public final int getTarget() {
        Frame f = this.current();
        return f != null ? f.pose : 0;
    }

    /**
     * Portrait animation id of the current frame; -1 for none.
     */
    public final int getArrowId() {
        Frame f = this.current();
        return f != null ? f.palette : -1;
    }

    public final void update(final int dt) {
        if (this.finished) {
            return;
        }
        this.timer += dt;
        if (this.complete) {
            if (this.timer >= this.span) {
                this.finished = true;
            }
            return;
        }
        Frame f = this.frames[this.stage];
        if (!f.halt && this.timer >= f.delay) {
            this.finish();
        }
    }

    public final int getX() {
        int t = this.timer < this.span ? this.timer : this.span;
        return this.fromX + (this.toX - this.fromX) * t / this.span;
    }

    public final int getY() {
        int t = this.timer < this.span ? this.timer : this.span;
        return this.fromY + (this.toY - this.fromY) * t / this.span;
    }

    /**
     * True while the current frame waits for a key.
     */
    public final boolean isHeld() {
        Frame f = this.current();
        return f != null && f.halt;
    }

    /**
     * Ends the current frame: play goes on with the next one, back to the first after a cyclic
     * frame, or the layer becomes complete after the last. On a complete layer it ends the move
     * back and finishes the layer.
     */
    public final void finish() {
        if (this.complete) {
            this.finished = true;
            return;
        }
        int x = this.getX();
        int y = this.getY();
        this.fromX = this.toX = x;
        this.fromY = this.toY = y;
        this.phase = 0;
        if (this.frames[this.stage].cyclic && this.looping) {
            this.stage = 0;
        } else if (this.stage + 1 < this.frameCount) {
            this.stage++;
        } else {
            this.complete = true;
            this.phase = 2;
            this.toX = this.targetX;
            this.toY = this.targetY;
            this.beginMove(RETURN_TIME);
            return;
        }
        this.beginFrame();
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    /**
     * True when the game sprites are drawn under the layer.
     */
    public final boolean hasBackdrop() {
        Frame f = this.current();
        return f != null && f.getSwitch(0) >= 0;
    }

    /**
     * True when the player is drawn over the layer.
     */
    public final boolean hasOverlay() {
        Frame f = this.current();
        return f != null && f.getSwitch(1) >= 0;
    }

    /**
     * Grey-out of the current frame, 0 (none) to 255.
     */
    public final int getFade() {
        Frame f = this.current();
        if (f == null || this.complete) {
            return 0;
        }
        int v = f.getSwitch(2);
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /**
     * Draws the current frame's enabled actors; ox, oy is the screen position of the map origin.
     */
    public final void draw(final Graphics g, final int ox, final int oy) {
        Frame f = this.current();
        if (f == null || this.complete || this.bank == null) {
            return;
        }
        short[] boxes = f.boxes;
        for (int i = 0; i < f.boxCount; i++) {
            int j = i * 4;
            if (boxes[j + 3] != 0 && boxes[j + 0] >= 0) {
                this.bank.drawAt(g, boxes[j + 0], 0, ox + boxes[j + 1], oy + boxes[j + 2] + this.offset);
            }
        }
    }

    private Frame current() {
        return this.frameCount > 0 ? this.frames[this.stage] : null;
    }

    /**
     * Moves the camera from where it is to the frame's point over the frame's delay.
     */
    private void beginFrame() {
        Frame f = this.frames[this.stage];
        if (f.cameraRectCount > 0) {
            this.toX = f.cameraRects[0] + (f.cameraRects[2] >> 1);
            this.toY = f.cameraRects[1] + (f.cameraRects[3] >> 1);
        }
        this.beginMove(f.delay);
    }

    private void beginMove(final int time) {
        this.timer = 0;
        this.span = time > 0 ? time : 1;
    }
}
