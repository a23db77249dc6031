package kd.fi.er.business.invoicecloud.kingdee;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 金蝶发票云集成配置
 */
public class KingdeeInvoiceCloudConfig {

    /**
     * 是否将发票云的发票附件同步到报销单附件（费用参数 invoicecloud.syncattachmenttobill）
     */
    public static boolean syncInvoiceAttachmentToBill() {
        return ErStdConfig.isSyncAttach();
    }

    /**
     * 是否启用新版（星瀚）发票云（费用参数 invoicecloud.invoicecloudxh）
     */
    public static boolean isEnableXhInvoiceCloud() {
        return ErStdConfig.isInvoiceCloudXH();
    }
}
