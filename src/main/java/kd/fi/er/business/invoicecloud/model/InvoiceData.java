/*
 * One invoice of a bill as sent to the invoice cloud. UpdateInvoiceStatusParam carries the list of
 * all invoices of the bill whose status is switched.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;

/**
 * 发票信息
 *
 */
public class InvoiceData implements Serializable {

    private static final long serialVersionUID = 1L;
}
