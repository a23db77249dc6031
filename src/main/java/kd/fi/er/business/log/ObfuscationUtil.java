package kd.fi.er.business.log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 日志脱敏：令牌、密钥、缓存键等敏感值写入日志前换成不可还原的摘要。
 * <p>
 * 同一个值总得到同一个摘要，排查时可以对照日志中的前后两次是否为同一个值，但不能由摘要得到原值。
 */
public class ObfuscationUtil {

    /** 日志中保留的摘要长度（Base64 字符数） */
    private static final int LENGTH = 16;

    private ObfuscationUtil() {
    }

    /**
     * 把值换成 SHA-256 摘要的 Base64 文本（取前 16 位）；值为 null 时返回 "null"
     *
     * @param value 敏感值
     * @return 可写入日志的摘要
     */
    public static String obfuscateToBase64(String value) {
        if (value == null) {
            return "null";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).substring(0, LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
