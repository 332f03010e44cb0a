package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start (loading, splash logos, title, main menu) and the main menu's keys and touch corners. */
public class StartTest {
    @Test
    public void startShowsLoadingSplashTitleThenMainMenu() throws Exception {
        final GameCanvas canvas = Emulator.startGame();
        assertTrue(Emulator.screen(canvas) instanceof MenuScreen);
        assertEquals(false, Emulator.screen(canvas).loaded);
        Emulator.untilMenuState(canvas, 7, 200);
        Emulator.untilMenuState(canvas, 8, 200);
        Emulator.untilMenuState(canvas, 9, 200);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 10, 50);

        // Down three times reaches Help (Play, More games, Options, Help), select opens it, back returns.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 21, 50);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 10, 50);

        // Up from Play wraps to Exit; the right touch corner selects it and opens the exit box.
        Emulator.press(canvas, 50);
        canvas.pointerPressed(220, 300);
        Emulator.frames(canvas, 1, 40);
        canvas.pointerReleased(220, 300);
        Emulator.untilMenuState(canvas, 5, 50);
    }
}
