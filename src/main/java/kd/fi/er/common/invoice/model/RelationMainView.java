package kd.fi.er.common.invoice.model;

/**
 * 查看发票与费用关联关系的视角
 */
public enum RelationMainView {
    /** 以费用行为主：一条费用行关联的发票 */
    VIEW_EXPENSE,
    /** 以发票行为主：一张发票关联的费用行 */
    VIEW_INVOICE
}
