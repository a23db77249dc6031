/*
 * Gives each control level of a submission check the string stored in the invoice cloud
 * configuration, such as "strict".
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置中各项提交校验（已报销、税号不符、抬头不符、个人发票、查验不通过）的管控级别
 */
public enum CheckLevel {
    /** 严格控制：提交时拦截 */
    StrictControl("strict"),
    /** 仅提示：提交前给出提示 */
    OnlySuggest("suggest"),
    /** 不控制 */
    NoControl("none");

    private final String value;

    CheckLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
