/*
 * Builds the iframe parameters for the invoice cloud's mobile pages on the new gateway. Each
 * method passes a fixed page key, together with the caller's request object as given, to
 * XhInvoiceServiceHelper.getIframeParam and returns what it gives back. The view proxy is accepted
 * but never read. The page keys are the same strings InvoiceServiceForMobImpl uses with the
 * old-gateway request types.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 移动端内嵌发票云页面的参数（新网关）：页面地址由发票云按页面与请求给出
 */
public class InvoiceExtServiceMobImpl implements InvoiceExtServiceMob {

    @Override
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // Key "mob/invoicepackage"; an InvoiceCloudException from the helper reaches the caller
        // unchanged.
        return XhInvoiceServiceHelper.getIframeParam("mob/invoicepackage", reqParam);
    }

    @Override
    public IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // Single-invoice H5 view, key "mob/h5view".
        return XhInvoiceServiceHelper.getIframeParam("mob/h5view", reqParam);
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframeParam(H5ShowAllInvoiceIframeExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // Differs from the single-invoice view only in the key "mob/h5viewall" and the request
        // type.
        return XhInvoiceServiceHelper.getIframeParam("mob/h5viewall", reqParam);
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // WeChat mini-program view, key "mob/wechatview".
        return XhInvoiceServiceHelper.getIframeParam("mob/wechatview", reqParam);
    }
}
