package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务商接口要求的 AES 加密：对接服务商时按其协议加密身份证号、手机号等敏感数据后再传递
 */
public class AesUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesUtil() {
    }

    /**
     * AES 加密（ECB，PKCS5 填充），密钥为 key 的 UTF-8 字节（16、24 或 32 字节），结果为 Base64 文本；
     * 内容为空时为 null
     *
     * @param content 明文
     * @param key     密钥
     * @return 密文的 Base64 文本
     */
    public static String encrypt(String content, String key) {
        if (content == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES 加密失败：" + e.getMessage(), e);
        }
    }
}
