/*
 * Runs Test.main and main2 with standard output captured and checks their printed lines, then
 * round-trips ExtDeviceEncryptionV1 directly. The Test class is named in full because the simple
 * name Test here means the imported JUnit annotation.
 */
package biz.brarorex.encrypt;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptTest {

    /**
     * Unlike Runnable, run may throw checked exceptions, so those from main pass through.
     */
    interface Program {
        void run() throws Exception;
    }

    /**
     * System.out is restored in finally even if the program throws. Splitting on \R accepts any
     * line break, and split drops trailing empty strings, so a final newline adds no line.
     */
    private static String[] printed(Program program) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(original);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\\R");
    }

    @Test
    void mainEncryptsEntriesTwoAndThreeAndDecryptsThemBack() throws Exception {
        String[] lines = printed(() -> biz.brarorex.encrypt.Test.main(new String[0]));
        // Four lines: the key, the plain entries, the entries with the last two encrypted, and the
        // decrypted entries.
        assertEquals(4, lines.length);
        // generateKey gives the same key for the same password and salt, so it can be recomputed
        // here.
        assertEquals("Key (base64): " + new String(Base64.encode(ExtDeviceEncryptionV1.generateKey("Abc123", "12345"))),
                lines[0]);
        assertEquals("[Abc123, 12345, testuser, password]", lines[1]);
        assertTrue(lines[2].startsWith("[Abc123, 12345, "), lines[2]);
        assertTrue(!lines[2].contains("testuser") && !lines[2].contains("password"), lines[2]);
        assertEquals(lines[1], lines[3]);
    }

    @Test
    void main2KeepsMultilingualTextThroughUtf8AndBase64() throws Exception {
        String[] lines = printed(() -> biz.brarorex.encrypt.Test.main2(new String[0]));
        assertEquals(4, lines.length);
        assertTrue(lines[0].endsWith("アプリケーションを閉じることができません。"), lines[0]);
        assertEquals("SUCCESS", lines[1]);
        assertEquals(java.util.Base64.getEncoder().encodeToString(lines[0].getBytes(StandardCharsets.UTF_8)), lines[2]);
        assertEquals("true", lines[3]);
    }

    @Test
    void otherTextComesBackAndAnotherKeyDoesNotDecrypt() throws Exception {
        byte[] key = ExtDeviceEncryptionV1.generateKey("pass", "salt");
        // Even the empty string round-trips: PKCS5 padding makes one 16-byte block, and with the
        // 16-byte IV that is 32 bytes, or 44 Base64 chars.
        for (String text : new String[] {"", "\u00e9t\u00e9 \u3042 \uD83D\uDE00"}) {
            assertEquals(text, ExtDeviceEncryptionV1.decrypt(key, ExtDeviceEncryptionV1.encrypt(key, text)));
        }
        String encrypted = ExtDeviceEncryptionV1.encrypt(key, "secret text");
        // Only the salt differs, and that alone yields a different key.
        byte[] otherKey = ExtDeviceEncryptionV1.generateKey("pass", "other salt");
        // A wrong key almost always breaks the padding; in the rare case it does not, the text is garbage.
        try {
            assertNotEquals("secret text", ExtDeviceEncryptionV1.decrypt(otherKey, encrypted));
        } catch (GeneralSecurityException expected) {
            // the JDK's own failure
        }
    }
}
