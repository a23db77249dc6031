/*
 * Code values for the vehicle type of car orders; only travel use, code "1", is defined.
 */
package kd.fi.er.common;

/**
 * 用车类型（用车订单 vehicletype 字段的取值）
 */
public enum CarTypeEnum {
    /** 差旅用车 */
    TRAVEL("1");

    private final String code;

    CarTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
