/*
 * Reads organisation invoice cloud settings from er_invoicecloudconfig and two switches from
 * ErStdConfig. configRow fetches the enabled row of one organisation, and getConfig copies it into
 * an InvoiceCloudCfgBO. isEnabled and isNonOffsetImportTaxAmount test getConfig, getTicketParam
 * scans all enabled rows for a tax number, and getInvoiceCurrency reads the row's currency
 * directly. No result is kept here, so each call queries again.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErCommonUtils;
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

    /** 组织的发票云配置 */
    private static final String CONFIG_ENTITY = "er_invoicecloudconfig";

    /**
     * 组织启用的发票云配置（er_invoicecloudconfig 中 org 为该组织、enable 为 "1" 的第一行）；组织未启用发票云时为 null
     */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        DynamicObject row = configRow(orgId);
        // No enabled row for the organisation, or a null or 0 id, means invoice cloud is off and
        // null is returned.
        if (row == null) {
            return null;
        }
        InvoiceCloudCfgBO config = new InvoiceCloudCfgBO();
        config.setInvoiceOrgId(row.getLong("org"));
        config.setTaxRegnum(row.getString("taxregnum"));
        config.setFirmname(row.getString("firmname"));
        config.setReimedCi(row.getString("reimedci"));
        config.setTaxNumNotMatchCi(row.getString("taxnumnotmatchci"));
        config.setNameNotMatchCi(row.getString("namenotmatchci"));
        config.setBuyerNameLessEqual5Ci(row.getString("buyernamelessequal5ci"));
        config.setCheckNotPassCi(row.getString("checknotpassci"));
        String ignore = row.getString("ignorespecialchar");
        List<String> options = new ArrayList<>();
        if (ignore != null) {
            // Example: "a, ,b" becomes [a, b]. Each comma-separated option is trimmed and blank
            // ones are dropped; a null column gives an empty list.
            for (String option : ignore.split(",")) {
                if (!option.trim().isEmpty()) {
                    options.add(option.trim());
                }
            }
        }
        config.setIgnoreSpecialChar(options);
        config.setNonOffsetImportTaxAmount(row.getBoolean("nonoffsetimporttaxamount"));
        config.setClientId(row.getString("clientid"));
        config.setClientSecret(row.getString("clientsecret"));
        config.setInvoiceCurrency(row.getLong("currency"));
        return config;
    }

    /**
     * 组织是否启用了发票云（er_invoicecloudconfig 中有该组织已启用的配置）
     */
    public static boolean isEnabled(long orgId) {
        // An id of 0 gives false, because configRow rejects it before querying.
        return getConfig(orgId) != null;
    }

    /**
     * 打开发票云页面所需的票据参数：企业抬头中含此税号的已启用配置的票据参数（见 InvoiceCloudCfgBO.genTicketParam）；没有这样的配置时为 null
     */
    public static String getTicketParam(String taxRegNum) {
        if (taxRegNum == null || taxRegNum.trim().isEmpty()) {
            return null;
        }
        // Loads only org from every enabled row, then reloads each through getConfig, which costs
        // one more query per row. The scan stops at the first row whose = separated tax numbers
        // contain taxRegNum exactly.
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "org", new QFilter[]{new QFilter("enable", "=", "1")})) {
            InvoiceCloudCfgBO config = getConfig(row.getLong("org"));
            // Parts are not trimmed before comparing, so a stored " T1" does not match "T1".
            if (config != null && config.getTaxRegnum() != null && Arrays.asList(config.getTaxRegnum().split("=")).contains(taxRegNum)) {
                return config.genTicketParam();
            }
        }
        return null;
    }

    private static DynamicObject configRow(Long orgId) {
        // Null and 0 both return null without a query, so every caller shares this rule.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        // Both conditions sit in one combined filter: org equals the id and enable is "1".
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.queryOne(CONFIG_ENTITY, "id,org,taxregnum,firmname,reimedci,taxnumnotmatchci,"
                + "namenotmatchci,buyernamelessequal5ci,checknotpassci,ignorespecialchar,nonoffsetimporttaxamount,currency,clientid,clientsecret",
                new QFilter[]{filter});
    }

    /**
     * 组织的发票云配置是否导入不可抵扣发票的税额；未启用发票云时为否
     */
    public static boolean isNonOffsetImportTaxAmount(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        // A missing configuration counts as false rather than raising an error.
        return config != null && config.isNonOffsetImportTaxAmount();
    }

    /**
     * 单据发票的币别 id：费用承担公司（没有时为报销主体）发票云配置的币别，未配置时为单据币别
     */
    public static Object getInvoiceCurrency(DynamicObject bill) {
        Object orgId = bill.get("costcompany_id");
        // Falls back to the reimbursing company only when the cost company is null.
        if (orgId == null) {
            orgId = bill.get("company_id");
        }
        DynamicObject row = configRow(ErCommonUtils.getPk(orgId));
        // A configured currency of 0 counts as not set, so the bill's own currency is returned
        // instead.
        if (row != null && row.getLong("currency") != 0L) {
            return row.getLong("currency");
        }
        return ErCommonUtils.getPk(bill.get("currency"));
    }
}
