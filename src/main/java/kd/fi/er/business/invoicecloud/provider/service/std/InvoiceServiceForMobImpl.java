/*
 * Builds the iframe parameters for the invoice cloud's mobile pages on the old gateway. Each
 * method hands a fixed page key and the caller's request to XhInvoiceServiceHelper.getIframeParam
 * and returns its result. The form view is accepted but not read. The keys are the same strings
 * the new-gateway InvoiceExtServiceMobImpl uses.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 移动端内嵌发票云页面的参数（旧网关）：页面地址由发票云按页面与请求给出
 */
public class InvoiceServiceForMobImpl implements InvoiceServiceForMob {

    @Override
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam reqParam, IFormView view) throws InvoiceCloudException {
        // Key "mob/invoicepackage"; an InvoiceCloudException from the helper propagates unchanged.
        return XhInvoiceServiceHelper.getIframeParam("mob/invoicepackage", reqParam);
    }

    @Override
    public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam reqParam, IFormView view) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.getIframeParam("mob/h5view", reqParam);
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam reqParam, IFormView view) throws InvoiceCloudException {
        // Differs from the single-invoice view only in the key "mob/h5viewall" and the request
        // type.
        return XhInvoiceServiceHelper.getIframeParam("mob/h5viewall", reqParam);
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam reqParam, IFormView view) throws InvoiceCloudException {
        // WeChat mini-program view, key "mob/wechatview".
        return XhInvoiceServiceHelper.getIframeParam("mob/wechatview", reqParam);
    }
}
