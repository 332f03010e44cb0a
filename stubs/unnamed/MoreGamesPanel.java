/*
 * Stand-in for the operator portal SDK's more-games panel, which cannot be had. It keeps the
 * /moregames data it is given and reports whether there was any; it never shows a page itself,
 * so it is never active.
 */
package unnamed;

public class MoreGamesPanel {
    /** True while the panel takes the screen's input; the stand-in never does. */
    public boolean active = false;

    private byte[] data;

    private Object[] fonts;

    public MoreGamesPanel(final int width, final int height) {
    }

    /** data is the /moregames resource, or null when there is none. */
    public void load(final byte[] data) {
        this.data = data;
    }

    /** The fonts the panel's pages would use. */
    public void setPages(final Object[] fonts) {
        this.fonts = fonts;
    }

    /** Whether any more-games data was given. */
    public boolean isAvailable() {
        return this.data != null && this.data.length > 0;
    }
}
