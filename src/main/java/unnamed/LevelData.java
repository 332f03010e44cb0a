package unnamed;

/**
 * Integers read by ResourceLoader.lookupInt: ints[k] is the pool slot of bank image k.
 */
public interface LevelData {

    int ints[] = buildInts();

    static int[] buildInts() {
        int[] t = new int[128];
        for (int i = 0; i < t.length; i++) {
            t[i] = 64 + i;
        }
        return t;
    }
}
