/*
 * Extended voucher info that adds no fields to SaveVoucherRequestParam.VoucherInfo and only fixes
 * its own serial version.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;

/**
 * 凭证信息（扩展版，字段同 SaveVoucherRequestParam.VoucherInfo）
 */
public class VoucherInfo extends SaveVoucherRequestParam.VoucherInfo {

    private static final long serialVersionUID = 1L;
}
