/*
 * Enumerates invoice sources, each holding the string code that stored source values are compared
 * against.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票来源
 */
public enum InvoiceFrom {
    /** 发票云 */
    InvoiceCloud("1"),
    /** 商旅业务（与 ItemFrom.TripBusiness 取值相同） */
    TripBusiness("3"),
    /** 邮箱取票 */
    Email("4");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 来源值是否为本来源
     */
    public boolean equalsFrom(String from) {
        // A null argument gives false, not an exception.
        return value.equals(from);
    }
}
