/*
 * Maps an amount control method code, A to E, to its localized display name. getName scans the
 * constants in declaration order and returns the name of the first one whose code equals the
 * argument.
 */
package kd.fi.er.business.amount.report.bean;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报销额度管控方式（费用项目的 reimburseamountctlmethod）的显示名称
 */
public enum AmountControlTypeName {

    ACCUMULATIVE("A", "按累计", "AmountControlTypeName_0"),
    MONTHLY("B", "按自然月", "AmountControlTypeName_1"),
    YEARLY("C", "按自然年", "AmountControlTypeName_2"),
    MONTHLY_AND_INDEX("D", "按自然月（指标）", "AmountControlTypeName_3"),
    QUARTERLY("E", "按自然季度", "AmountControlTypeName_4");

    private final String value;
    private final String name;
    private final String resId;

    AmountControlTypeName(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    /**
     * 管控方式编码对应的名称；编码未知时为空串
     */
    public static String getName(String value) {
        // A null or unmatched code ends the loop without a match, because value.equals(null) is
        // false, so the result is the empty string.
        for (AmountControlTypeName type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resId, "fi-er-business");
            }
        }
        return "";
    }
}
