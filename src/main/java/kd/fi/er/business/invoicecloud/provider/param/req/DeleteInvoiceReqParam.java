/*
 * Serializable request parameter for unbinding invoices from a bill; it holds no fields.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 解除发票与单据关联的请求参数
 */
public class DeleteInvoiceReqParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
