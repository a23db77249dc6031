package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 引入发票时的配置：发票币别、是否必须关联费用项目等，由导入方按组织与参数填好后放入发票上下文。
 */
public class InvoiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票币别 */
    private Long invoiceCurrencyId;
    /** 发票是否必须关联费用项目 */
    private boolean mustRelateExpenseItem;

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public boolean isMustRelateExpenseItem() {
        return mustRelateExpenseItem;
    }

    public void setMustRelateExpenseItem(boolean mustRelateExpenseItem) {
        this.mustRelateExpenseItem = mustRelateExpenseItem;
    }
}
