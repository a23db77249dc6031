/*
 * Names write-off modes by the code kept in the parameter or bill; ORGI_WO's code is 1.
 */
package kd.fi.er.business.daily.reimburse;

/**
 * 冲销方式（费用参数 er010、单据的冲借款方式）
 */
public enum WriteOffTypeEnum {
    /** 按原币冲销 */
    ORGI_WO("1");

    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
