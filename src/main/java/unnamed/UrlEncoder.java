/*
 * Encodes a string for a URL query in form style. Letters, digits, space, '-', '_', '.' and '*'
 * pass through, with space written as '+'. Every other character is converted to bytes in the
 * chosen charset and written as %XX with uppercase hex. If the requested charset is unsupported,
 * it falls back to the device's microedition.encoding, or to UTF-8 when that is unset or blank.
 * When nothing needed changing, the input string itself is returned.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
    private static boolean[] safeChars;
    private static String defaultEncoding;

    static {
        defaultEncoding = null;
        // Lookup indexed by char code; only codes below 256 are checked against it.
        UrlEncoder.safeChars = new boolean[256];
        for (int i = 97; i <= 122; ++i) {
            UrlEncoder.safeChars[i] = true;
        }
        for (int j = 65; j <= 90; ++j) {
            UrlEncoder.safeChars[j] = true;
        }
        for (int k = 48; k <= 57; ++k) {
            UrlEncoder.safeChars[k] = true;
        }
        UrlEncoder.safeChars[32] = true;
        UrlEncoder.safeChars[45] = true;
        UrlEncoder.safeChars[95] = true;
        UrlEncoder.safeChars[46] = true;
        UrlEncoder.safeChars[42] = true;
        if ((UrlEncoder.defaultEncoding = System.getProperty("microedition.encoding")) == null || UrlEncoder.defaultEncoding.trim().length() == 0) {
            UrlEncoder.defaultEncoding = "UTF-8";
        }
    }

    /**
     * For example, "a b&c" becomes "a+b%26c".
     */
    public static String encode(final String str, String s) {
        int n = 0;
        boolean b = false;
        final StringBuffer sb = new StringBuffer(str.length());
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
        OutputStreamWriter outputStreamWriter = null;
        try {
            // An unsupported name is replaced by the default both here and in s, so later writers
            // use the same charset.
            outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, s);
        }
        catch (UnsupportedEncodingException ex) {
            try {
                outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, s = UrlEncoder.defaultEncoding);
            }
            catch (UnsupportedEncodingException ex2) {}
        }
        // n records that the output differs from the input; b records that the last character was
        // safe.
        for (int i = 0; i < str.length(); ++i) {
            char char1 = str.charAt(i);
            if (char1 < '\u0100' && UrlEncoder.safeChars[char1]) {
                if (char1 == ' ') {
                    char1 = '+';
                    n = 1;
                }
                sb.append(char1);
                b = true;
            }
            else {
                try {
                    if (b) {
                        // After safe characters, a new writer is made on the same byte buffer
                        // before the next unsafe character.
                        outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, s);
                        b = false;
                    }
                    if (outputStreamWriter != null) {
                        outputStreamWriter.write(char1);
                    }
                    // A high surrogate followed by a low surrogate is written as one code point
                    // and both chars are consumed; 'é' in UTF-8 gives %C3%A9.
                    if (char1 >= '\ud800' && char1 <= '\udbff' && i + 1 < str.length()) {
                        final char char2 = str.charAt(i + 1);
                        if (char2 >= '\udc00' && char2 <= '\udfff') {
                            outputStreamWriter.write(char2);
                            ++i;
                        }
                    }
                    outputStreamWriter.flush();
                }
                catch (IOException ex3) {
                    // On a write failure, the character is dropped from the output and the buffer
                    // cleared.
                    byteArrayOutputStream.reset();
                    continue;
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                for (int j = 0; j < byteArray.length; ++j) {
                    sb.append('%');
                    // The & 0xF undoes the sign extension of the shifted byte: 0xC3 is -61, -61 >>
                    // 4 is -4, and -4 & 0xF is 12, giving 'c' and then 'C'.
                    char hexDigit = hexDigit(byteArray[j] >> 4 & 0xF);
                    if (isAsciiLetter(hexDigit)) {
                        // Subtracting the space code 32 turns 'a'..'f' into 'A'..'F'.
                        hexDigit = (char)(hexDigit - ' ');
                    }
                    sb.append(hexDigit);
                    char hexDigit2 = hexDigit(byteArray[j] & 0xF);
                    if (isAsciiLetter(hexDigit2)) {
                        hexDigit2 = (char)(hexDigit2 - ' ');
                    }
                    sb.append(hexDigit2);
                }
                // The buffer is cleared so that each unsafe run's bytes are emitted once.
                byteArrayOutputStream.reset();
                n = 1;
            }
        }
        if (n != 0) {
            return sb.toString();
        }
        return str;
    }

    private static boolean isAsciiLetter(final char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return true;
        }
        return false;
    }

    /**
     * Maps 0 to 9 to '0'..'9' and 10 to 15 to 'a'..'f' (n + 87); anything else gives the null
     * char.
     */
    private static char hexDigit(final int n) {
        if (n >= 16 || n < 0) {
            return '\0';
        }
        if (n < 10) {
            return (char)(n + 48);
        }
        return (char)(n + 100 - 10 - 3);
    }
}
