package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A level's opening cut-scene is skipped; clearing the level leads to results, experience
 * and stat allocation, and the next level is unlocked and saved; the last boss is beaten by keys, and the ending plays and
 * returns to the menu.
 */
public class LevelClearTest {
    @Test
    public void clearingLevelsShowsResultsExperienceStatsUnlocksNextAndEndsWithTheEnding() throws Exception {
        GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());

        // A campaign run of level 0 (focus 1, as New game and Continue set it). Its opening cut-scene waits on a held
        // frame until the skip soft key ends it.
        final GameScreen game = Emulator.loadLevel(canvas, 0, 1);
        Emulator.press(canvas, 53);
        Emulator.frames(canvas, 100, 40);
        assertEquals(7, Emulator.gameState(game));
        assertTrue(((Layer) Emulator.field(game, "layer")).getTarget() > 0);
        for (int i = 0; i < 2 && Emulator.gameState(game) == 7; ++i) {
            Emulator.press(canvas, -7);
        }
        assertEquals(6, Emulator.gameState(game));

        // On the way a hint shows (select closes it); a blow breaks the crate; walking over what it drops earns a point.
        PauseTest.walk(canvas, 54, 20);
        assertEquals(8, Emulator.gameState(game));
        Emulator.press(canvas, 53);
        final Sprite crate = Emulator.obstacle(game, 16);
        game.addHitBox(new int[] {(crate.posX >> 16) + crate.boundsX, (crate.posY >> 16) + crate.boundsY, crate.boundsW, crate.boundsH},
            game.player.group, crate.health, game.player);
        Emulator.frames(canvas, 30, 40);
        PauseTest.walk(canvas, 54, 40);
        assertEquals(1, GameScreen.pendingPoints);

        // At the exit (the trigger that starts the area's exit layer) the layer plays; its text pages on a key, then the
        // level is cleared.
        final short[] triggers = game.map.actors;
        for (int i = 0; i < game.map.getActorCount(); ++i) {
            if (triggers[i * 7 + 6] == game.map.areas[9]) {
                game.player.posX = (triggers[i * 7] + triggers[i * 7 + 2]) / 2 << 16;
            }
        }
        Emulator.frames(canvas, 1, 40);
        assertEquals(7, Emulator.gameState(game));
        assertEquals(game.map.areas[9], ((Layer) Emulator.field(game, "layer")).kind);
        for (int i = 0; i < 20 && Emulator.menuState(canvas) == -1; ++i) {
            Emulator.press(canvas, 53);
            Emulator.frames(canvas, 10, 40);
        }
        Emulator.untilMenuState(canvas, 16, 200);
        assertEquals(1, GameScreen.points);
        assertEquals(1, canvas.levelIndex);

