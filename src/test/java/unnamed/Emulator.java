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

import com.ea.wolverine.WolverineApp;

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
        return takeOver(GameCanvas.getInstance());
    }

    /**
     * Pauses the game thread once MicroEmulator has shown the canvas: its showNotify resumes a paused canvas, so
     * pausing earlier would let the thread run frames beside the test.
     */
    static GameCanvas takeOver(final GameCanvas canvas) throws Exception {
        for (int i = 0; i < 300 && !canvas.isShown(); ++i) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        holdGameThread(canvas);
        return canvas;
    }

    /** Pauses the game thread and waits until it sleeps between two frames, so that only the test runs frames. */
    static void holdGameThread(final GameCanvas canvas) throws Exception {
        canvas.paused = true;
        final Thread thread = (Thread) field(canvas, "gameThread");
        for (int i = 0; i < 1000 && thread != null && thread.isAlive(); ++i) {
            final StackTraceElement[] stack = thread.getStackTrace();
            if (stack.length > 1 && "sleep".equals(stack[0].getMethodName())
                    && stack[1].getClassName().startsWith(GameCanvas.class.getName() + "$")) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** Runs frames of the given length, painting each one as the game thread would. */
    public static void frames(final GameCanvas canvas, final int count, final int millis) {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < count; ++i) {
            canvas.updateFrame(millis);
            canvas.paint(g);
        }
    }

    /** Paints the canvas as the game thread would and returns one row of its pixels (RGB). */
    public static int[] row(final GameCanvas canvas, final int y) {
        final Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        final int[] rgb = new int[240];
        image.getRGB(rgb, 0, 240, 0, y, 240, 1);
        for (int x = 0; x < 240; ++x) {
            rgb[x] &= 0xFFFFFF;
        }
        return rgb;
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

    /** Goes from the start through the splash logos and the title (select) to the main menu. */
    public static GameCanvas mainMenu(final GameCanvas canvas) throws Exception {
        untilMenuState(canvas, 9, 600);
        press(canvas, 53);
        untilMenuState(canvas, 10, 50);
        return canvas;
    }

    /** Ends the MIDlet as the platform does and starts it again; the new canvas loads what was saved. */
    public static GameCanvas restart() throws Exception {
        WolverineApp.instance.destroyApp(true);
        start().initMIDlet(true);
        return takeOver(GameCanvas.getInstance());
    }

    /**
     * Starts a level as the menu does (focus 0 for a replay, 1 for the campaign; the selected level; then the game
     * screen) and runs its loading to the end.
     */
    public static GameScreen loadLevel(final GameCanvas canvas, final int level, final int focus) throws Exception {
        canvas.focus = focus;
        canvas.setSelectedIndex(level);
        canvas.switchScreen(2, -1);
        return loaded(canvas);
    }

    /** Starts a level as the menu does, then plays it as {@link #play} does. */
    public static GameScreen startLevel(final GameCanvas canvas, final int level, final int focus) throws Exception {
        loadLevel(canvas, level, focus);
        return play(canvas);
    }

    /**
     * Once the level the menu started has loaded, presses the start key, which shows the area's entry cut-scene
     * (game state 7), and skips it with the right soft key until play (state 6).
     */
    public static GameScreen play(final GameCanvas canvas) throws Exception {
        final GameScreen game = loaded(canvas);
        press(canvas, 53);
        expectState(game, 7);
        for (int i = 0; i < 10 && gameState(game) == 7; ++i) {
            press(canvas, -7);
        }
        expectState(game, 6);
        return game;
    }

    private static GameScreen loaded(final GameCanvas canvas) throws Exception {
        for (int i = 0; i < 10 && !(screen(canvas) instanceof GameScreen); ++i) {
            frames(canvas, 1, 40);
        }
        final GameScreen game = (GameScreen) screen(canvas);
        for (int i = 0; i < 300 && game.loadPercent < 100; ++i) {
            frames(canvas, 1, 40);
        }
        return game;
    }

    /** The game screen's state (6 play, 7 cut-scene, 8 message, 4 dialog...). */
    public static int gameState(final GameScreen game) throws Exception {
        return ((Integer) field(game, "state")).intValue();
    }

    private static void expectState(final GameScreen game, final int state) throws Exception {
        if (gameState(game) != state) {
            throw new AssertionError("game state " + gameState(game) + ", expected " + state);
        }
    }

    /** The first live obstacle (crate, trap, pickup...) of the given type. */
    public static Walker obstacle(final GameScreen game, final int type) {
        for (final Walker w : game.obstacles) {
            if (w.alive && w.type == type) {
                return w;
            }
        }
        return null;
    }

    /** The live soldier farthest left (the nearest to a player who starts at the left) or farthest right. */
    public static Racer soldier(final GameScreen game, final boolean nearest) {
        Racer best = null;
        for (final GameObject e : game.entities) {
            if (e.alive && e instanceof Racer && (best == null || (e.posX < best.posX) == nearest)) {
                best = (Racer) e;
            }
        }
        return best;
    }
}
