/*
 * Payee-type values of payment entries, pairing each constant with the stored type string returned
 * by getType.
 */
package kd.fi.er.common;

/**
 * 收款信息分录的收款人类型（字段 payertype 的取值）
 */
public enum PayerTypeEnum {
    /** 收款人：取收款人基础资料（er_payeer）中的账户 */
    PAYER("er_payeer"),
    /** 其他：手工录入的收款人 */
    OTHER("other");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
