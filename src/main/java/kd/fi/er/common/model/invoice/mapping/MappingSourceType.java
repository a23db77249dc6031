package kd.fi.er.common.model.invoice.mapping;

/**
 * 项目映射的来源
 */
public enum MappingSourceType {
    /** 发票明细 */
    INVOICE_ITEM
}
