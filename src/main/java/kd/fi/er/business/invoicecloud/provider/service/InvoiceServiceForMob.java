package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 移动端内嵌发票云页面的参数（旧网关）
 */
public interface InvoiceServiceForMob {

    /**
     * 从发票包导入发票页面
     */
    IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * H5 查看发票页面
     */
    IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * H5 查看单据全部发票页面
     */
    IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 微信小程序查看发票页面
     */
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam reqParam, IFormView view) throws InvoiceCloudException;
}
