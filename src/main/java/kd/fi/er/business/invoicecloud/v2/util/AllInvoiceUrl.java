/*
 * Builds the event code endpoint by joining the protocol, the configured invoice cloud domain and
 * a relative path, which configuration may override.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 发票云接口地址：协议 + 发票云域名（产品/测试环境由 ErStdConfig 决定）+ 接口相对路径。
 * 相对路径可在 er_stdconfig 中按键配置，未配置时取默认路径。
 */
public class AllInvoiceUrl {

    /** 事件码地址的相对路径配置键 */
    private static final String EVENT_CODE_URL_KEY = "invoicecloud.eventcode.url";

    /** 事件码地址的默认相对路径 */
    private static final String EVENT_CODE_URL_DEFAULT = "/eventcode";

    /**
     * 事件码地址；未配置发票云域名时返回 null。
     */
    public static String eventCodeUrl() {
        String domain = ErStdConfig.getInvoiceCloudApiDomain();
        if (StringUtils.isBlank(domain)) {
            return null;
        }
        // A blank configured path falls back to the default, and either is trimmed, e.g. " /ec "
        // gives "/ec". No slash is inserted between domain and path, so the path must start with
        // one.
        String relativeUrl = StringUtils.defaultIfBlank(ErStdConfig.get(EVENT_CODE_URL_KEY), EVENT_CODE_URL_DEFAULT).trim();
        return ErStdConfig.isHttpOfPC() + domain.trim() + relativeUrl;
    }
}
