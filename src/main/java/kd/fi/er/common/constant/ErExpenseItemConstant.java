/*
 * Maps each way of capping reimbursement amounts on an expense item to the one-letter code stored
 * in the item's field; getValue gives the code to compare or write.
 */
package kd.fi.er.common.constant;

/**
 * 费用项目（er_expenseitemedit）的常量
 */
public class ErExpenseItemConstant {

    /**
     * 报销额度管控方式（费用项目的 reimburseamountctlmethod）
     */
    public enum ReimburseAmountCtlMethod {
        /** 按累计 */
        Accumulative("A"),
        /** 按自然月 */
        Monthly("B"),
        /** 按自然年 */
        Yearly("C"),
        /** 按自然月（指标） */
        MonthlyAndIndex("D"),
        /** 按自然季度 */
        Quarterly("E");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
