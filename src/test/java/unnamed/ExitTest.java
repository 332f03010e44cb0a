package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.ea.wolverine.WolverineApp;

/** More games hands the portal link to the platform; both it and exit end the MIDlet, settings and progress saved. */
public class ExitTest {
    @Test
    public void moreGamesHandsTheLinkToThePlatformAndEndsTheMidlet() throws Exception {
        // MicroEmulator's headless device reports a platformRequest as an info message, from a thread of its own.
        final StringBuffer requests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable t) {
                requests.append(text);
            }
        });
        final GameCanvas canvas = Emulator.mainMenu(start());
        // With more-games data the panel is available as well; the menu, rebuilt on the way back from Help, still
        // holds More games once, second.
        canvas.moreGames.load(new byte[] {1});
        for (int i = 0; i < 3; ++i) {
            Emulator.press(canvas, 56);
        }
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 21, 50);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 10, 50);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 18, 50);
        final WolverineApp app = WolverineApp.instance;
        Emulator.press(canvas, -6);
        waitUntilEnded(app);
        for (int i = 0; i < 100 && requests.length() == 0; ++i) {
            Thread.sleep(10);
        }
        assertTrue(requests.toString(), requests.toString().endsWith(": " + WolverineApp.moreGamesUrl));
    }

    @Test
    public void exitEndsTheMidletWithSettingsAndProgressSaved() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(start());
        // Not yet saved: a setting and progress as play leaves them.
        canvas.vibrateEnabled = false;
        canvas.setLevelIndex(2);
        GameCanvas.experience = 7;

        // Up from Play wraps to Exit; yes in the exit box, then the exit screen's right soft key quits.
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 5, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 23, 50);
        final WolverineApp app = WolverineApp.instance;
        Emulator.press(canvas, -7);
        waitUntilEnded(app);

        // The next start loads them back.
        final GameCanvas next = start();
        assertFalse(next.vibrateEnabled);
        assertEquals(2, next.levelIndex);
        assertEquals(7, GameCanvas.experience);
    }

    /** Starts the MIDlet, again if a test ended it: the emulator starts a new instance. */
    private static GameCanvas start() throws Exception {
        if (GameCanvas.getInstance() != null && !GameCanvas.running) {
            Emulator.start().initMIDlet(true);
        }
        return Emulator.startGame();
    }

    /** The game thread leaves its loop and calls destroyApp, which tells the emulator the MIDlet is destroyed. */
    private static void waitUntilEnded(final WolverineApp app) throws Exception {
        assertFalse(GameCanvas.running);
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(app) != null; ++i) {
            Thread.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(app));
    }
}
