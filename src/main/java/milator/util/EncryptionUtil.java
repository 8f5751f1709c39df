/*
 * Transforms data by XOR with a repeating key, so the same call both encodes and decodes.
 */
package milator.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The encoding of the app's data files (server JSON, feature names, caches): each byte is XORed
 * with the key, repeated over the data. Encoding and decoding are the same operation.
 */
public class EncryptionUtil {
    public static String encryptionKey = "milator-data-key";

    /** Reads at most maxLen bytes and returns them decoded with key. */
    public static byte[] decrypt(String key, InputStream is, int maxLen) throws IOException {
        byte[] buf = new byte[maxLen];
        int len = 0, n;
        // read may return fewer bytes than asked, so the loop goes on until maxLen bytes are in or
        // read returns -1 at the end of the stream (or 0).
        while (len < maxLen && (n = is.read(buf, len, maxLen - len)) > 0)
            len += n;
        // Only the len bytes read are kept, so a short stream gives a short array.
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        xor(data, key);
        return data;
    }

    /** Encodes or decodes data in place with encryptionKey. */
    public static void encrdecrinplace(byte[] data) {
        xor(data, encryptionKey);
    }

    private static void xor(byte[] data, String key) {
        byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++)
            data[i] ^= k[i % k.length];
    }
}
