package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The area rules: a timed area's timer, walking or triggering into the next area with the left-over
 * time, stage 4's meter and strikes, and stage 7's count. Each level starts as the menu starts it, its entry cut-scene
 * skipped; the player is put near the spot a case needs.
 */
public class StageRulesTest {
    private static GameCanvas canvas;
    private GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emulator.mainMenu(Emulator.startGame());
    }

    @Test
    public void timerCountsDownCarriesItsLeftOverTimeToTheNextAreaThenAlarmsAndTimesOut() throws Exception {
        game = Emulator.startLevel(canvas, 1, 0);
        // Area 0 gives 180 s; the first 2 s show the start alert without counting.
        assertEquals(180000, game.timeLimit);
        Emulator.frames(canvas, 320, 100);
        assertEquals(30000, get("elapsed"));
        assertEquals(-1, get("timerAlert"));
        assertEquals("2:30", Emulator.field(game, "timeText").toString());

        // Walking into area 1 plays area 0's exit cut-scene, then area 1 gets its 120 s plus the time left in area 0.
        final int left = walkInto(game.map.areas[10]);
        assertEquals(1, get("levelIndex"));
        assertEquals(6, Emulator.gameState(game));
        assertEquals(120000 + left, game.timeLimit);
        assertEquals(0, get("elapsed"));

        // The alarm comes on with 20 s left, not before.
        for (int i = 0; i < 3000 && game.timeLimit - get("elapsed") > 20000; ++i) {
            assertTrue(get("timerAlert") != 1);
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(1, get("timerAlert"));
        // The alarm's blinking red frame shows whole at the screen's right edge, both sides of it, around the timer.
        int sides = 0;
        for (int i = 0; i < 10 && sides == 0; ++i) {
            Emulator.frames(canvas, 1, 100);
            final int[] row = Emulator.row(canvas, 16);
            for (int x = 200; x < 240; ++x) {
                sides += row[x] == 0xFF0000 ? 1 : 0;
            }
        }
        assertEquals(2, sides);
        // At 0 the area's time-out cut-scene (LEVEL_BYTES) plays, then the time-up dialog fails the area.
        for (int i = 0; i < 300 && Emulator.gameState(game) == 6; ++i) {
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(7, Emulator.gameState(game));
        assertEquals(GameScreen.LEVEL_BYTES[1][1], ((Layer) Emulator.field(game, "layer")).kind);
        for (int i = 0; i < 100 && Emulator.gameState(game) != 4; ++i) {
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(4, Emulator.gameState(game));
        assertEquals(89, get("resultTitle"));
        assertEquals(86, get("resultText"));
    }

    @Test
    public void areaWithATriggerAdvancesAtTheTriggerNotByWalkingIntoTheNextArea() throws Exception {
        game = Emulator.startLevel(canvas, 2, 0);
        // Level 2's area 0 moves on through its trigger 1 (bounds 6 = 0, bounds 7 = 1), at its right end.
        final short[] area = game.map.areas;
        assertEquals(0, area[6]);
        final int trigger = area[7];
        final short[] triggers = game.map.actors;
        game.player.posX = area[10] + 80 << 16;
        Emulator.frames(canvas, 5, 40);
        assertEquals(0, get("levelIndex"));
        walkInto(triggers[trigger * 7] + 4);
        assertEquals(1, get("levelIndex"));
        assertTrue(game.map.isActorActive(trigger));
    }

    @Test
    public void stage4MeterRisesWithHoldsAndAFullMeterOrAFourthStrikeFails() throws Exception {
        game = Emulator.startLevel(canvas, 4, 0);
        // A soldier who sees the player close in front of him holds him: the meter rises by the frame time per hold.
        final Racer first = Emulator.soldier(game, true);
        game.player.posX = first.posX - (25 << 16);
        for (int i = 0; i < 50 && get("holdCount") == 0; ++i) {
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(1, get("holdCount"));
        final int energy = get("energyRaw");
        Emulator.frames(canvas, 10, 100);
        assertEquals(energy + 1000, get("energyRaw"));
        // Full at 10000: the round fails (text 134).
        for (int i = 0; i < 200 && Emulator.gameState(game) == 6; ++i) {
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(10000, get("energyRaw"));
        assertResult(90, 134);

        // Retry ('5') reloads the area with an empty meter; every soldier killed is a strike. The area's three
        // soldiers stay down, so play goes on, and a fourth strike, as a soldier's fall calls it, fails.
        Emulator.press(canvas, 53);
        for (int i = 0; i < 100 && Emulator.gameState(game) != 6; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(0, get("energyRaw"));
        assertEquals(0, get("bonusCount"));
        for (int strike = 1; strike <= 3; ++strike) {
            assertEquals(6, Emulator.gameState(game));
            kill();
            assertEquals(strike, get("bonusCount"));
            Emulator.frames(canvas, 2, 100);
        }
        Emulator.frames(canvas, 30, 100);
        assertNull(Emulator.soldier(game, true));
        assertEquals(6, Emulator.gameState(game));
        game.addKill(false);
        assertResult(90, 133);
    }

    @Test
    public void stage7FailsWithFewerThanSixCollectedAndEndsWithSix() throws Exception {
        game = Emulator.startLevel(canvas, 7, 0);
        // All four badges of area 0, then one of area 1: five, and the end trigger fails the level (text 161).
        for (int i = 0; i < 4; ++i) {
            collect();
        }
        walkInto(game.map.areas[10]);
        assertEquals(1, get("levelIndex"));
        collect();
        assertEquals(5, get("tickCounter"));
        int end = 0;
        while (game.map.actors[end * 7 + 5] != 175) {
            ++end;
        }
        final int endX = game.map.actors[end * 7] + 8;
        walkInto(endX);
        assertResult(90, 161);

        // Retry reloads area 1 with the count and badges area 0 left (4); two more make six, and the trigger shows the
        // count and ends the level.
        Emulator.press(canvas, 53);
        for (int i = 0; i < 100 && Emulator.gameState(game) != 6; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(1, get("levelIndex"));
        assertEquals(4, get("tickCounter"));
        assertEquals(0x1E, get("badges"));
        collect();
        collect();
        walkInto(endX);
        assertEquals(8, Emulator.gameState(game));
        assertEquals(true, Emulator.field(game, "pendingFinish"));
        Emulator.press(canvas, 53);
        assertEquals(9, Emulator.gameState(game));
    }

    /**
     * Puts the player 40 px before x and walks right ('6' held; cut-scenes are released with '5') until he is past it
     * and no cut-scene shows, or a message or dialog comes up. Returns the time that was left on the last frame he
     * played in the area he started in.
     */
    private int walkInto(final int x) throws Exception {
        final int area = get("levelIndex");
        int left = game.timeLimit - get("elapsed");
        game.player.posX = x - 40 << 16;
        for (int i = 0; i < 200 && (game.player.posX >> 16 <= x || Emulator.gameState(game) == 7) && Emulator.gameState(game) != 4
            && Emulator.gameState(game) != 8; ++i) {
            canvas.keyPressed(54);
            Emulator.frames(canvas, 1, 40);
            if (get("levelIndex") == area) {
                left = game.timeLimit - get("elapsed");
            }
            if (Emulator.gameState(game) == 7) {
                Emulator.press(canvas, 53);
            }
        }
        canvas.keyReleased(54);
        Emulator.frames(canvas, 1, 40);
        return left;
    }

    /**
     * Breaks the next object of the current area that holds a badge with the player's attacks ('5'), and closes the
     * badge message.
     */
    private void collect() throws Exception {
        final int count = get("tickCounter");
        Walker holder = null;
        for (int i = 0; i < game.obstacles.length && holder == null; ++i) {
            final Walker w = game.obstacles[i];
            if (w.alive && w.type == 32 && w.state == 0 && (w.levelMask & 1 << get("levelIndex")) != 0) {
                holder = w;
            }
        }
        game.player.posX = holder.posX - (30 << 16);
        game.player.dir = 2;
        for (int i = 0; i < 20 && holder.state == 0; ++i) {
            Emulator.press(canvas, 53);
        }
        for (int i = 0; i < 40 && Emulator.gameState(game) != 8; ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(8, Emulator.gameState(game));
        assertEquals(count + 1, get("tickCounter"));
        Emulator.press(canvas, 53);
        Emulator.frames(canvas, 5, 40);
    }

    /** The next soldier that can be hit takes a deadly blow from the player, as his attacks land. */
    private void kill() throws Exception {
        for (int i = 0; i < 100; ++i) {
            for (int k = 0; k < game.entities.length; ++k) {
                if (game.entities[k] instanceof Racer) {
                    final Racer soldier = (Racer) game.entities[k];
                    if (soldier.alive && soldier.visible && soldier.health > 0 && !soldier.isBoosting() && !soldier.isBraking()) {
                        soldier.onHit(soldier.health, game.player);
                        return;
                    }
                }
            }
            Emulator.frames(canvas, 1, 100);
        }
        throw new AssertionError("no soldier to hit");
    }

    /** The failure dialog with its title and text comes up. */
    private void assertResult(final int title, final int text) throws Exception {
        for (int i = 0; i < 10 && Emulator.gameState(game) == 6; ++i) {
            Emulator.frames(canvas, 1, 100);
        }
        assertEquals(4, Emulator.gameState(game));
        assertEquals(title, get("resultTitle"));
        assertEquals(text, get("resultText"));
    }

    private int get(final String name) throws Exception {
        return ((Number) Emulator.field(game, name)).intValue();
    }
}
