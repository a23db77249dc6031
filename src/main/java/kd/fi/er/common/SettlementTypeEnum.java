/*
 * Settlement-type codes of expense details; only monthly settlement, code "2", is defined.
 */
package kd.fi.er.common;

/**
 * 费用明细的结算方式（字段 settlementtype 的取值）
 */
public enum SettlementTypeEnum {
    /** 月结：商旅订单由公司按月与服务商结算 */
    MONTH_SETTLEMENT("2");

    private final String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
