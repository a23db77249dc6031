/*
 * Adds passenger, ID number, seat grade, carrier number and trip to the common projection, writing
 * the carrier number under the key given at construction.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 交通票据（火车票、机票行程单等）的投影：通用字段之外加乘客、座次、行程与车次/航班号
 */
public class TransportInvoiceResponseProjector extends InvoiceResponseProjector {

    /** 车次/航班号在发票 JSON 中的字段：trainNum 或 flightNum */
    private final String numberKey;

    public TransportInvoiceResponseProjector(String numberKey) {
        this.numberKey = numberKey;
    }

    @Override
    protected void projectSpecial(InvoiceEntryBO bo, Map<String, Object> json) {
        put(json, "passengerName", bo.getPassengerName());
        put(json, "customerIdentityNum", bo.getCustomerIDNumber());
        put(json, "seatGrade", bo.getSeatGrade());
        put(json, numberKey, bo.getFlightTrainNums());
        // Trip is written when either end is known, and a missing end becomes empty text: from
        // "Beijing" with no destination gives "Beijing - ".
        if (bo.getFrom() != null || bo.getTo() != null) {
            put(json, "trip", (bo.getFrom() == null ? "" : bo.getFrom()) + " - " + (bo.getTo() == null ? "" : bo.getTo()));
        }
    }
}
