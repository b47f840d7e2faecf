/**
 * Gives the application/x-www-form-urlencoded form of a string: letters, digits and ".-*_" stay as
 * they are, space becomes "+", and every other byte of the string's UTF-8 form becomes "%XX".
 */
public final class UrlEncoder {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String encode(String string) {
        byte[] data = null;
        try {
            data = string.getBytes("UTF-8");
        } catch (Exception e) {
            data = string.getBytes();
        }

        // The result is single-byte text, so its length is also its byte count.
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking maps a negative byte to 0..255, so both shifts below index HEX_DIGITS in
            // range: byte -61 becomes 195 and is written "%C3".
            int b = data[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_') {
                encoded.append((char) b);
            } else if (b == ' ') {
                encoded.append('+');
            } else {
                encoded.append('%');
                encoded.append(HEX_DIGITS.charAt(b >> 4));
                encoded.append(HEX_DIGITS.charAt(b & 0x0F));
            }
        }
        return encoded.toString();
    }
}
