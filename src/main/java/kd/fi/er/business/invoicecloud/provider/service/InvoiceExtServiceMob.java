package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 移动端内嵌发票云页面的参数（新网关）
 */
public interface InvoiceExtServiceMob {

    /**
     * 从发票包导入发票页面
     */
    IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * H5 查看发票页面
     */
    IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * H5 查看单据全部发票页面
     */
    IframeParam getH5ShowAllInvoiceIframeParam(H5ShowAllInvoiceIframeExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * 微信小程序查看发票页面
     */
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;
}
