/*
 * Normalizes electronic invoices with the shared mapping chain and joined item goods names,
 * without the default's seat-grade step.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 电子发票标准化器（1 增值税电子普通发票、26 数电普票）：公共映射后拼接明细名称，没有座位等级。
 */
public class ElectronicInvoiceNormalizer extends DefaultInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapSharedInfo(vo, bo, context);
        mapGoodsName(vo, bo);
    }
}
