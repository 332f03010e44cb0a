/*
 * Stand-in for the operator portal SDK's dialog (a billing/portal gate shown before paid levels),
 * which cannot be had. It shows the caller's title and body over the screen with two soft keys,
 * returns to the caller's screen and tells the listener which key was pressed. Like an unpaid
 * portal account, it never reports the dialog as already accepted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AdDialog extends Canvas {
    /** The caller's answer handler. */
    public interface Listener {
        /** The user pressed the confirming soft key. */
        void onConfirm();

        /** The user pressed the cancelling soft key. */
        void onCancel();
    }

    private Display display;
    private Displayable back;
    private Listener listener;
    private int confirmKey;
    private int cancelKey;
    private String title;
    private String body;

    /** kind is the SDK's dialog type; the stand-in has only one. */
    public AdDialog(final int kind) {
        setFullScreenMode(true);
    }

    /** Whether the portal already accepted this player: never, so the dialog is always shown. */
    public boolean isShown() {
        return false;
    }

    /**
     * Shows the dialog on display in place of back. confirmKey and cancelKey are the key codes of
     * the two soft keys (left and right). The SDK's remaining arguments (a flag, the screen size
     * and two colour codes) do not change the stand-in.
     */
    public void show(final Display display, final Displayable back, final int confirmKey, final int cancelKey,
            final String title, final Listener listener, final String body, final boolean flag,
            final int width, final int height, final int colorA, final int colorB) {
        this.display = display;
        this.back = back;
        this.confirmKey = confirmKey;
        this.cancelKey = cancelKey;
        this.title = title == null ? "" : title;
        this.listener = listener;
        this.body = body == null ? "" : body;
        display.setCurrent(this);
    }

    protected void paint(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final int line = font.getHeight() + 4;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(this.title, w >> 1, 10, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(10, 14 + line, w - 10, 14 + line);
        final Vector lines = wrap(this.body, font, w - 20);
        int y = 20 + line;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 10, y, Graphics.LEFT | Graphics.TOP);
            y += line;
        }
        g.drawString("OK", 5, h - 5, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("Back", w - 5, h - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static Vector wrap(final String text, final Font font, final int width) {
        final Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\n' || font.stringWidth(sb.toString() + c) > width) {
                lines.addElement(sb.toString());
                sb = new StringBuffer();
                if (c == '\n') {
                    continue;
                }
            }
            sb.append(c);
        }
        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }
        return lines;
    }

    protected void keyPressed(final int keyCode) {
        if (keyCode == this.confirmKey) {
            answer(true);
        } else if (keyCode == this.cancelKey) {
            answer(false);
        }
    }

    private void answer(final boolean yes) {
        final Listener l = this.listener;
        if (l == null) {
            return;
        }
        this.listener = null;
        this.display.setCurrent(this.back);
        if (yes) {
            l.onConfirm();
        } else {
            l.onCancel();
        }
    }
}
