package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;

/**
 * 新网关的公共发票云交互服务的标准实现
 */
public class CommonInvoiceExtServiceImpl implements CommonInvoiceExtService {
}
