/*
 * The operation record of a bill that is sent to the invoice cloud with an invoice status switch.
 * UpdateInvoiceStatusParam holds one as billOperation; the switch services take it from their
 * parameter map as given.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 单据操作记录信息
 */
public class BillOperationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
