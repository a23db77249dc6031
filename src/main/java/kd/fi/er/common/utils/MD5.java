/*
 * Computes MD5 digests of UTF-8 text as hex strings. md5crypt yields lowercase, and getMD5Sign
 * upper-cases that same result.
 */
package kd.fi.er.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

    private MD5() {
    }

    /**
     * 文本（UTF-8）的 MD5 摘要，32 位小写十六进制；文本为空时按空串
     */
    public static String md5crypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0-255, so byte -1 prints as ff. %02x pads to
                // two digits, which keeps the result at 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this branch only wraps the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 签名用的 MD5：文本（UTF-8）摘要的 32 位大写十六进制；文本为空时按空串
     */
    public static String getMD5Sign(String text) {
        // Locale.ROOT keeps the case mapping independent of the default locale.
        return md5crypt(text).toUpperCase(java.util.Locale.ROOT);
    }
}
