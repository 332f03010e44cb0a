package unnamed;

/**
 * One step of a cut-scene Layer, read from the map by TileMap. pose is the text id shown during
 * the step (0 for none), palette the speaker portrait animation (-1 for none), delay the step's
 * length in ms (also the time the camera takes to reach the step's point), halt makes the step
 * wait for a key, and cyclic sends play back to the first step when this one ends.
 */
public final class Frame {
    public short pose;
    public short palette;
    public short delay;
    public boolean halt;
    public boolean cyclic;
    /**
     * Camera rectangles, 4 shorts each: x, y, width, height in map pixels. The first one's centre
     * is the point the camera moves to.
     */
    public short[] cameraRects;
    public int cameraRectCount;
    /**
     * Actors drawn during the step, 4 shorts each: animation id, x, y in map pixels, enabled.
     */
    public short[] boxes;
    public int boxCount;
    /**
     * Switches, 2 ints each: type, value. Type 0 draws the game sprites under the layer, 1 draws
     * the player over it, 2 greys the screen out by value (0 to 255).
     */
    public int[] switches;
    public int switchCount;
    /**
     * Tile swaps, 2 shorts each: tile id, tile.
     */
    public short[] tiles;
    public int tileCount;

    public Frame() {
        this.pose = 0;
        this.palette = -1;
        this.delay = 0;
    }

    public final void setCameraRectCount(final int n) {
        this.cameraRects = new short[n * 4];
        this.cameraRectCount = 0;
    }

    public final void addCameraRect(final short x, final short y, final short width, final short height) {
        int i = this.cameraRectCount * 4;
        this.cameraRects[i + 0] = x;
        this.cameraRects[i + 1] = y;
        this.cameraRects[i + 2] = width;
        this.cameraRects[i + 3] = height;
        this.cameraRectCount++;
    }

    public final void setBoxCount(final int n) {
        this.boxes = new short[n * 4];
        this.boxCount = 0;
    }

    public final void addBox(final short animId, final short hitMask, final short reactMask, final short x, final short y,
            final short width, final short height, final short attack, final int enabled) {
        int i = this.boxCount * 4;
        this.boxes[i + 0] = animId;
        this.boxes[i + 1] = x;
        this.boxes[i + 2] = y;
        this.boxes[i + 3] = (short) enabled;
        this.boxCount++;
    }

    public final void setSwitchCount(final int n) {
        this.switches = new int[n * 2];
        this.switchCount = 0;
    }

    public final void addSwitch(final int type, final short x, final short y, final short width, final short height, final int flags) {
        int i = this.switchCount * 2;
        this.switches[i + 0] = type;
        this.switches[i + 1] = flags;
        this.switchCount++;
    }

    public final void setTileCount(final int n) {
        this.tiles = new short[n * 2];
        this.tileCount = 0;
    }

    public final void addTile(final short id, final short tile) {
        int i = this.tileCount * 2;
        this.tiles[i + 0] = id;
        this.tiles[i + 1] = tile;
        this.tileCount++;
    }

    /**
     * Value of the first switch of the given type, or -1 when the step has none.
     */
    public final int getSwitch(final int type) {
        for (int i = 0; i < this.switchCount; i++) {
            if (this.switches[i * 2] == type) {
                return this.switches[i * 2 + 1];
            }
        }
        return -1;
    }
}
