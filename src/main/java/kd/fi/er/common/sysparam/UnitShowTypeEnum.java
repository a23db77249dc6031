/*
 * Maps the unit display mode to its stored parameter text; HEAD, stored as "1", is the only
 * constant.
 */
package kd.fi.er.common.sysparam;

/**
 * 往来单位的展示方式（费用参数 unitshowtype）
 */
public enum UnitShowTypeEnum {
    /** 总部视图：往来单位、往来类型在单据头展示，分录第一行的往来单位同步到单据头 */
    HEAD("1");

    private final String value;

    UnitShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
