package kd.fi.er.common.model.invoice;

/**
 * 费用明细与发票的关联关系（费用:发票），按一行所在的关联组判断
 */
public enum ItemInvoiceRelationEnum {
    /** 一条费用对一张发票 */
    IsOneForOne,
    /** 一条费用对多张发票 */
    IsOneForN,
    /** 多条费用对一张发票 */
    IsNForOne,
    /** 多条费用对多张发票 */
    IsNForN
}
