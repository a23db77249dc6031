/*
 * Extension service called by the invoice import right after it has filled an invoice header row
 * or an invoice item row of the bill. An exception it throws stops the import.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票信息生成后置服务（二开扩展）
 */
public interface IAfterCreateInvoiceInfoService {

    /**
     * 生成发票信息分录行之后
     *
     * @param invoiceContext 引入上下文
     * @param dataModel      单据模型
     * @param invoiceEntryBO 已写入的发票表头
     * @param rowIndex       发票信息分录行号
     */
    void afterCreateInvoiceEntry(InvoiceContextProxy invoiceContext, AfterDataModelProxy dataModel,
            InvoiceEntryBO invoiceEntryBO, int rowIndex);

    /**
     * 生成发票明细分录行之后
     *
     * @param invoiceContext     引入上下文
     * @param dataModel          单据模型
     * @param invoiceItemEntryBO 已写入的发票明细
     * @param rowIndex           发票明细分录行号
     */
    void afterCreateInvoiceItemEntry(InvoiceContextProxy invoiceContext, AfterDataModelProxy dataModel,
            InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex);
}
