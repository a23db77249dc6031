/*
 * Serializable request parameter for automatic invoice queries; it carries no fields.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 自动查询发票的请求参数
 */
public class AutoQueryInvoiceReqParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
