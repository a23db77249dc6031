/*
 * Maps invoice cloud type codes to constants. getByValue falls back to key_11 for any unlisted
 * code.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云的发票类型编码
 */
public enum InvoiceTypeEnum {
    /** 出租车票 */
    key_8("8"),
    /** 火车票 */
    key_9("9"),
    /** 航空运输电子客票行程单 */
    key_10("10"),
    /** 其他发票，未知类型按此处理 */
    key_11("11"),
    /** 税收完税证明 */
    key_19("19"),
    /** 船票 */
    key_20("20"),
    /** 电子发票（航空运输电子客票行程单） */
    key_28("28"),
    /** 电子发票（铁路电子客票） */
    key_29("29");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 编码对应的类型；空编码或未知编码按其他发票（key_11）处理
     */
    public static InvoiceTypeEnum getByValue(String value) {
        for (InvoiceTypeEnum type : values()) {
            // Comparing from the constant's side means a null code does not throw. Null, "7" or
            // "30" all yield key_11.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return key_11;
    }
}
