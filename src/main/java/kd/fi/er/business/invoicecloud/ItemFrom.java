/*
 * Maps each expense entry source to the string code stored in the itemfrom field; the codes are 0,
 * 1 and 3.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细行的来源（字段 itemfrom）
 */
public enum ItemFrom {
    /** 手工录入 */
    Manual("0"),
    /** 发票云（与 InvoiceFrom.InvoiceCloud 取值相同） */
    InvoiceCloud("1"),
    /** 商旅业务（商旅订单生成的明细行写入 "3"） */
    TripBusiness("3");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
