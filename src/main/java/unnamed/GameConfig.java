package unnamed;

/**
 * The player's (Tank's) animation table: bank animation ids indexed by Tank's animation numbers 0..38.
 * Entries follow the older player's table (SpriteTables.indexTable, Vehicle's ANIM_TABLE), aligned by the
 * state or attack that plays them; states the older player lacks reuse the closest older animation.
 */
public interface GameConfig {
    public static final short[] DEFAULT_ANIMS = {
        202, // 0: state 1, stand
        202, // 1: state 2, idle fidget (new; stand)
        209, // 2: state 4, start walking
        211, // 3: state 8, walk
        213, // 4: state 16
        210, // 5: state 65536, jump take-off
        205, // 6: state 32, jump up
        196, // 7: state 64, fall
        195, // 8: state 131072
        206, // 9: state 262144
        199, // 10: state 524288
        187, // 11: state 1048576
        186, // 12: state 2097152
        197, // 13: state 4194304
        198, // 14: state 8388608
        215, // 15: state 16777216, hang
        215, // 16: state 33554432, hang (second pose)
        192, // 17: unused
        192, // 18: states 67108864 and 134217728
        191, // 19: states 128 and 1024, crouch down / stand up (new; crouch)
        191, // 20: state 256, crouch
        191, // 21: state 512, crouch fidget (older table: none)
        203, // 22: state 268435456, crouch move
        203, // 23: state 536870912 (new; crouch move)
        207, // 24: attack 0, first combo hit
        208, // 25: attack 1, second combo hit
        188, // 26: attack 5, crouch attack
        216, // 27: attack 3, jump attack
        208, // 28: attack 4, third combo hit (new; second hit)
        216, // 29: attack 8, pounce (new; jump attack)
        201, // 30: hurt, pending action 11
        200, // 31: hurt, pending action 12
        190, // 32: hurt, pending action 13
        189, // 33: hurt, pending action 14
        194, // 34: state 2048, special
        193, // 35: state 16384, dying
        204, // 36: state 1073741824, finisher (new)
        203, // 37: attack 6 (older phase 6)
        204  // 38: attack 7, grab (older phase 7)
    };
}
