/*
 * Normalizes air itineraries by running the shared transport mapping, then taking the flight
 * number as the flight/train field and clearing the goods name.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 机票行程单标准化器（10、28）：起飞时间取出发时间，航班车次取航班号，货物名称固定为空。
 */
public class AirTicketNormalizer extends AbstractTransportNormalizer {

    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        return vo.getDepartureTime();
    }

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapTransportInfo(vo, bo, context);
        bo.setFlightTrainNums(org.apache.commons.lang3.StringUtils.defaultIfBlank(vo.getFlightNum(), ""));
        // This runs after the shared mapping, so any goods name written earlier is replaced by an
        // empty string.
        bo.setInvoiceGoodsName("");
    }
}
