/*
 * Extended H5 all-invoices request that reuses every field of H5ShowAllInvoiceIframParam and adds
 * only its serial version.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;

/**
 * H5 查看单据全部发票页面的请求参数（扩展版，字段同 H5ShowAllInvoiceIframParam）
 */
public class H5ShowAllInvoiceIframeExtParam extends H5ShowAllInvoiceIframParam {

    private static final long serialVersionUID = 1L;
}
