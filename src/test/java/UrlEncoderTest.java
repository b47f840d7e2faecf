/*
 * Checks each encoding rule: kept characters, space to "+", reserved signs to "%XX", and non-ASCII
 * text as escaped UTF-8 bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlEncoderTest {

    @Test
    public void encodesTheFormRules() {
        assertEquals("Az09.-*_", UrlEncoder.encode("Az09.-*_"));
        assertEquals("a+b", UrlEncoder.encode("a b"));
        assertEquals("%26%3D%2F%25%2B", UrlEncoder.encode("&=/%+"));
        assertEquals("%C3%A9%E2%82%AC", UrlEncoder.encode("\u00e9\u20ac"));
    }
}
