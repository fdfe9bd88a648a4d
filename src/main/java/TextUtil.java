/*
 * Text and colour helpers for IRC display and transport. They cover mapping mIRC colour indices to
 * RGB, testing whether the device blends translucent pixels, encoding with a fallback, strict
 * UTF-8 decoding, undoing low-level quoting and stripping substrings. canDrawRgb keeps its probe
 * result in the static rgbState, so the image test runs only on the first call and every later
 * call reads the cached answer. split only forwards to StringUtil.split.
 */
import java.io.UnsupportedEncodingException;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Image;

public final class TextUtil {
    /* mIRC palette: 0 white, 1 black, ... 15 light grey */
    private static final int[] PALETTE = {
        0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
        0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2
    };

    public static int color(int index) {
        // Masking keeps any index within 0 to 15, so 17 maps to 1 (black) and -1 maps to 15.
        return PALETTE[index & 0x0F];
    }

    private static int rgbState; // 0 not tried yet, 1 blends, 2 does not

    /* whether drawRGB blends a translucent pixel over what is drawn already */
    public static boolean canDrawRgb() {
        if (rgbState == 0) {
            // A new mutable image starts white, and half-transparent black is drawn over it. Real
            // blending gives a grey that is neither white nor black. Ignoring alpha gives black,
            // and ignoring the pixel leaves white; both of those cases count as no blending.
            Image probe = Image.createImage(1, 1);
            probe.getGraphics().drawRGB(new int[] {0x80000000}, 0, 1, 0, 0, 1, 1, true);
            int[] pixel = new int[1];
            probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            int rgb = pixel[0] & 0xFFFFFF;
            rgbState = rgb != 0xFFFFFF && rgb != 0 ? 1 : 2;
        }
        return rgbState == 1;
    }

    public static String[] split(String text, String separator) {
        return StringUtil.split(text, separator);
    }

    public static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // If the charset is unsupported, the platform's default encoding is used instead.
            return text.getBytes();
        }
    }

    /* strict UTF-8: a malformed or cut-off sequence throws; result false only checks */
    public static String decode(byte[] bytes, boolean result) throws UTFDataFormatException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            int more = 0;
            // Only one-, two- and three-byte forms are accepted. A lead byte of 0xF0 or above, or
            // a stray continuation byte, reaches the throw. For example, C3 A9 gives (0x03 << 6) |
            // 0x29 = 0xE9.
            if ((c & 0xE0) == 0xC0) {
                more = 1;
                c &= 0x1F;
            } else if ((c & 0xF0) == 0xE0) {
                more = 2;
                c &= 0x0F;
            } else if (c >= 0x80) {
                throw new UTFDataFormatException();
            }
            for (; more > 0; more--) {
                // The pre-increment moves i past each continuation byte, so the outer loop resumes
                // at the next character. Running off the end means the sequence was cut short.
                if (++i >= bytes.length || (bytes[i] & 0xC0) != 0x80) throw new UTFDataFormatException();
                c = (c << 6) | (bytes[i] & 0x3F);
            }
            if (result) text.append((char) c);
        }
        return result ? text.toString() : null;
    }

    /* undoes IRC low-level quoting: \020 followed by 0, n, r or \020 */
    public static String unescape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A \020 at the very end is kept as is. A \020 before any other character yields that
            // character, so "\020\020" becomes a single \020.
            if (c == '\020' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == '0') c = '\0';
                else if (c == 'n') c = '\n';
                else if (c == 'r') c = '\r';
            }
            out.append(c);
        }
        return out.toString();
    }

    public static String removeAll(String text, String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            int at;
            while ((at = text.indexOf(strings[i])) != -1) {
                // Searching restarts from the beginning after each cut, so a match formed by the
                // cut is removed too: removing "ab" from "aabb" leaves "".
                text = text.substring(0, at) + text.substring(at + strings[i].length());
            }
        }
        return text;
    }
}
