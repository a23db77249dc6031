/*
 * Pairs two check states with string codes that getValue returns: UNCHECK gives "0" and NOT_OK
 * gives "2".
 */
package kd.fi.er.common.model.invoice;

/**
 * 发票查验状态
 */
public enum CheckStatus {
    /** 未查验 */
    UNCHECK("0"),
    /** 查验不通过 */
    NOT_OK("2");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
