package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sprite bank's loading rules through GameCanvas's loading, and the animation player's timing and looping. */
public class AnimationTest {
    @Test(timeout = 30000)
    public void bankLoadsMaskedImagesCountsMissingOnesLoadedAndUnloadsByGroup() throws Exception {
        final GameCanvas canvas = Emulator.startGame();
        final ImageBank bank = canvas.uiAtlas;
        // The start waited for masks 0x1000001 (UI image 59 and image 56, which has no file).
        assertEquals(0x303030, softKeyPixel(bank));

        // Every group at once: nearly every file is missing, yet each counts as loaded and the wait ends.
        waitForResources(canvas, -1);
        for (int anim = 0; anim < 256; ++anim) {
            assertTrue(bank.getFrameWidth(anim, 0) > 0 && bank.getFrameHeight(anim, 0) > 0);
        }

        // Group 2 unloaded with keep mask 0x8000000 (MainMenuScreen) keeps 59; with 0x4000000 (MenuScreen) drops it.
        canvas.unloadResources(2, 134217728);
        assertEquals(0x303030, softKeyPixel(bank));
        canvas.unloadResources(2, 67108864);
        assertEquals(0xFFFFFF, softKeyPixel(bank));
        waitForResources(canvas, 16777216);
        assertEquals(0x303030, softKeyPixel(bank));
    }

    @Test
    public void loopingAnimationWrapsAndOneShotStopsOnItsLastFrameAfterToTicks() throws Exception {
        final ArrowButton anim = new ArrowButton(Emulator.startGame().uiAtlas);
        final int total = ArrowButton.toTicks(0);

        anim.play(0, true, true);
        final int last = anim.frameCount() - 1;
        anim.update(total);
        assertTrue(anim.playing);
        assertEquals(0, anim.frame);
        anim.update(total - 1);
        assertEquals(last, anim.frame);

        // A one-shot runs exactly toTicks: then it stops and holds its last frame.
        anim.play(0, true, false);
        anim.update(total - 1);
        assertTrue(anim.playing);
        assertEquals(last, anim.frame);
        anim.update(1);
        assertFalse(anim.playing);
        anim.update(total);
        assertEquals(last, anim.frame);
    }

    @Test
    public void playWithoutRestartKeepsItsPlaceAndTheHitBoxMirrorsWithTheTransform() throws Exception {
        final ImageBank bank = Emulator.startGame().uiAtlas;
        final ArrowButton anim = new ArrowButton(bank);
        final int[] box = new int[4];
        anim.play(0, true, false, ImageBank.NORMAL);
        while (!anim.getHotspot(box)) {
            assertTrue(anim.playing);
            anim.update(bank.getFrameDelay(0, anim.frame));
        }
        final int frame = anim.frame;

        // Facing turns mid-attack: same animation, no restart, so the frame stays and the box flips round the anchor.
        anim.play(0, false, false, ImageBank.MIRRORED);
        assertEquals(frame, anim.frame);
        final int[] mirrored = new int[4];
        assertTrue(anim.getHotspot(mirrored));
        assertArrayEquals(new int[] {-box[0] - box[2], box[1], box[2], box[3]}, mirrored);

        // Restart, or another animation without restart, begins at frame 0.
        anim.play(0, true, false, ImageBank.MIRRORED);
        assertEquals(0, anim.frame);
        anim.update(bank.getFrameDelay(0, 0));
        anim.play(1, false, false, ImageBank.MIRRORED);
        assertEquals(1, anim.animId);
        assertEquals(0, anim.frame);
    }

    /** GameCanvas's own wait for a group mask, as its constructor calls it. */
    private static void waitForResources(final GameCanvas canvas, final int mask) throws Exception {
        final Method m = GameCanvas.class.getDeclaredMethod("waitForResources", int.class);
        m.setAccessible(true);
        m.invoke(canvas, mask);
    }

    /** The colour inside the soft-key plate (sprite 182, drawn from image 59) drawn at the bottom centre of a white screen. */
    private static int softKeyPixel(final ImageBank bank) {
        final Image image = Image.createImage(240, 320);
        bank.drawAt(image.getGraphics(), 182, 0, 120, 320);
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 120, 312, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
