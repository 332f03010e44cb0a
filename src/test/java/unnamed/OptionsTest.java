package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The options menu's two toggles and reset progress with its confirm, kept after a restart. */
public class OptionsTest {
    @Test
    public void togglesAndResetProgressAreKeptAfterRestart() throws Exception {
        GameCanvas canvas = Emulator.mainMenu(Emulator.startGame());
        // Saved progress: three levels unlocked (reset progress is offered only then).
        canvas.setLevelIndex(3);
        canvas.saveData();

        // Options is the third item (Play, More games, Options); its items: Sound, the second toggle, Reset progress.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 11, 50);
        Emulator.press(canvas, 53);
        assertFalse(canvas.soundManager.enabled);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        assertFalse(canvas.vibrateEnabled);
        Emulator.press(canvas, 56);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 5, 10);
        Emulator.press(canvas, 53);
        Emulator.untilMenuState(canvas, 11, 10);
        assertEquals(0, canvas.levelIndex);

        // The emulator ends the MIDlet and starts it again: the new canvas loads what was saved.
        canvas = Emulator.restart();
        assertFalse(canvas.soundManager.enabled);
        assertFalse(canvas.vibrateEnabled);
        assertEquals(0, canvas.levelIndex);
    }
}
