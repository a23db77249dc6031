/*
 * Normalizes ship tickets through the shared transport mapping, using the departure time as
 * carrier time (empty string when blank), then clears the goods name.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 船票标准化器（20）：开船时间取出发时间，票面没有时为空；货物名称固定为空。
 */
public class ShipTicketNormalizer extends AbstractTransportNormalizer {

    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        return vo.getDepartureTime();
    }

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapTransportInfo(vo, bo, context);
        bo.setInvoiceGoodsName("");
    }
}
