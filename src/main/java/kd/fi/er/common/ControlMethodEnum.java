/*
 * Constants for the over-standard control setting; getTripStandardControlLevel matches trimmed
 * stored text against getValue.
 */
package kd.fi.er.common;

/**
 * 差旅标准超标的控制方式（费用参数 tripstandardcontrollevel 的取值）
 */
public enum ControlMethodEnum {
    /** 严格控制：超标不允许提交 */
    STRICT_CONTROL("1"),
    /** 超标说明控制：填写超标说明后允许提交 */
    DESC_CONTROL("2"),
    /** 提示控制：仅提示 */
    TIP_CONTROL("3");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