        // Results, then experience (the point is banked; its line reads above the bar), then stat allocation.
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 22, 10);
        assertEquals(1, GameCanvas.experience);
        Emulator.frames(canvas, 30, 40);
        int lit = 0;
        for (final int rgb : Emulator.row(canvas, 131)) {
            lit += rgb != 0 ? 1 : 0;
        }
        assertTrue(lit > 10);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 20, 10);
        final MenuScreen menu = (MenuScreen) Emulator.screen(canvas);
        // The point goes to the first stat, comes back, and goes to the second.
        Emulator.press(canvas, 54);
        assertEquals(1, ((Integer) Emulator.field(menu, "firstStat")).intValue());
        Emulator.press(canvas, 52);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 54);
        assertEquals(0, ((Integer) Emulator.field(menu, "firstStat")).intValue());
        assertEquals(1, ((Integer) Emulator.field(menu, "secondStat")).intValue());
        // The confirm box commits it and starts the next level.
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 5, 10);
        Emulator.press(canvas, 53);
        for (int i = 0; i < 10 && !(Emulator.screen(canvas) instanceof GameScreen); ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertTrue(Emulator.screen(canvas) instanceof GameScreen);
        assertEquals(1, canvas.selectedIndex);
        assertEquals(1, GameCanvas.baseSecondStat);
        assertEquals(0, GameCanvas.statPoints);

        // The emulator ends the MIDlet and starts it again: level 1 is still unlocked, the stat kept.
        canvas = Emulator.restart();
        assertEquals(1, canvas.levelIndex);
        assertEquals(1, GameCanvas.baseSecondStat);

        // The last level: beating its boss by keys shows the win message, then the ending's pages (texts 218 to 224) and
        // the menu, with every level open.
        Emulator.mainMenu(canvas);
        final GameScreen last = Emulator.startLevel(canvas, 8, 1);
        beatTheBossByKeys(canvas, last);
        // Each key moves the ending on a page once the page has faded in.
        final List<Integer> texts = new ArrayList<Integer>();
        while (Emulator.gameState(last) == 13 && texts.size() < 20) {
            final Object phase = Emulator.field(last, "phaseIndex");
            texts.add((Integer) Emulator.field(last, "phaseText"));
            Emulator.press(canvas, 53);
            for (int i = 0; i < 100 && Emulator.gameState(last) == 13 && phase.equals(Emulator.field(last, "phaseIndex")); ++i) {
                Emulator.frames(canvas, 1, 40);
            }
        }
        assertEquals(Arrays.asList(218, 218, 219, 220, 221, 222, 222, 223, 224), texts);
        Emulator.untilMenuState(canvas, 10, 200);
        assertEquals(GameScreen.levelCount() + 1, canvas.levelIndex);
    }

    /**
     * Fights the last boss with the keys alone, as a player who watches his poses: near him, '5' in a steady rhythm
     * whenever he is open to it (walking, waiting, reeling, or in a blow that does not guard him or has struck), since
     * he parries a blow begun while he stands facing the player. Once he throws from the arena's edge, the player
     * turns to him and guards ('#') against the high fireballs, which fill the charge bar, as soon as one comes within
     * 100 px, and else keeps walking while a low one (his action 4) is thrown, since it bursts where he stood when it
     * left.
     */
    private static void beatTheBossByKeys(final GameCanvas canvas, final GameScreen game) throws Exception {
        final Tank p = game.player;
        final Controllable boss = game.boss;
        int held = 0;
        int dodge = 0;
        int lastKey = -100;
        for (int f = 0; f < 6000 && Emulator.gameState(game) != 13; ++f) {
            final int want = boss.posX > p.posX ? 2 : 1;
            final int toward = want == 2 ? 54 : 52;
            int hold = 0;
            int tap = 0;
            boolean low = boss.state == 4096 && boss.action == 4;
            boolean high = false;
            for (final Walker w : game.obstacles) {
                low |= w.alive && (w.type == -22 || w.type == -23) && w.state == 0;
                high |= w.alive && (w.type == -20 || w.type == -21) && w.state == 0 && Math.abs(w.posX - p.posX) < 100 << 16;
            }
            if (Emulator.gameState(game) != 6) {
                tap = f % 4 == 0 ? 53 : 0;
            } else if (boss.engaged && high) {
                tap = p.state != 2048 && (p.state & 0x1f) != 0 ? 35 : 0;
            } else if (boss.engaged && low) {
                if (dodge == 0) {
                    final int x = p.posX >> 16;
                    final boolean room = want == 2 ? x - game.map.areas[0] > 100 : game.map.areas[2] - x > 100;
                    dodge = room || Math.abs(boss.posX - p.posX) < 200 << 16 ? 106 - toward : toward;
                }
                hold = dodge;
            } else if (p.dir != want && (p.state & 0x60) == 0) {
                tap = f % 3 == 0 ? toward : 0;
            } else if (boss.engaged) {
                tap = p.state != 2048 && (p.state & 0x1f) != 0 && f - lastKey >= 21 ? 35 : 0;
            } else if (Math.abs(boss.posX - p.posX) > 40 << 16) {
                hold = toward;
            } else if (open(boss) && f - lastKey >= 6) {
                tap = 53;
            }
            if (!low) {
                dodge = 0;
            }
            if (hold != held || hold != 0 && p.state == 1 && f % 5 == 0) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (hold != 0) {
                    canvas.keyPressed(hold);
                }
                held = hold;
            }
            if (tap != 0) {
                canvas.keyPressed(tap);
                canvas.keyReleased(tap);
                lastKey = tap == 53 || tap == 35 ? f : lastKey;
            }
            Emulator.frames(canvas, 1, 40);
        }
        assertEquals(13, Emulator.gameState(game));
    }

    /** Whether a blow landing now hurts the boss (kind 2) rather than being parried or ignored. */
    private static boolean open(final Controllable boss) {
        final int s = boss.state;
        return s == 8192 || s == 262144 || s == 4 || s == 131072
            || s == 4096 && (boss.action != 1 && boss.action != 3 || boss.anim.frame >= 3);
    }
}
