package unnamed;

/**
 * The resource-pool slot of each sound id (ResourceLoader.openStream), by id: 0 player hurt,
 * 2 attack, 3 sound-on jingle, 9 result dialog, 10 ending music, 13 results music, 15 pickup,
 * 20 timer alarm, 23 menu music, the rest other moves and hits.
 */
public final class SoundIds {
    public static final int[] ids = { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
}
