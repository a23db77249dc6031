package kd.fi.er.business.invoicecloud.provider.service;

/**
 * 新网关的公共发票云交互服务（二开可经 InvoiceServiceFactory 注册实现）
 */
public interface CommonInvoiceExtService {
}
