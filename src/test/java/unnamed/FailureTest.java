package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When the player dies, the retry-or-quit dialog; retry plays the area again, quit goes to the menu. */
public class FailureTest {
    @Test
    public void deathShowsRetryOrQuitDialog() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());
        final GameScreen game = Emulator.startLevel(canvas, 0, 0);

        // Retry (the left soft key, yes) puts the player back at the area's start with full health, in play.
        killPlayer(canvas, game);
        Emulator.press(canvas, -6);
        for (int i = 0; i < 100 && Emulator.gameState(game) != 6; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(6, Emulator.gameState(game));
        assertEquals(game.player.maxHealth, game.player.health);
        assertTrue(game.player.visible);
        assertEquals(game.map.areas[4], game.player.posX >> 16);

        // Quit (the right soft key, no) returns to the main menu.
        killPlayer(canvas, game);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 10, 200);
    }

    /** A soldier's blow that takes all the player's health, queued as soldiers queue theirs; then the dialog. */
    private static void killPlayer(final GameCanvas canvas, final GameScreen game) throws Exception {
        Sprite soldier = null;
        for (int i = 0; i < game.entities.length; ++i) {
            if (game.entities[i].alive && game.entities[i].type == -3) {
                soldier = game.entities[i];
            }
        }
        final Tank p = game.player;
        game.addHitBox(new int[] {(p.posX >> 16) - 20, (p.posY >> 16) - 60, 40, 60}, soldier.group, p.health, soldier);
        Emulator.frames(canvas, 1, 40);
        assertEquals(0, p.health);
        for (int i = 0; i < 200 && Emulator.gameState(game) != 4; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(4, Emulator.gameState(game));
        assertEquals(90, ((Short) Emulator.field(game, "resultTitle")).intValue());
        assertEquals(85, ((Short) Emulator.field(game, "resultText")).intValue());
    }
}
