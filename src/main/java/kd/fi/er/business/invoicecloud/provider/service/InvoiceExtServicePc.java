package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * PC 端内嵌发票云页面的参数（新网关）
 */
public interface InvoiceExtServicePc {

    /**
     * 导入发票页面
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * 查看发票页面
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * 删除附件页面
     */
    IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * 解绑发票页面（单据取自页面）
     */
    IframeParam getInvoiceUnbindUrl(InvoiceUnbindUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;

    /**
     * 编辑发票页面
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException;
}
