/*
 * Pairs each subsidy-day rule with the integer stored in the parameter: 0 keeps the day count, 1
 * adds one day, 2 adds half a day.
 */
package kd.fi.er.common.type;

/**
 * 补贴天数控制规则（费用参数 subsidiesdays 的取值）：按出差起止日期相隔的天数计补贴时，
 * 保持天数、加一天或加半天。
 */
public enum SubsidiesDayParamEnum {
    /** 按实际间隔天数 */
    NORMAL_CONTROL(0),
    /** 间隔天数加一天 */
    ADD_ONE_CONTROL(1),
    /** 间隔天数加半天 */
    ADD_HALF_CONTROL(2);

    private final int value;

    SubsidiesDayParamEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
