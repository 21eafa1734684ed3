package biz.brarorex.encrypt;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversion of text, characters outside the BMP included.
 */
public class EncryptionUtils {

    public static byte[] convertToUTF8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertFromUTF8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
