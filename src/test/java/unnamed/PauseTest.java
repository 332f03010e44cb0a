package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.ea.wolverine.WolverineApp;

/** The pause menu (resume, restart, options, help, quit), also opened when the MIDlet is hidden. */
public class PauseTest {
    @Test
    public void pauseMenuResumesRestartsSetsOptionsShowsHelpAndQuits() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());
        final GameScreen game = Emulator.startLevel(canvas, 0, 0);

        // The right soft key pauses; select on the first item (Resume) plays on.
        Emulator.press(canvas, -7);
        assertTrue(menuOpen(game));
        Emulator.press(canvas, 53);
        assertFalse(menuOpen(game));
        assertEquals(6, Emulator.gameState(game));

        // Restart asks first: the right soft key (no) goes back to the pause menu, the left (yes) puts the player back
        // at the start of the level.
        walk(canvas, 52, 20);
        assertTrue((game.player.posX >> 16) < game.map.areas[4]);
        Emulator.press(canvas, -7);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(4, Emulator.gameState(game));
        Emulator.press(canvas, -7);
        assertEquals(6, Emulator.gameState(game));
        assertTrue(menuOpen(game));
        Emulator.press(canvas, 53);
        assertEquals(4, Emulator.gameState(game));
        Emulator.press(canvas, -6);
        Emulator.frames(canvas, 2, 40);
        assertFalse(menuOpen(game));
        assertEquals(6, Emulator.gameState(game));
        assertEquals(game.map.areas[4], game.player.posX >> 16);

        // Options: sound and the hints toggle; back returns to the pause menu.
        Emulator.press(canvas, -7);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(12, Emulator.gameState(game));
        final boolean sound = canvas.soundManager.enabled;
        final boolean hints = canvas.vibrateEnabled;
        Emulator.press(canvas, 53);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(!sound, canvas.soundManager.enabled);
        assertEquals(!hints, canvas.vibrateEnabled);
        Emulator.press(canvas, -7);
        assertEquals(6, Emulator.gameState(game));
        assertTrue(menuOpen(game));

        // Help: its second page (text 58 under title 29), back to the help list, back to the pause menu.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(11, Emulator.gameState(game));
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(10, Emulator.gameState(game));
        assertEquals(29, ((Integer) Emulator.field(canvas, "itemIndex")).intValue());
        Emulator.press(canvas, -7);
        assertEquals(11, Emulator.gameState(game));
        Emulator.press(canvas, -7);
        assertEquals(6, Emulator.gameState(game));
        assertTrue(menuOpen(game));

        // Quit asks first; yes leaves for the main menu.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertEquals(4, Emulator.gameState(game));
        Emulator.press(canvas, -6);
        Emulator.untilMenuState(canvas, 10, 200);

        // Hiding the MIDlet during play (a call, the phone's menu) opens the pause menu. Once the MIDlet is started
        // again, the game thread runs on and moves the pause menu on a key.
        final GameScreen again = Emulator.startLevel(canvas, 0, 0);
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess(WolverineApp.instance);
        midlet.pauseApp();
        assertTrue(menuOpen(again));
        midlet.startApp();
        assertFalse(canvas.paused);
        final short[] menu = (short[]) Emulator.field(again, "pauseMenu");
        canvas.keyPressed(56);
        for (int i = 0; i < 200 && MenuScreen.getSelectedItem(menu) == 48; ++i) {
            Thread.sleep(10);
        }
        canvas.keyReleased(56);
        assertEquals(49, MenuScreen.getSelectedItem(menu));
    }

    static void walk(final GameCanvas canvas, final int key, final int frames) {
        canvas.keyPressed(key);
        Emulator.frames(canvas, frames, 40);
        canvas.keyReleased(key);
        Emulator.frames(canvas, 1, 40);
    }

    static boolean menuOpen(final GameScreen game) throws Exception {
        return ((Boolean) Emulator.field(game, "menuOpen")).booleanValue();
    }
}
