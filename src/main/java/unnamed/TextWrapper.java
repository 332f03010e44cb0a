/*
 * Splits text into lines that fit a pixel width, measuring character by character with the given
 * font and breaking wherever the width runs out, not at word boundaries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    private static final char[] breakChars;

    public static final String[] wrap(final String text, final Font font, final int n) {
        return wrapText(text, font, n);
    }

    private static final String[] wrapText(final String s, final Font font, final int n) {
        int n2 = 0;
        final Vector vector = new Vector<String>();
        StringBuffer obj = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            int n3 = font.charWidth(char1);
            // The markup characters [, ], ~, ^ and newline take no width; [, ] and ~ stay in the
            // text.
            if (char1 == '[' || char1 == ']' || char1 == '~' || char1 == '^' || char1 == '\n') {
                n3 = 0;
            }
            // ^, newline and | end the line and are dropped, so ^^ yields an empty line; the last
            // buffer is kept only if it is non-empty.
            if (char1 == '^' || char1 == '\n' || char1 == '|') {
                vector.addElement(obj.toString());
                obj = new StringBuffer();
                n2 = 0;
            }
            else {
                n2 += n3;
                // With a width of 30 and 6 px characters, the fifth character reaches 30 and
                // starts a new line. A break character instead stays on the current line, even if
                // it overflows.
                if (n2 >= n && !isBreakChar(char1)) {
                    vector.addElement(obj.toString());
                    obj = new StringBuffer();
                    n2 = n3;
                }
                obj.append(char1);
            }
        }
        if (obj.length() > 0) {
            vector.addElement(obj.toString());
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        return array;
    }

    private static final boolean isBreakChar(final char c) {
        int n = TextWrapper.breakChars.length - 1;
        while (n >= 0) {
            if (c == TextWrapper.breakChars[n]) {
                return true;
            }
            --n;
        }
        return false;
    }

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // ASCII punctuation and space, plus their full-width CJK forms.
        breakChars = new char[] { ':', ',', '.', '?', '!', ' ', ';', '\uff0c', '\u3002', '\uff1f', '\uff01', '\uff1b', '\u3001' };
    }
}
