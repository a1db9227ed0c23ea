/*
 * Converts between byte arrays and hex strings, reads ANDROID_ID as bytes, and XORs a payload with
 * a repeating mask. getAndroidIdBytes pads the ID and then passes it to fromHex.
 */
package app.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.Objects;

public class AndroidIdUtils {

    public static byte[] getAndroidIdBytes(Context ctx) {
        StringBuilder b = new StringBuilder(getAndroidId(ctx));
        // Left-pads with zeros to at least 16 characters, then to an even length. For example,
        // "abc" becomes "0000000000000abc" (8 bytes), and a 17-character value gains one more
        // zero.
        while (b.length() < 16) {
            b.insert(0, '0');
        }
        if (b.length() % 2 != 0) {
            b.insert(0, '0');
        }
        return fromHex(b.toString());
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String toHex(byte[] arr) {
        Objects.requireNonNull(arr);
        StringBuilder b = new StringBuilder();
        for (byte b1 : arr) {
            // A byte is formatted as unsigned two-digit lower-case hex, so -1 gives "ff" and 10
            // gives "0a".
            b.append(String.format("%02x", b1));
        }
        return b.toString();
    }

    public static byte[] fromHex(String hex) {
        Objects.requireNonNull(hex);
        // The empty string fails this pattern and is reported as containing illegal characters.
        if (hex.matches("[0-9A-Fa-f]+")) {
            if (hex.length() % 2 == 0) {
                int len = hex.length();
                byte[] data = new byte[len / 2];

                for (int i = 0; i < len; i += 2) {
                    // Each pair of digits forms one byte, with the first digit shifted left four
                    // bits; "0aff" yields {10, -1}.
                    data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                            + Character.digit(hex.charAt(i+1), 16));
                }

                return data;
            } else {
                throw new IllegalArgumentException("Wrong hex string length: " + hex.length());
            }
        } else {
            throw new IllegalArgumentException("Hex string contains illegal characters.");
        }
    }

    /**
     * True for a non-empty string of hex digits of even length, which fromHex turns into bytes.
     */
    public static boolean isHex(String s) {
        return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]+");
    }

    public static byte[] xorMask(byte[] payload, byte[] mask) {
        Objects.requireNonNull(payload, "payload is null");
        Objects.requireNonNull(mask, "mask is null");
        byte[] result = new byte[payload.length];
        for (int i=0; i<result.length; i++) {
            // The mask repeats cyclically, so a 3-byte payload with a 2-byte mask uses mask
            // indexes 0, 1, 0. An empty mask with a non-empty payload throws ArithmeticException
            // from the modulo.
            byte maskByte = mask[i % mask.length];
            result[i] = (byte) (payload[i] ^ maskByte);
        }
        return result;
    }
}
