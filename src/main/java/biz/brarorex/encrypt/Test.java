/*
 * Runs manual checks of the package's encryption helpers. `main` derives a key from two strings,
 * encrypts the last two of four values, decrypts them again and prints each stage. `main2`
 * round-trips a mixed-script string through UTF-8 conversion and through Base64, then reports
 * whether each round trip matches.
 */
package biz.brarorex.encrypt;

class Test {

    public static void main(String[] args) throws Exception {
        java.util.Vector argsIn = new java.util.Vector();
        argsIn.add("Abc123");
        argsIn.add("12345");
        argsIn.add("testuser");
        argsIn.add("password");

        // The key comes from elements 0 and 1, and only elements 2 and 3 are encrypted.
        byte[] key = ExtDeviceEncryptionV1.generateKey((String)argsIn.get (0),(String)argsIn.get (1));
        System.out.println("Key (base64): " + new String (biz.brarorex.encrypt.Base64.encode(key)));

        // Copying leaves `argsIn` unchanged, so the original, encrypted and decrypted lists can
        // all be printed side by side.
        java.util.Vector enc = new java.util.Vector (argsIn);

        enc.set (2,ExtDeviceEncryptionV1.encrypt (key,(String)enc.get(2)));
        enc.set (3,ExtDeviceEncryptionV1.encrypt (key,(String)enc.get(3)));

        java.util.Vector dec = new java.util.Vector (enc);

        dec.set (2,ExtDeviceEncryptionV1.decrypt (key,(String)enc.get(2)));
        dec.set (3,ExtDeviceEncryptionV1.decrypt (key,(String)enc.get(3)));

        System.out.println (argsIn);
        System.out.println (enc);
        System.out.println (dec);
    }

    public static void main2(String[] args) throws Exception {
        // Latin, other-script and Japanese characters exercise multibyte UTF-8 sequences.
        final String in = "The squick brownd foxP\u0753\u0901\u1067\u9294 jumps over the lazy dog" 
            + "この\u30cd\u30c3\u30c8\u30ef\u30fc\u30af上の印刷の実行が要求されているため、" 
            + "アプリケーションを閉じることができません。";

        byte buf[] = EncryptionUtils.convertToUTF8 (in);
        final String out = EncryptionUtils.convertFromUTF8 (buf);
        System.out.println(out);
        System.out.println (out.equals (in) ? "SUCCESS" : "FAIL!");
        final String b64enc = new String (biz.brarorex.encrypt.Base64.encode (buf));
        final byte b64dec[] = biz.brarorex.encrypt.Base64.decode (b64enc.toCharArray ());
        System.out.println (b64enc);
        System.out.println (arrayEquals (b64dec,buf));
        
    }
    
    /**
     * If both references are the same, or both are null, the result is true. If only one is null,
     * it is false. Otherwise the lengths, then the bytes, must match; for example, {1,2} and {1,3}
     * fail at index 1.
     */
    static public boolean arrayEquals(final byte a[], final byte b[]) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        final int n = a.length;
        if (b.length != n) {
            return false;
        }
        for (int i = 0; i < n; i = i + 1) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
