package kd.fi.er.business.invoicecloud.v2;

import kd.fi.er.common.model.invoice.InvoiceConfig;

/**
 * 引入发票的上下文：本次引入的配置、缓存的数据库数据（发票类型等）以及补录、映射费用项目等标记。
 */
public class InvoiceContext {

    /** 引入配置，新建上下文即有一份默认配置 */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();
    /** 本次引入用到的数据库数据 */
    private final DBCache dbCache = new DBCache();
    /** 是否补录发票 */
    private boolean supplement;
    /** 是否映射费用项目 */
    private boolean mapExpenseItem;

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public DBCache getDbCache() {
        return dbCache;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }
}
