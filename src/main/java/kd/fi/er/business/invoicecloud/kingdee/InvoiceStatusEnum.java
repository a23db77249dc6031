/*
 * Maps invoice usage states to the integer passed to the invoice cloud; save, with value 1, is the
 * only state.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票在发票云中的使用状态（切换发票状态时传给发票云的值）
 */
public enum InvoiceStatusEnum {
    /** 暂存：单据保存时占用发票，不回写发票云 */
    save(1);

    private final int value;

    InvoiceStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
