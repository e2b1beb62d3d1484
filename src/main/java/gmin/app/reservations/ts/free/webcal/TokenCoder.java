package gmin.app.reservations.ts.free.webcal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Transport encoding of the web-calendar request parameters. Callers build each value as
 * {@code toUrlParam(new TokenCoder().encode(millis + " " + value))}, where millis is the current
 * UTC millisecond (0..999), the same for every parameter of one request.
 * <p>
 * encode gives the UTF-8 bytes of the text; toUrlParam writes them as URL-safe Base64 (RFC 4648
 * section 5, alphabet A-Z a-z 0-9 '-' '_') with no padding and no line breaks, so the result goes
 * into a URL or a form body as it is. The server decodes a parameter by Base64url-decoding it (after
 * adding back '=' padding to a multiple of 4), reading the bytes as UTF-8 and dropping everything
 * up to and including the first space.
 */
public class TokenCoder {

    public byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toUrlParam(byte[] token) {
        return Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
