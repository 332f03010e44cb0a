package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's own headless device (240x320) and in-memory record store, once per test
 * JVM, and starts the MIDlet there as the README's start command does. The game thread is then
 * paused, so that a test drives GameCanvas itself: key calls, then frame updates, then paint.
 */
public final class Emulator {
    private static Common common;

    private Emulator() {
    }

    public static synchronized Common start() throws Exception {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            final Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            final List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "com.ea.wolverine.WolverineApp"));
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return common;
    }

    public static synchronized GameCanvas startGame() throws Exception {
        if (GameCanvas.getInstance() == null) {
            start().initMIDlet(true);
        }
        final GameCanvas canvas = GameCanvas.getInstance();
        canvas.paused = true;
        return canvas;
    }

    /** Runs frames of the given length, painting each one as the game thread would. */
    public static void frames(final GameCanvas canvas, final int count, final int millis) {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < count; ++i) {
            canvas.updateFrame(millis);
            canvas.paint(g);
        }
    }

    /** Waits for a running fade to end, as a player would, then presses and releases a key between two frames. */
    public static void press(final GameCanvas canvas, final int keyCode) {
        for (int i = 0; i < 100 && canvas.fading; ++i) {
            frames(canvas, 1, 40);
        }
        canvas.keyPressed(keyCode);
        frames(canvas, 1, 40);
        canvas.keyReleased(keyCode);
        frames(canvas, 1, 40);
    }

    /** Reads a field of the game's objects that the game keeps to itself. */
    public static Object field(final Object target, final String name) throws Exception {
        Class c = target.getClass();
        while (true) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    public static BaseScreen screen(final GameCanvas canvas) throws Exception {
        return (BaseScreen) field(canvas, "screen");
    }

    /** The menu's state, or -1 while another screen runs. */
    public static int menuState(final GameCanvas canvas) throws Exception {
        final BaseScreen screen = screen(canvas);
        return screen instanceof MenuScreen ? ((Integer) field(screen, "state")).intValue() : -1;
    }

    /** Runs 40 ms frames until the menu reaches the state; fails after the given number of frames. */
    public static void untilMenuState(final GameCanvas canvas, final int state, final int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && menuState(canvas) != state; ++i) {
            frames(canvas, 1, 40);
        }
        if (menuState(canvas) != state) {
            throw new AssertionError("menu state " + menuState(canvas) + ", expected " + state);
        }
    }
}
