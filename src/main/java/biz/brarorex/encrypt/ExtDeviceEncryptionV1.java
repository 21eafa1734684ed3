package biz.brarorex.encrypt;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of text: a key derived from a password and a salt, and text encrypted with a
 * fresh IV, sent as Base64 of the IV followed by the cipher bytes.
 */
public class ExtDeviceEncryptionV1 {

    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The same password and salt always give the same key.
     */
    public static byte[] generateKey(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), EncryptionUtils.convertToUTF8(salt), ITERATIONS, KEY_BITS);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    public static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(EncryptionUtils.convertToUTF8(text));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return new String(Base64.encode(out));
    }

    public static String decrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] in = Base64.decode(text.toCharArray());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
        return EncryptionUtils.convertFromUTF8(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH));
    }
}
