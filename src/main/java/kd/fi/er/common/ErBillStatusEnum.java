package kd.fi.er.common;

/**
 * 费用单据状态（billstatus 字段的取值）
 */
public enum ErBillStatusEnum {
    /** 暂存 */
    A,
    /** 等待付款 */
    E,
    /** 已付款 */
    G,
    /** 已关闭 */
    I
}
