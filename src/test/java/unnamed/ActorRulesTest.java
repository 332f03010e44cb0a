package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the actors rest on, in loaded levels: hit boxes land by layer (and the player's on the nearest
 * target only), a dead soldier frees his slot, a boss spawns in a boss area and takes hits, soldiers and bosses come
 * to a player standing still and strike him from the distance they keep (a boss waits by his meter between blows,
 * lands beside him from a dash and stops at a block's edge), an active trap hurts the player under it, a trap's beam
 * hits as hard as the player's strength stat makes his own blows, a gunner's shot flies at the player, hurts him
 * unless he guards facing it, and ends on him, and a type 5 soldier ends each blow in the same state.
 */
public class ActorRulesTest {
    private static GameCanvas canvas;
    private GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emulator.mainMenu(Emulator.startGame());
    }

    @Test
    public void hitsLandOnlyOnMatchingLayersAndADeadSoldierFreesHisSlot() throws Exception {
        game = Emulator.startLevel(canvas, 0, 0);
        final Tank player = game.player;
        final Racer near = Emulator.soldier(game, true), far = Emulator.soldier(game, false);
        final Walker crate = Emulator.obstacle(game, 16);
        final int[] everywhere = {0, 0, 480, 320};
        // A soldier's blow (his group, layer 2) hurts only the player.
        game.addHitBox(everywhere, near.group, 500, near);
        Emulator.frames(canvas, 1, 40);
        assertEquals(5500, player.health);
        assertEquals(near.maxHealth, near.health);
        assertEquals(far.maxHealth, far.health);
        assertEquals(100, crate.health);
        // Layer 1 reaches the other soldier and the crate, not the player, nor the source.
        game.addHitBox(everywhere, 1, 50, near);
        Emulator.frames(canvas, 1, 40);
        assertEquals(5500, player.health);
        assertEquals(near.maxHealth, near.health);
        assertTrue(far.health < far.maxHealth);
        assertEquals(50, crate.health);
        // The player's blow lands only on the nearest target in it: the crate, not the soldier.
        game.addHitBox(everywhere, player.group, 50, player);
        Emulator.frames(canvas, 1, 40);
        assertEquals(0, crate.health);
        assertEquals(near.maxHealth, near.health);

        // The soldier knocked down to 0 dies and frees his slot: a fresh, unused object takes his pool and draw slot.
        final int index = far.index;
        final int slot = far.slot;
        assertSame(far, game.entities[index]);
        for (int i = 0; i < 200 && far.alive; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertFalse(far.alive);
        assertNotSame(far, game.entities[index]);
        assertFalse(game.entities[index].alive);
        assertSame(game.entities[index], ((Sprite[]) Emulator.field(game, "sprites"))[slot]);
        assertEquals(slot, game.entities[index].slot);
    }

    @Test
    public void bossSpawnsInTheBossAreaAndCanBeHurtAsHeComes() throws Exception {
        game = Emulator.startLevel(canvas, 3, 0);
        final Controllable boss = game.boss;
        assertTrue(GameScreen.isBossArea());
        assertNotNull(boss);
        assertTrue(boss.alive);
        assertEquals(0, boss.type);
        assertSame(boss, game.getEntity(boss.index));
        // The player, put 60 px in front of him, attacks ('5') while he walks into reach.
        final int health = boss.health;
        game.player.posX = boss.posX - (60 << 16);
        for (int i = 0; i < 100 && boss.health == health; ++i) {
            if (boss.posX - game.player.posX < (60 << 16)) {
                Emulator.press(canvas, 53);
            }
            Emulator.frames(canvas, 1, 40);
        }
        assertTrue(boss.health < health);
    }

    @Test
    public void aChainStruckAtTheWaitingBossLandsWithinHisReelAndWearsDownHisHitCounter() throws Exception {
        // Boss 0 walks up to the player and waits; a chain ('5' every 240 ms) begun then lands all three blows before
        // he recovers (1000 ms), and the third lowers the hit counter that keeps his meter restoring.
        game = Emulator.startLevel(canvas, 3, 0);
        final Controllable boss = game.boss;
        game.player.posX = boss.posX - (60 << 16);
        for (int i = 0; i < 100 && boss.state != 262144; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        for (int i = 0; i < 3; ++i) {
            Emulator.press(canvas, 53);
            Emulator.frames(canvas, 4, 40);
        }
        Emulator.frames(canvas, 10, 40);
        assertEquals(23, ((Byte) Emulator.field(boss, "hitsLeft")).intValue());
    }

    @Test
    public void soldierAndBossComeToAPlayerStandingStillAndStrikeHim() throws Exception {
        // A soldier walks up to his striking distance (60 px for class -2) and strikes; boss 0 strikes from 50 px.
        game = Emulator.startLevel(canvas, 0, 0);
        final Racer soldier = Emulator.soldier(game, true);
        final int x = soldier.posX;
        standStillUntilStruck(soldier, 80);
        assertTrue(soldier.posX < x);
        game = Emulator.startLevel(canvas, 3, 0);
        final Controllable boss = game.boss;
        standStillUntilStruck(boss, 100);
        // With his meter above 70% he then stands 1600 ms (the first of his three waits) before the next blow.
        for (int i = 0; i < 50 && boss.state != 1; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        int standing = 0;
        for (; standing < 100 && boss.state == 1; ++standing) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(4096, boss.state);
        assertEquals(1600, standing * 40, 40);
        // Boss 2's opening dash lands him 16 px plus half his and the player's widths (30 and 32 px) before him.
        game = Emulator.startLevel(canvas, 8, 0);
        game.player.posX = 200 << 16;
        for (int i = 0; i < 50 && game.boss.state == 2097152; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(200 - 16 - 31, game.boss.posX >> 16);
        // Boss 0, coming at a player beyond the block at x 96 to 127, stops with his 40 px box at its right edge.
        game = Emulator.startLevel(canvas, 3, 0);
        game.player.posX = 60 << 16;
        Emulator.frames(canvas, 60, 40);
        assertEquals(128 + 20, game.boss.posX >> 16);
    }

    @Test
    public void activeTrapHurtsThePlayerUnderIt() throws Exception {
        game = Emulator.startLevel(canvas, 0, 0);
        final Tank player = game.player;
        Walker trap = null;
        for (int kind = 20; kind <= 22 && trap == null; ++kind) {
            trap = Emulator.obstacle(game, kind);
        }
        assertNotNull(trap);
        sendTheOthersAway();
        // With the soldiers gone, the player stands under the trap while it warms up and strikes.
        player.posX = trap.posX;
        int lowest = player.health;
        for (int i = 0; i < 200 && lowest == player.maxHealth; ++i) {
            Emulator.frames(canvas, 1, 40);
            lowest = Math.min(lowest, player.health);
        }
        // One strike of 800, then the trap rests.
        assertEquals(player.maxHealth - 800, lowest);
        assertEquals(2, trap.state);
    }

    @Test
    public void aTrapBeamStrikesAsHardAsThePlayerWithHisStrengthStat() throws Exception {
        // Twice the first blow of a player who has not struck yet (200), and 30 more per 15 points of the first stat.
        assertEquals(400, beamDamage(0));
        assertEquals(520, beamDamage(30));
    }

    @Test
    public void aGunnersShotFliesAtThePlayerHurtsHimUnlessHeGuardsFacingItAndEndsOnHim() throws Exception {
        // Level 3's area 1 holds a gunner (class -5); its soldier is sent away.
        final GameObject gunner = enterLevel3Area1();
        final Tank player = game.player;
        game.relocate(Emulator.soldier(game, true));
        // Standing still 150 px before him, the player takes his shot, which ends on him.
        player.posX = gunner.posX - (150 << 16);
        final Walker shot = shot(false);
        assertEquals(player.posX, shot.posX);
        Emulator.frames(canvas, 1, 40);
        final int health = player.health;
        assertTrue(health < player.maxHealth);
        for (int i = 0; i < 50 && shot.alive; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertFalse(shot.alive);
        // Facing it, he turns the next one aside with '#' as it comes.
        assertEquals(player.posX, shot(true).posX);
        Emulator.frames(canvas, 1, 40);
        assertTrue(player.health >= health);
    }

    @Test
    public void aType5SoldierEndsEveryCloseBlowInState6() throws Exception {
        // Level 3's area 1 also holds a type 5 soldier (class -3). With the gunner sent away, each blow he strikes at a
        // player standing 60 px before him ends in state 6 (animation 131072), the second as the first.
        final GameObject gunner = enterLevel3Area1();
        game.relocate(gunner);
        final Racer soldier = Emulator.soldier(game, true);
        assertEquals(5, soldier.type);
        game.player.posX = soldier.posX - (60 << 16);
        for (int blow = 0; blow < 2; ++blow) {
            for (int i = 0; i < 100 && ((GameObject) soldier).state != 4096; ++i) {
                Emulator.frames(canvas, 1, 40);
            }
            for (int i = 0; i < 100 && ((GameObject) soldier).state == 4096; ++i) {
                Emulator.frames(canvas, 1, 40);
            }
            assertEquals(131072, ((GameObject) soldier).state);
        }
    }

    /** Starts level 3 and walks through area 0's trigger into area 1; returns its gunner. */
    private GameObject enterLevel3Area1() throws Exception {
        game = Emulator.startLevel(canvas, 2, 0);
        final Tank player = game.player;
        player.posX = game.map.actors[game.map.areas[7] * 7] - 36 << 16;
        GameObject gunner = player;
        for (int i = 0; i < 100 && (gunner.type != -5 || Emulator.gameState(game) != 6); ++i) {
            canvas.keyPressed(54);
            Emulator.frames(canvas, 1, 40);
            if (Emulator.gameState(game) == 7) {
                Emulator.press(canvas, 53);
            }
            gunner = Emulator.soldier(game, false);
        }
        canvas.keyReleased(54);
        assertEquals(-5, gunner.type);
        return gunner;
    }

    /** Waits for the gunner's next shot (kind -17, flying left) to end, pressing '#' as it nears when guard is set. */
    private Walker shot(final boolean guard) {
        Walker shot = null;
        for (int i = 0; i < 100 && (shot == null || shot.state == 0); ++i) {
            shot = Emulator.obstacle(game, -17);
            if (guard && shot != null && shot.posX - game.player.posX < 60 << 16 && game.player.state != 2048) {
                Emulator.press(canvas, 35);
            }
            Emulator.frames(canvas, 1, 40);
        }
        return shot;
    }

    /** Spawns an emitter's beam on the player, standing alone in level 0, and returns what its strike took. */
    private int beamDamage(final int firstStat) throws Exception {
        GameCanvas.baseFirstStat = firstStat;
        game = Emulator.startLevel(canvas, 0, 0);
        final Tank player = game.player;
        sendTheOthersAway();
        game.spawnAnimated(-14, player.posX, player.posY);
        for (int i = 0; i < 200 && player.health == player.maxHealth; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        GameCanvas.baseFirstStat = 0;
        return player.maxHealth - player.health;
    }

    /** Sends every live actor but the player out of the level, so that he stands alone. */
    private void sendTheOthersAway() {
        for (final GameObject e : game.entities) {
            if (e.alive && e != game.player) {
                game.relocate(e);
            }
        }
    }

    /** Puts the player the given distance in front of the enemy and waits, standing, for a blow. */
    private void standStillUntilStruck(final Sprite enemy, final int distance) {
        final Tank player = game.player;
        player.posX = enemy.posX - (distance << 16);
        for (int i = 0; i < 200 && player.health == player.maxHealth; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertTrue(player.health < player.maxHealth);
    }
}
