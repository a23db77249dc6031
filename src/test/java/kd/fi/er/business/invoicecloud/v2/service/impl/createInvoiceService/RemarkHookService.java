/*
 * Implements the before-create and after-create invoice hooks for tests. Before each head or item
 * fill, it appends " before@" and the row index to a remark or goods name that starts with
 * "hook:". After the fill, it throws an IllegalStateException when that text asks to fail. Entries
 * without the prefix pass through all four methods unchanged.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * An extension as a customer would register it (META-INF/services of the test classpath). It acts
 * only on invoices whose remark starts with "hook:": before the fill it appends the row index the
 * import gives, after the fill it rejects a remark that asks for it ("hook:fail").
 */
public class RemarkHookService implements IBeforeCreateInvoiceInfoService, IAfterCreateInvoiceInfoService {

    /**
     * Null-safe prefix test shared by the two head-entry hooks; the item hooks test goodsName
     * inline.
     */
    private static boolean hooked(InvoiceEntryBO bo) {
        return bo.getRemark_Invoice() != null && bo.getRemark_Invoice().startsWith("hook:");
    }

    @Override
    public void beforeCreateInvoiceEntry(InvoiceContextProxy invoiceContext, DataModelProxy dataModel,
            InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        if (hooked(invoiceEntryBO)) {
            // Changes the entry object itself, so the fill that follows writes the suffixed
            // remark: "hook:办公" at row 1 becomes "hook:办公 before@1".
            invoiceEntryBO.setRemark_Invoice(invoiceEntryBO.getRemark_Invoice() + " before@" + rowIndex);
        }
    }

    @Override
    public void beforeCreateInvoiceItemEntry(InvoiceContextProxy invoiceContext, DataModelProxy dataModel,
            InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        if (invoiceItemEntryBO.getGoodsName() != null && invoiceItemEntryBO.getGoodsName().startsWith("hook:")) {
            invoiceItemEntryBO.setGoodsName(invoiceItemEntryBO.getGoodsName() + " before@" + rowIndex);
        }
    }

    @Override
    public void afterCreateInvoiceEntry(InvoiceContextProxy invoiceContext, AfterDataModelProxy dataModel,
            InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        // Runs after the before hook, so the remark already ends in " before@n"; contains still
        // finds "fail" anywhere after the prefix.
        if (hooked(invoiceEntryBO) && invoiceEntryBO.getRemark_Invoice().contains("fail")) {
            throw new IllegalStateException("拒绝发票 " + invoiceEntryBO.getInvoiceNo());
        }
    }

    @Override
    public void afterCreateInvoiceItemEntry(InvoiceContextProxy invoiceContext, AfterDataModelProxy dataModel,
            InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // startsWith("hook:fail") still matches after the before hook, since that hook only
        // appends to the goods name.
        if (invoiceItemEntryBO.getGoodsName() != null && invoiceItemEntryBO.getGoodsName().startsWith("hook:fail")) {
            throw new IllegalStateException("拒绝发票明细 " + invoiceItemEntryBO.getInvoiceNo_item());
        }
    }
}
