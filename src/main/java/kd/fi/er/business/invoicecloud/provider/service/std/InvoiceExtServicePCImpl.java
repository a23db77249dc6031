/*
 * Builds the iframe parameters for the invoice cloud's PC pages on the new gateway. Four methods
 * pass a fixed page key and the request as given to XhInvoiceServiceHelper.getIframeParam. Only
 * the unbind page reads the view proxy, and it fills the bill and entity into the request before
 * that call. The keys match those of InvoiceServiceForPCImpl.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * PC 端内嵌发票云页面的参数（新网关）：页面地址由发票云按页面与请求给出
 */
public class InvoiceExtServicePCImpl implements InvoiceExtServicePc {

    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.getIframeParam("pc/import", reqParam);
    }

    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.getIframeParam("pc/view", reqParam);
    }

    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // Reuses the import request type; only the key "pc/attachdelete" sets this page apart from
        // the import page.
        return XhInvoiceServiceHelper.getIframeParam("pc/attachdelete", reqParam);
    }

    @Override
    public IframeParam getInvoiceUnbindUrl(InvoiceUnbindUrlReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // 解绑请求不带参数：单据取自页面
        reqParam.setBillId(APIHelper.getBillNoCachedInCloud(view.getModel().getDataEntity()));
        // Both fields are filled before getIframeParam because the request object is what the
        // helper receives. Any billId or entityId the caller set is overwritten. The bill value is
        // what APIHelper.getBillNoCachedInCloud returns for the view model's current data entity.
        reqParam.setEntityId(view.getEntityId());
        return XhInvoiceServiceHelper.getIframeParam("pc/unbind", reqParam);
    }

    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView view) throws InvoiceCloudException {
        // Edit page, key "pc/edit".
        return XhInvoiceServiceHelper.getIframeParam("pc/edit", reqParam);
    }
}
