/*
 * Extension service called by the invoice import just before it fills an invoice header row or an
 * invoice item row of the bill. An implementation may change the business object that is about
 * to be written; an exception it throws stops the import.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票信息生成前置服务（二开扩展）
 */
public interface IBeforeCreateInvoiceInfoService {

    /**
     * 生成发票信息分录行之前
     *
     * @param invoiceContext 引入上下文
     * @param dataModel      单据模型
     * @param invoiceEntryBO 待写入的发票表头
     * @param rowIndex       发票信息分录行号
     */
    void beforeCreateInvoiceEntry(InvoiceContextProxy invoiceContext, DataModelProxy dataModel,
            InvoiceEntryBO invoiceEntryBO, int rowIndex);

    /**
     * 生成发票明细分录行之前
     *
     * @param invoiceContext     引入上下文
     * @param dataModel          单据模型
     * @param invoiceItemEntryBO 待写入的发票明细
     * @param rowIndex           发票明细分录行号
     */
    void beforeCreateInvoiceItemEntry(InvoiceContextProxy invoiceContext, DataModelProxy dataModel,
            InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex);
}
