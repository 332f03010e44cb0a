/*
 * Exercises the game's helper classes directly, without the canvas: record-store saves by key,
 * form-style URL encoding, request URLs rewritten to a fixed address, and text wrapping by width
 * and markers. The emulator starts once for the class, since the record store and fonts come from
 * MicroEmulator's device.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpersTest {
    /**
     * Runs once before any test; later Emulator.start calls return the same emulator, so every
     * test class in the JVM shares one in-memory store.
     */
    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void recordStoreSavesLoadsAndOverwritesByKey() {
        final RecordStoreHelper helper = new RecordStoreHelper("test");
        assertEquals("hyju_test", helper.storeName);
        assertNull(helper.load("missing"));
        helper.save("user", "first");
        helper.save("other", "x");
        helper.save("user", "second");
        // A new helper with the same name reads the overwritten value, so saves live in the store
        // rather than in the helper instance.
        assertEquals("second", new RecordStoreHelper("test").load("user"));
        assertEquals("x", helper.load("other"));
    }

    @Test
    public void urlEncoderEncodesFormStyle() {
        assertEquals("a+b%2Fc%3D%C3%A9", UrlEncoder.encode("a b/c=\u00e9", "UTF-8"));
        assertEquals("plain-text_1.*", UrlEncoder.encode("plain-text_1.*", "UTF-8"));
        // An encoding the platform lacks falls back to its own for every character.
        assertEquals("a%2Fb%2F", UrlEncoder.encode("a/b/", "no-such-encoding"));
    }

    @Test
    public void httpRequestGoesThroughTheGatewayKeepingTheHost() {
        final HttpRequest request = new HttpRequest();
        request.setUrl("games.example.com/list?page=2");
        assertEquals("http://games.example.com/list?page=2", request.url);
        // The host is replaced by the fixed address on port 80, while the host field keeps the
        // original, with ":80" added when the URL names no port.
        assertEquals("http://10.0.0.172:80/list?page=2", request.buildRequestUrl());
        assertEquals("games.example.com:80", request.host);
        request.setUrl("http://games.example.com:8080/a");
        assertEquals("http://games.example.com/list?page=2", request.previousUrl);
        request.buildRequestUrl();
        assertEquals("games.example.com:8080", request.host);
        request.setUrl("games.example.com");
        assertEquals("http://10.0.0.172:80/", request.buildRequestUrl());
        assertEquals("", HttpRequest.extractBetween("abc", "x", "y"));
    }

    @Test
    public void textWrapperBreaksAtWidthAndMarkers() {
        final Font font = Font.getDefaultFont();
        final int width = font.stringWidth("aaaa");
        final String[] lines = TextWrapper.wrap("aaaaaaaa^bb", font, width);
        assertEquals(lines[lines.length - 1], "bb");
        for (int i = 0; i < lines.length - 1; ++i) {
            // Strictly narrower: each wrapped line of a's must stay below the width of four a's.
            assertEquals(true, font.stringWidth(lines[i]) < width);
        }
        assertArrayEquals(new String[] { "one", "two" }, TextWrapper.wrap("one|two", font, 1000));
    }
}
