/*
 * Holds the stored code of the monthly settlement type for trip expense detail rows; compare a
 * row's settlementtype value against getValue.
 */
package kd.fi.er.common.constant;

/**
 * 差旅报销单的取值常量
 */
public class ErTripReimburseBillConstant {

    /**
     * 行程费用明细的结算方式（settlementtype）
     */
    public enum SettlementType {
        /** 月结：商旅订单由企业统一结算，明细的出差人随订单保留 */
        MonthlySettlement("2");

        private final String value;

        SettlementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
