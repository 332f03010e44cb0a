/*
 * Draws a loading effect as two black bars that close in from the top and bottom of a set
 * rectangle, sized by progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    public int progress;
    private int x;
    private int y;
    private int width;
    private int height;

    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void paint(final Graphics graphics) {
        // Black bars at top and bottom shrink as progress grows
        final int n = (this.height >> 1) - ((0xFF & this.progress) * this.height >> 9);
        graphics.setColor(0);
        graphics.fillRect(this.x, this.y, this.width, n);
        graphics.fillRect(this.x, this.y + this.height - n, this.width, n);
    }
}
