package unnamed;

/**
 * The resource pool: slot -> classpath path. Every slot holds a path, because
 * ResourceLoader.openStream throws on a null one; a path without a file opens as null.
 */
public interface StringTable {

    /** 0-4 tilesets, 5-28 sounds 0-23, 53-61 level maps 0-8, 64-191 bank images 0-127, others unused. */
    String strings[] = buildStrings();

    static String[] buildStrings() {
        String[] t = new String[192];
        for (int i = 0; i < t.length; i++) {
            t[i] = "/-";
        }
        for (int i = 0; i < 5; i++) {
            t[i] = "/tile" + i + ".png";
        }
        for (int i = 0; i < 24; i++) {
            t[5 + i] = "/s" + i + ".wav";
        }
        for (int i = 0; i < 9; i++) {
            t[53 + i] = "/map" + i + ".bin";
        }
        for (int i = 0; i < 128; i++) {
            t[64 + i] = "/img/" + i + ".png";
        }
        return t;
    }
}
