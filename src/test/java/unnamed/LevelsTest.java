package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each of the nine levels loads through GameScreen as the menu starts it (selected level, then screen 2),
 * waits for the start key, plays its entry cut-scene, which the right soft key skips, and reaches play with the
 * player standing on the floor inside the first area.
 */
public class LevelsTest {
    @Test
    public void everyLevelLoadsAndReachesPlayOnTheFloorOfItsFirstArea() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());
        for (int level = 0; level < GameScreen.levelCount(); ++level) {
            final GameScreen game = Emulator.loadLevel(canvas, level, 0);
            assertEquals("level " + level, 100, game.loadPercent);
            assertEquals(1, Emulator.gameState(game));
            final TileMap map = game.map;
            assertEquals(GameScreen.LEVEL_SHORTS[level].length, map.getAreaCount());

            // The start key; the area's entry cut-scene plays until skipped.
            Emulator.press(canvas, 53);
            assertEquals(7, Emulator.gameState(game));
            assertEquals(map.areas[8], ((Layer) Emulator.field(game, "layer")).kind);
            for (int i = 0; i < 5 && Emulator.gameState(game) == 7; ++i) {
                Emulator.press(canvas, -7);
            }
            assertEquals(6, Emulator.gameState(game));

            // Play: the player stays on the floor inside area 0.
            final Tank player = game.player;
            Emulator.frames(canvas, 20, 40);
            final int x = player.posX >> 16;
            final int y = player.posY >> 16;
            Emulator.frames(canvas, 20, 40);
            assertEquals(y, player.posY >> 16);
            assertEquals(0, ((Number) Emulator.field(game, "levelIndex")).intValue());
            assertTrue(map.isInsideArea(0, x, y));
            assertTrue((map.getTileFlags(x >> 4, y + 1 >> 4) & 4) != 0);
        }
    }
}
