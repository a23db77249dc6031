/*
 * Shared base for transport tickets: each subclass supplies where its carrier time comes from, and
 * mapTransportInfo runs the common mapping chain followed by carrier time and seat grade.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 交通票据（机票、火车票、船票）标准化器的基类：各票种自行给出承运时间的来源。
 */
public abstract class AbstractTransportNormalizer extends AbstractInvoiceNormalizer {

    /**
     * 票面上的承运（出发）时间，如 "14:30"。
     */
    protected abstract String getCarrierTime(InvoiceVO vo);

    /**
     * 承运时间写入表头，没有时为空串。
     */
    protected void mapCarrierTime(InvoiceVO vo, InvoiceEntryBO bo) {
        // A null or blank time becomes an empty string, so this field never holds null; a
        // departure time of "14:30" is written unchanged.
        bo.setAirTime(StringUtils.defaultIfBlank(getCarrierTime(vo), ""));
    }

    /**
     * 交通票据的公共映射：与火车票相同的 1~16 步，然后是座位等级。
     */
    protected void mapTransportInfo(InvoiceVO vo, InvoiceEntryBO bo,
            kd.fi.er.business.invoicecloud.v2.InvoiceContext context) {
        // Steps run in this fixed order on the same bo, so when two steps set one field the later
        // one wins; carrier time and seat grade come last.
        mapBasicInfo(vo, bo, context);
        mapAmountInfo(vo, bo);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapAirportFeeInfo(vo, bo);
        mapCurrencyInfo(vo, bo, context);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);
        mapCarrierTime(vo, bo);
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));
    }
}
