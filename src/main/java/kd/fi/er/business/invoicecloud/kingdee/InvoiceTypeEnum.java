package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云的发票类型编码
 */
public enum InvoiceTypeEnum {
    /** 出租车票 */
    key_8("8"),
    /** 其他发票，未知类型按此处理 */
    key_11("11"),
    /** 税收完税证明 */
    key_19("19");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
