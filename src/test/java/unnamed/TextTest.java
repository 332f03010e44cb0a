package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.ea.wolverine.WolverineApp;

/** The text the MIDlet's start loads, read through the calls the game makes. */
public class TextTest {
    @Test
    public void startLoadsTextIntoSharedTextAndMidletTableAndWrapsToWidth() throws Exception {
        final GameCanvas canvas = Emulator.startGame();

        // getString into GameCanvas's shared text (drawMenuText, drawListItem): a header string and chunk strings.
        assertEquals("English", LocalizedStrings.getString(0, GameCanvas.currentText).toString());
        assertEquals("Main menu", LocalizedStrings.getString(20, GameCanvas.currentText).toString());
        assertEquals("Play", LocalizedStrings.getString(23, GameCanvas.currentText).toString());

        // The MIDlet's table holds every string of the language.
        assertEquals(300, WolverineApp.texts.length);
        assertEquals("Main menu", WolverineApp.texts[20]);
        assertEquals("Play", WolverineApp.texts[23]);

        // Help text wrapped as the help screen does it: '|' breaks, every line fits, no character is lost.
        final String text = WolverineApp.texts[57];
        final int width = 100;
        final int count = canvas.wrapItemText(57, width);
        assertTrue(count > text.split("\\|").length);
        final StringBuffer joined = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            final String line = GameCanvas.lines[i];
            joined.append(line);
            // A break character may hang past the edge (TextWrapper never starts a line with one).
            int end = line.length();
            while (end > 0 && ":,.?!; ".indexOf(line.charAt(end - 1)) >= 0) {
                --end;
            }
            assertTrue(line, GameCanvas.font.substringWidth(line, 0, end) <= width);
        }
        assertEquals(text.replace("|", ""), joined.toString());
    }

    @Test
    public void statLabelsGetTheirIconsFromDrawStatusIcon() throws Exception {
        Emulator.startGame();
        // MenuScreen draws label 177 (and 178) followed by ":" and the value; the prefix picks the icon.
        final int strength = iconPixel(WolverineApp.texts[177] + ":5");
        final int healing = iconPixel(WolverineApp.texts[178] + ":5");
        assertNotEquals(0xFFFFFF, strength);
        assertNotEquals(0xFFFFFF, healing);
        assertNotEquals(strength, healing);
        assertEquals(0xFFFFFF, iconPixel(WolverineApp.texts[20]));
    }

    /** The colour inside the icon's place after drawStatusIcon draws label at 0,10 on a white image. */
    private static int iconPixel(final String label) {
        final Image image = Image.createImage(40, 40);
        GameCanvas.drawStatusIcon(image.getGraphics(), label, 0, 10);
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 6, 13, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
