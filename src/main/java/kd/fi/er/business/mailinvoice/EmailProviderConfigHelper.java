/*
 * Maps a provider type to a preset server configuration from a table filled once when the class
 * loads. getByType normalises the key and falls back to one shared empty configuration.
 */
package kd.fi.er.business.mailinvoice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * 邮箱服务商（Email_Provider）预置配置：按服务商类型给出 IMAP / POP3 服务器与 SSL 端口。
 * <p>
 * 类型大小写不敏感、忽略首尾空格；null、空串或未预置的类型（如企业自建 Coremail）返回空配置
 * （服务器 null、端口 0），此时服务器须由邮箱上下文给出。
 */
public final class EmailProviderConfigHelper {

    /**
     * The same instance is returned for null, blank and unknown types alike.
     */
    private static final EmailProviderConfig CUSTOM = new EmailProviderConfig(null, 0, null, 0);

    /**
     * Keys are stored in lower case to match the normalisation in getByType, and the map is
     * written only in the static block.
     */
    private static final Map<String, EmailProviderConfig> PRESETS = new HashMap<>();

    static {
        PRESETS.put("qq", new EmailProviderConfig("imap.qq.com", 993, "pop.qq.com", 995));
        PRESETS.put("exmail", new EmailProviderConfig("imap.exmail.qq.com", 993, "pop.exmail.qq.com", 995));
        PRESETS.put("163", new EmailProviderConfig("imap.163.com", 993, "pop.163.com", 995));
        PRESETS.put("126", new EmailProviderConfig("imap.126.com", 993, "pop.126.com", 995));
        PRESETS.put("aliyun", new EmailProviderConfig("imap.qiye.aliyun.com", 993, "pop.qiye.aliyun.com", 995));
        // For this provider, one host serves both IMAP and POP3.
        PRESETS.put("outlook", new EmailProviderConfig("outlook.office365.com", 993, "outlook.office365.com", 995));
    }

    private EmailProviderConfigHelper() {
    }

    /**
     * @param providerType 服务商类型，如 qq、exmail、163
     * @return 预置配置，永不为 null
     */
    public static EmailProviderConfig getByType(String providerType) {
        if (providerType == null) {
            return CUSTOM;
        }
        // Locale.ROOT keeps lower-casing independent of the server locale; e.g. " QQ " becomes
        // "qq". A string that is empty after trimming matches no key.
        EmailProviderConfig config = PRESETS.get(providerType.trim().toLowerCase(Locale.ROOT));
        return config != null ? config : CUSTOM;
    }
}
