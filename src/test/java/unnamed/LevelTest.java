package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 6: a level started from the menu and played by keys: the player walks, jumps and attacks, a crate breaks and
 * drops a pickup he collects, a soldier loses health and dies, and the HUD draws.
 */
public class LevelTest {
    private GameCanvas canvas;
    private GameScreen game;

    @Test
    public void playerWalksJumpsBreaksACrateAndKillsASoldier() throws Exception {
        canvas = Emulator.startGame();
        // Title, main menu, Play, Level select, the first level (which starts without the portal dialog).
        Emulator.untilMenuState(canvas, 9, 600);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 10, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 19, 50);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 15, 10);
        Emulator.press(canvas, 53);
        for (int i = 0; i < 10 && !(Emulator.screen(canvas) instanceof GameScreen); ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        game = (GameScreen) Emulator.screen(canvas);
        // Loading, the start key, then the entry cut-scene, skipped with the right soft key.
        for (int i = 0; i < 300 && !game.loaded; ++i) {
            Emulator.frames(canvas, 1, 40);
            if (game.loadPercent == 100) {
                Emulator.press(canvas, 53);
            }
        }
        assertEquals(7, state());
        for (int i = 0; i < 20 && state() != 6; ++i) {
            Emulator.press(canvas, -7);
        }
        assertEquals(6, state());
        final Tank player = game.player;
        final Walker crate = obstacle(16);
        final Racer soldier = nearestSoldier();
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
        assertNotNull(obstacle(-6));
        final int points = GameScreen.pendingPoints;
        hold(54, 40);
        assertEquals(points + 1, GameScreen.pendingPoints);

        // Walks on to the soldier, who comes to meet him; attacks wear his health down until he dies.
        for (int i = 0; i < 20 && Math.abs(soldier.posX - player.posX) > (50 << 16); ++i) {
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

        // The HUD (health bar, points) draws over the play screen.
        assertEquals(6, state());
        game.paint(Image.createImage(240, 320).getGraphics());
    }

    private int state() throws Exception {
        return ((Integer) Emulator.field(game, "state")).intValue();
    }

    /** Holds a key for some frames, as a player would, closing a message that comes up on the way. */
    private void hold(final int key, final int frames) throws Exception {
        canvas.keyPressed(key);
        for (int i = 0; i < frames; ++i) {
            Emulator.frames(canvas, 1, 40);
            if (state() == 8) {
                canvas.keyReleased(key);
                Emulator.press(canvas, 53);
                canvas.keyPressed(key);
            }
        }
        canvas.keyReleased(key);
        Emulator.frames(canvas, 1, 40);
    }

    private Walker obstacle(final int type) {
        for (final Walker w : game.obstacles) {
            if (w.alive && w.type == type) {
                return w;
            }
        }
        return null;
    }

    private Racer nearestSoldier() {
        Racer best = null;
        for (final GameObject e : game.entities) {
            if (e.alive && e instanceof Racer && (best == null || e.posX < best.posX)) {
                best = (Racer) e;
            }
        }
        return best;
    }
}
