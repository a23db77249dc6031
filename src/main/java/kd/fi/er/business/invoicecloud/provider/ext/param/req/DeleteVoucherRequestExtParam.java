/*
 * Extended delete-voucher request that inherits every field from DeleteVoucherRequestParam and
 * adds only its own serial version.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;

/**
 * 删除发票云中凭证关联的请求参数（扩展版，字段同 DeleteVoucherRequestParam）
 */
public class DeleteVoucherRequestExtParam extends DeleteVoucherRequestParam {

    private static final long serialVersionUID = 1L;
}
