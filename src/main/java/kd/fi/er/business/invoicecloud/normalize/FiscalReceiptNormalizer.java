/*
 * Normalizes fiscal receipts, which carry only a face amount: after the shared chain, tax is set
 * to 0 and the pre-tax amount is set equal to the total.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 定额发票标准化器（25）：票面只有面额，公共映射后税额固定为 0，不含税金额等于面额；明细名称拼接。
 */
public class FiscalReceiptNormalizer extends DefaultInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapSharedInfo(vo, bo, context);
        bo.setTotalAmount(ObjectUtils.defaultIfNull(vo.getTotalAmount(), BigDecimal.ZERO));
        bo.setTaxAmount(BigDecimal.ZERO);
        // This reads back from bo, so a null face value already turned into 0 gives 0 here; a face
        // value of 50 gives total 50, tax 0 and pre-tax 50.
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount());
        mapGoodsName(vo, bo);
    }
}
