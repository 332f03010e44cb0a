package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas drives: switchScreen builds it and calls init, tick passes the held keys
 * and the soft-key action to handleKey and then calls update, paint draws it, pause calls onPause
 * and shutdown calls onShutdown once loaded is set.
 */
public abstract class BaseScreen {
    /** Static: MainMenuScreen reads it as GameScreen.canvas. */
    public static GameCanvas canvas;
    /** The state to enter after loading; -1 means the default entry. */
    public int startState;
    /** Set by the subclass once its loading phase is over. */
    public boolean loaded;
    /** Loading progress 0 to 100, driven by the subclass. */
    protected int loadPercent;

    public BaseScreen(final GameCanvas canvas, final int startState) {
        this.canvas = canvas;
        this.startState = startState;
    }

    /** Screen entry, right after construction. */
    public abstract void init();

    /** The app was hidden or paused. */
    public abstract void onPause();

    /** Release: stop music and unload resources. */
    public abstract void onShutdown();

    public abstract void paint(Graphics g);

    /** keys is GameCanvas's held-key mask, action the held soft key's action code. */
    public abstract void handleKey(int keys, int action);

    /** Per-frame logic; dt is at most 100 ms. */
    public abstract void update(int dt);
}
