/*
 * The invoice import plugin of the public reimbursement bill, loaded by class name for the bill
 * form (ErAIUtils.InvoicePlugin). The public bill keeps its invoices and expense rows in the same
 * entries as the daily bill (InvoiceBillMappingType), and no import stage has a public
 * reimbursement variant, so it runs the daily plugin's stages in the same order.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin;

/**
 * 对公报销单导入发票（PC）：把发票云查到的发票写入当前单据的发票信息分录及发票明细分录
 */
public class ImportInvoiceForPubReimPCPlugin extends ImportInvoiceForDailyReimPCPlugin {
}
