package kd.fi.er.business.utils.model;

/**
 * 引起转出进项金额、不含税金额重算的字段。value 与参数 transferouttax.formula 的取值比较（忽略大小写），
 * field 为字段标识
 */
public enum ChangeField {
    /** 全部重算 */
    All("all", "all"),
    /** 税额：转出进项公式 1（税额 - 可抵扣税额） */
    TAX_AMOUNT("1", "taxamount"),
    /** 进项税额：转出进项公式 2（进项税额 - 可抵扣税额） */
    APPROVE_TAX("2", "approvetax"),
    /** 可抵扣税额：两个公式都用到 */
    DEDUCTIBLE_TAX("deductibletax", "deductibletax");

    private final String value;
    private final String field;

    ChangeField(String value, String field) {
        this.value = value;
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public String getField() {
        return field;
    }
}
