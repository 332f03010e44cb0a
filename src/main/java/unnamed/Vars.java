package unnamed;

/**
 * Animation tables of the enemy classes (Racer.animSet), indexed by Racer's playAnim numbers 0..24.
 * Entries 0..20 are the older build's tables (RivalCar: Main = SpriteTables.actionTable, Small =
 * transitionTable, Mid = stateTable). This build adds entry 21 (hit, action 13) and entries 22..24
 * (knock-down, actions 15..17), which reuse the old hit (20) and knock-down (21) animations.
 * -1 marks an entry the class never plays. Big (class -5) has no table in the tree: it reuses Mid's,
 * with entry 0 (idle, state 0) set to Mid's state-1 animation.
 */
public interface Vars {
    public static final short[] soldierAnimsMain = { 134, 128, 129, 140, 141, 135, 139, 131, 138, 130, -1, -1, -1, -1, 137, -1, -1, -1, -1, 142, 133, 133, 132, 132, 132 };
    public static final short[] soldierAnimsSmall = { 149, 144, -1, 143, 152, -1, -1, -1, -1, -1, 151, 145, 146, 150, -1, 154, 155, 157, 158, 142, 148, 148, 147, 147, 147 };
    public static final short[] soldierAnimsMid = { -1, 159, 161, -1, -1, 164, 167, 166, 165, 165, -1, -1, -1, -1, -1, -1, -1, -1, -1, 160, 163, 163, 132, 132, 132 };
    public static final short[] soldierAnimsBig = { 159, 159, 161, -1, -1, 164, 167, 166, 165, 165, -1, -1, -1, -1, -1, -1, -1, -1, -1, 160, 163, 163, 132, 132, 132 };
}
