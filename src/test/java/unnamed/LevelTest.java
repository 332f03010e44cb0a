package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A level started from the menu and played by keys: the player walks, jumps and attacks, a crate breaks and
 * drops a pickup he collects, a soldier loses health and dies, the special turns a blow aside, the HUD draws, and the
 * player climbs a ledge to the exit.
 */
public class LevelTest {
    private GameCanvas canvas;
    private GameScreen game;

    @Test
    public void playerWalksJumpsBreaksACrateKillsSoldiersUsesTheSpecialAndClimbsToTheExit() throws Exception {
        // Title, main menu, Play, Level select, the first level (which starts without the portal dialog).
        canvas = Emulator.mainMenu(Emulator.startGame());
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 19, 50);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 15, 10);
        Emulator.press(canvas, 53);
        // Loading, the start key, then the entry cut-scene, skipped with the right soft key.
        game = Emulator.play(canvas);
        final Tank player = game.player;
        final Walker crate = Emulator.obstacle(game, 16);
        final Racer soldier = Emulator.soldier(game, true);
        assertNotNull(crate);
        assertNotNull(soldier);

        // Walks right ('6' held; a hint on the way is closed with '5') until the crate stops him.
        final int startX = player.posX;
        hold(54, 60);
        assertTrue(player.posX > startX);
        assertTrue(player.posX < crate.posX);

        // Jumps ('2'): up, then back down on the floor.
        final int floorY = player.posY;
        canvas.keyPressed(50);
        int top = floorY;
        for (int i = 0; i < 60; ++i) {
            Emulator.frames(canvas, 1, 40);
            top = Math.min(top, player.posY);
        }
        canvas.keyReleased(50);
        Emulator.frames(canvas, 20, 40);
        assertTrue(top < floorY - (20 << 16));
        assertEquals(floorY, player.posY);

        // Attacks ('5') break the crate, which drops a pickup; walking over it collects it.
        for (int i = 0; i < 10 && crate.alive; ++i) {
            hold(53, 8);
        }
        assertFalse(crate.alive);
        assertNotNull(Emulator.obstacle(game, -6));
        final int points = GameScreen.pendingPoints;
        hold(54, 40);
        assertEquals(points + 1, GameScreen.pendingPoints);

        // Walks on to the soldier, who comes to meet him; attacks wear his health down until he dies.
        defeat(soldier);

        // The special ('#', state 2048) turns the next soldier's blow aside; it can be used again 800 ms after the last.
        Emulator.frames(canvas, 20, 40);
        Emulator.press(canvas, 35);
        assertEquals(2048, player.state);
        final Racer next = Emulator.soldier(game, true);
        final int before = player.health;
        game.addHitBox(new int[] {(player.posX >> 16) - 20, (player.posY >> 16) - 60, 40, 60}, next.group, 500, next);
        Emulator.frames(canvas, 1, 40);
        assertTrue(player.health >= before);
        Emulator.press(canvas, 54);
        Emulator.press(canvas, 35);
        assertTrue(player.state != 2048);
        Emulator.frames(canvas, 20, 40);
        Emulator.press(canvas, 35);
        assertEquals(2048, player.state);

        // The HUD (health bar, points) draws over the play screen.
        assertEquals(6, Emulator.gameState(game));
        game.paint(Image.createImage(240, 320).getGraphics());

        // Past that soldier, at the block before the exit, '2' held jumps, grabs its edge (he hangs, state 524288) and
        // climbs onto it, which takes him to the exit.
        defeat(next);
        hold(54, 40);
        boolean hung = false;
        canvas.keyPressed(50);
        for (int i = 0; i < 60 && Emulator.gameState(game) == 6; ++i) {
            Emulator.frames(canvas, 1, 40);
            hung |= player.state == 524288;
        }
        canvas.keyReleased(50);
        assertTrue(hung);
        assertEquals(floorY - (96 << 16), player.posY);
        assertEquals(7, Emulator.gameState(game));
    }

    /** Walks right to the soldier, who comes to meet him; attacks ('5') wear his health down until he dies. */
    private void defeat(final Racer soldier) throws Exception {
        for (int i = 0; i < 20 && Math.abs(soldier.posX - game.player.posX) > (50 << 16); ++i) {
            hold(54, 5);
        }
        final int health = soldier.health;
        int lowest = health;
        for (int i = 0; i < 40 && soldier.alive; ++i) {
            hold(53, 8);
            lowest = Math.min(lowest, soldier.health);
        }
        assertTrue(lowest < health);
        assertFalse(soldier.alive);
    }

    /** Holds a key for some frames, as a player would, closing a message that comes up on the way. */
    private void hold(final int key, final int frames) throws Exception {
        canvas.keyPressed(key);
        for (int i = 0; i < frames; ++i) {
            Emulator.frames(canvas, 1, 40);
            if (Emulator.gameState(game) == 8) {
                canvas.keyReleased(key);
                Emulator.press(canvas, 53);
                canvas.keyPressed(key);
            }
        }
        canvas.keyReleased(key);
        Emulator.frames(canvas, 1, 40);
    }
}
