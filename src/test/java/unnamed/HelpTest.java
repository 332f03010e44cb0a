package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages and the about page show wrapped text that scrolls with down and up. */
public class HelpTest {
    @Test
    public void helpAndAboutPagesWrapTheirTextAndScrollWithinIt() throws Exception {
        final GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());

        // Help (fourth item) -> Controls page; back returns to the help menu.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 21, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 14, 10);
        assertScrollsWithinText(canvas, 57);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 21, 10);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 10, 10);

        // About (fifth item, the second from the end) -> its page; back returns to the main menu.
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 50);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 13, 50);
        assertScrollsWithinText(canvas, 56);
        Emulator.press(canvas, -7);
        Emulator.untilMenuState(canvas, 10, 10);
    }

    /** The page holds text textId wrapped to more lines than it shows; down stops at the last line, up at the first. */
    private static void assertScrollsWithinText(final GameCanvas canvas, final int textId) {
        final int lines = canvas.scrollTotal;
        final int shown = canvas.visibleRows;
        assertTrue(lines + " lines, " + shown + " shown", lines > shown && shown > 1);
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines; ++i) {
            text.append(GameCanvas.lines[i]);
        }
        assertEquals(GameCanvas.getString(textId).replace("|", ""), text.toString());
        assertEquals(0, canvas.scrollOffset);
        for (int i = 0; i < lines; ++i) {
            Emulator.press(canvas, 56);
        }
        assertEquals(lines - shown, canvas.scrollOffset);
        Emulator.press(canvas, 50);
        assertEquals(lines - shown - 1, canvas.scrollOffset);
        for (int i = 0; i < lines; ++i) {
            Emulator.press(canvas, 50);
        }
        assertEquals(0, canvas.scrollOffset);
    }
}
