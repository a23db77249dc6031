/*
 * One organisation's invoice cloud configuration, as KingdeeInvoiceCloudConfig reads it: the
 * company titles and tax numbers (several joined by "="), the check level of each submission rule
 * (values of CheckLevel), the characters ignored when titles are compared, and whether the tax of
 * non-deductible invoices is imported.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发票云配置
 */
public class InvoiceCloudCfgBO implements Serializable {
    /**
     * Fixed at 1. Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 纳税人识别号，多个以 = 分隔，与企业名称按位置对应 */
    private String taxRegnum;
    /** 企业名称，多个以 = 分隔 */
    private String firmname;
    /** 已被其他单据引用的管控级别 */
    private String reimedCi;
    /** 购方税号不一致的管控级别 */
    private String taxNumNotMatchCi;
    /** 购方名称不一致的管控级别 */
    private String nameNotMatchCi;
    /** 个人发票购方名称的管控级别 */
    private String buyerNameLessEqual5Ci;
    /** 查验不通过的管控级别 */
    private String checkNotPassCi;
    /** 比对抬头时忽略的特殊符号选项 */
    private List<String> ignoreSpecialChar = new ArrayList<>();
    /** 不可抵扣发票是否导入税额 */
    private boolean nonOffsetImportTaxAmount;
    /** 发票云开放接口的客户端 id */
    private String clientId;
    /** 发票云开放接口的客户端密钥 */
    private String clientSecret;

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    /**
     * The five check-level fields hold the strings read from the configuration row. This class
     * does not test them against CheckLevel values.
     */
    public String getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(String reimedCi) {
        this.reimedCi = reimedCi;
    }

    public String getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(String taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public String getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(String nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public String getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(String buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    public String getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(String checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public List<String> getIgnoreSpecialChar() {
        // Returns the stored list itself, so changes made by the caller alter this configuration.
        return ignoreSpecialChar;
    }

    public void setIgnoreSpecialChar(List<String> ignoreSpecialChar) {
        // A null argument is replaced by an empty list, so this getter never returns null.
        this.ignoreSpecialChar = ignoreSpecialChar == null ? new ArrayList<>() : ignoreSpecialChar;
    }

    public boolean isNonOffsetImportTaxAmount() {
        return nonOffsetImportTaxAmount;
    }

    /**
     * Defaults to false when never set.
     */
    public void setNonOffsetImportTaxAmount(boolean nonOffsetImportTaxAmount) {
        this.nonOffsetImportTaxAmount = nonOffsetImportTaxAmount;
    }

    /**
     * 企业抬头与税号：两个以 = 分隔的列表按位置配对，只保留成对的部分
     */
    public List<InvoiceTitleTax> getTitleTaxList() {
        List<InvoiceTitleTax> list = new ArrayList<>();
        // A null list string is treated as empty, giving no pairs.
        String[] names = firmname == null ? new String[0] : firmname.split("=");
        String[] taxNos = taxRegnum == null ? new String[0] : taxRegnum.split("=");
        // Example: firmname "A=B=C" and taxRegnum "T1 = T2" give A/T1 and B/T2. Parts are trimmed,
        // and C is dropped because it has no tax number.
        for (int i = 0; i < Math.min(names.length, taxNos.length); i++) {
            list.add(new InvoiceTitleTax(names[i].trim(), taxNos[i].trim()));
        }
        return list;
    }

    /** 收票组织（配置所属组织）id */
    private Long invoiceOrgId;

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /** 发票币别 id；配置未设置时为 0 */
    private Long invoiceCurrency;

    /**
     * KingdeeInvoiceCloudConfig.getInvoiceCurrency reads the currency from the configuration row
     * directly rather than through this field.
     */
    public Long getInvoiceCurrency() {
        return invoiceCurrency;
    }

    public void setInvoiceCurrency(Long invoiceCurrency) {
        this.invoiceCurrency = invoiceCurrency;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        // Sent as client_id by genTicketParam.
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * 发票云页面的票据参数（JSON）：客户端 id 与购方税号（第一个）
     */
    public String genTicketParam() {
        // fastjson's JSONObject is fully qualified because the class does not import it.
        com.alibaba.fastjson.JSONObject ticket = new com.alibaba.fastjson.JSONObject();
        ticket.put("client_id", clientId);
        List<InvoiceTitleTax> titles = getTitleTaxList();
        // Uses the tax number of the first pair. When nothing pairs, it falls back to the raw
        // taxRegnum, which may hold several numbers joined by = or be null.
        ticket.put("tin", titles.isEmpty() ? taxRegnum : titles.get(0).getTaxRegNum());
        return ticket.toJSONString();
    }

    @Override
    public String toString() {
        // Prints the titles as name/tax pairs plus the five check levels. Client id, client
        // secret, ignore options, currency and organisation are left out.
        return "InvoiceCloudCfgBO{titles=" + getTitleTaxList() + ", reimedCi=" + reimedCi + ", taxNumNotMatchCi="
                + taxNumNotMatchCi + ", nameNotMatchCi=" + nameNotMatchCi + ", buyerNameLessEqual5Ci="
                + buyerNameLessEqual5Ci + ", checkNotPassCi=" + checkNotPassCi + "}";
    }
}
