package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import com.ea.wolverine.WolverineApp;

/** The play menu's new game (portal dialog, overwrite confirm), continue and level select. */
public class PlayMenuTest {
    @Test
    public void newGameContinueAndLevelSelectStartTheirLevels() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 19, 50);

        // No progress: New game (the first item) shows the portal dialog; cancelling returns to the play menu.
        Emulator.press(canvas, 53);
        answerDialog(canvas, -7);
        Emulator.untilMenuState(canvas, 19, 10);
        // Confirming starts level 0 as a campaign.
        Emulator.press(canvas, 53);
        answerDialog(canvas, -6);
        assertStarted(canvas, 0, 1);

        // Saved progress, three levels unlocked: Continue (now the first item) starts level 3.
        canvas.setLevelIndex(3);
        openPlayMenu(canvas);
        Emulator.press(canvas, 53);
        answerDialog(canvas, -6);
        assertStarted(canvas, 3, 1);

        // Level select lists the three unlocked levels; the third goes through the dialog, as a replay.
        openPlayMenu(canvas);
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 15, 10);
        assertEquals(3, ((short[]) Emulator.field(Emulator.screen(canvas), "menuData"))[0]);
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 53);
        answerDialog(canvas, -6);
        assertStarted(canvas, 2, 0);
        // The first level starts at once, without the dialog.
        openPlayMenu(canvas);
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 15, 10);
        final MenuScreen menu = (MenuScreen) Emulator.screen(canvas);
        Emulator.press(canvas, 53);
        assertNull(menu.dialog);
        assertStarted(canvas, 0, 0);

        // New game over saved progress asks first; yes resets the progress and starts a new campaign.
        openPlayMenu(canvas);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        answerDialog(canvas, -6);
        Emulator.untilMenuState(canvas, 5, 10);
        assertEquals(3, canvas.levelIndex);
        Emulator.press(canvas, 53);
        assertStarted(canvas, 1, 1);
        assertEquals(1, canvas.levelIndex);
    }

    /** The menu as the game opens it when a level is left, then Play. */
    private static void openPlayMenu(final GameCanvas canvas) throws Exception {
        canvas.switchScreen(1, -1);
        Emulator.untilMenuState(canvas, 10, 200);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 19, 50);
    }

    /**
     * Presses a soft key in the portal dialog once MicroEmulator shows it, and waits for the canvas to come back
     * (MicroEmulator switches displayables on its event thread; the canvas's showNotify resumes the game thread,
     * which the test pauses again to drive the frames itself).
     */
    private static void answerDialog(final GameCanvas canvas, final int key) throws Exception {
        assertEquals(0, Emulator.menuState(canvas));
        final AdDialog dialog = ((MenuScreen) Emulator.screen(canvas)).dialog;
        waitUntilShown(dialog);
        dialog.keyPressed(key);
        waitUntilShown(canvas);
        // showNotify, queued after the canvas became current, resumes the game thread: wait for it, then pause again.
        for (int i = 0; i < 300 && canvas.paused; ++i) {
            Thread.sleep(10);
        }
        Emulator.holdGameThread(canvas);
    }

    private static void waitUntilShown(final Displayable displayable) throws InterruptedException {
        final Display display = Display.getDisplay(WolverineApp.instance);
        for (int i = 0; i < 300 && display.getCurrent() != displayable; ++i) {
            Thread.sleep(10);
        }
        assertSame(displayable, display.getCurrent());
    }

    /** GameScreen runs the level, as a campaign (focus 1) or a replay (focus 0). */
    private static void assertStarted(final GameCanvas canvas, final int level, final int focus) throws Exception {
        for (int i = 0; i < 5 && !(Emulator.screen(canvas) instanceof GameScreen); ++i) {
            Emulator.frames(canvas, 1, 40);
        }
        assertTrue(Emulator.screen(canvas) instanceof GameScreen);
        assertEquals(level, canvas.selectedIndex);
        assertEquals(focus, canvas.focus);
    }
}
