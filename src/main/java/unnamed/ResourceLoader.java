package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ImageLoader, LevelData, CodeTables, StringTable {

    /** Returns the integer at {@code ints[index]}. */
    public static final int lookupInt(int index) {
        return ints[index];
    }

    /** Returns {@code strings[index]}, used as a resource path. */
    private static String lookupString(int index) {
        return strings[index];
    }

    /** Resolves the resource path for a string-pool slot. */
    private static String getResourcePath(int index) {
        return lookupString(index);
    }

    /** Decodes a resource to an Image, or returns null on failure. */
    public final Image loadImage(int index) {
        try {
            // Catching Throwable also covers a missing resource, whose null stream makes
            // createImage throw, so every failure gives null.
            return Image.createImage(openStream(index));
        } catch (Throwable e) {
            return null;
        }
    }

    /** Opens the resource whose pool-slot the caller supplies; null if missing. */
    public final InputStream openStream(int index) {
        // getResourceAsStream returns null for a missing resource. A path without a leading '/' is
        // resolved relative to this class's package.
        return getClass().getResourceAsStream(getResourcePath(index));
    }
}
