/*
 * Shares the bill status field key among the core expense bills.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 费用核心单据的公共字段标识
 */
public interface ErCoreBaseBill {
    String BILLSTATUS = "billstatus";
}
