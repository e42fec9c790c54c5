/*
 * Crypto helpers: an MD5 hex digest of a UTF-8 string, and a builder that turns raw bytes into a
 * 16-byte AES key.
 */
package jp.ne.wi2.psa.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * アプリ内で使用する暗号のヘルパ.
 *
 */
public final class CryptUtil {

    private static final String CHARSET = "UTF-8";

    private static final String ALGORITHM_MODE = "AES/ECB/PKCS5Padding";
    private static final String ALGORITHM_MODE_WIFI_INFO = "AES/ECB/PKCS5Padding";
    private static final String ALGORITHM = "AES";

    private static final int KEY_BLOCK_BYTES_LENGTH = 16;

    private CryptUtil() {}

    public static String md5(String target) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(target.getBytes(CHARSET));
            byte[] digest = md.digest();
            StringBuilder md5 = new StringBuilder();
            for (int i = 0; i < digest.length; ++i) {
                // The 0xFF mask turns the signed byte into 0..255, and the loop pads it to two
                // digits; for example, byte -1 becomes "ff", and byte 10 becomes "a" and then
                // "0a".
                String md5str = Integer.toHexString(0xFF & digest[i]);
                while (md5str.length() < 2) {
                    md5str = "0" + md5str;
                }
                md5.append(md5str);
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // 何もしない
        }
        // Reached only if MD5 or UTF-8 is unavailable; callers then get an empty string, not null.
        return "";
    }



    /**
     * AES用の鍵を取得
     */
    private static SecretKey getKey(byte[] keyBytes) {
        // Input shorter than 16 bytes is zero-padded and longer input is truncated; for example, 5
        // input bytes give those 5 followed by 11 zeros.
        byte[] bytes = new byte[KEY_BLOCK_BYTES_LENGTH];
        for (int i = 0; i < bytes.length; i++) {
            if (i < keyBytes.length) {
                bytes[i] = keyBytes[i];
            } else {
                bytes[i] = (byte) 0;
            }
        }
        return new SecretKeySpec(bytes, ALGORITHM);
    }
}
