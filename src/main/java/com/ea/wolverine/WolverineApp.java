package com.ea.wolverine;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.LocalizedStrings;
import unnamed.MenuItem;
import unnamed.MenuScreen;

/**
 * The MIDlet. The first startApp builds the game canvas (which loads the text, fonts, settings and
 * progress), copies every text into texts, loads the sounds, shows the canvas full screen, switches
 * it to the menu and starts the game thread. A later startApp, after pauseApp, brings the canvas
 * out of its pause. The game thread calls destroyApp when running ends.
 */
public class WolverineApp extends MIDlet {
    public static WolverineApp instance;

    /** Every text of the current language by id, as loaded by the text engine. */
    public static String[] texts;

    /** Texts are drawn with the system font (this build's texts are Chinese). */
    public static boolean useSystemFont = true;

    /** Draws text 26 red and every other menu text white. */
    public static boolean highlightEnabled = false;

    /** The main menu offers "more games". */
    public static boolean moreGamesEnabled = true;

    /** The game channel's address, opened by "more games" and the exit screen. */
    public static String moreGamesUrl;

    /** Title and text of the portal dialog shown before a paid level. */
    public static String dialogTitle = "Portal";

    public static String dialogBody = "Continue to the game?";

    private boolean started = false;

    private boolean destroyed = false;

    protected void startApp() {
        if (this.started) {
            GameCanvas.getInstance().showNotify();
            return;
        }
        this.started = true;
        instance = this;
        // The game channel the exit screen names.
        moreGamesUrl = "http://" + MenuScreen.exitTexts[2];

        LocalizedStrings.setMidlet(this);
        GameCanvas.initialize(this);
        texts = loadTexts();
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.loadSounds(-1);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showMenu();
        canvas.startGameThread();
    }

    /**
     * Reads text ids 0, 1, 2, ... until the text engine has none left (it then fails on the
     * id).
     */
    private static String[] loadTexts() {
        Vector v = new Vector();
        MenuItem item = new MenuItem();
        for (int i = 0; ; i++) {
            try {
                LocalizedStrings.getString(i, item);
            } catch (Throwable e) {
                break;
            }
            v.addElement(item.toString());
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    protected void pauseApp() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null) canvas.pause();
    }

    /**
     * Also called by the game thread when running ends. Shutting the canvas down saves settings
     * and progress; only the first call does anything.
     */
    public synchronized void destroyApp(final boolean unconditional) {
        if (this.destroyed) return;
        this.destroyed = true;
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null) canvas.shutdown();
        notifyDestroyed();
    }

    /** Asks the phone to open url (the game channel); the caller then ends the game. */
    public static void openUrl(final String url) {
        if (url == null || instance == null) return;
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
