/*
 * Builds the iframe parameters for the invoice cloud's PC pages on the old gateway. Most methods
 * pass a fixed page key and the request as given to XhInvoiceServiceHelper.getIframeParam. The
 * unbind page instead first fills the bill and entity from the form view into the request. The
 * page keys match the new-gateway InvoiceExtServicePCImpl.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * PC 端内嵌发票云页面的参数（旧网关）：页面地址由发票云按页面与请求给出
 */
public class InvoiceServiceForPCImpl implements InvoiceServiceForPC {

    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView view) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.getIframeParam("pc/import", reqParam);
    }

    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam reqParam, IFormView view) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.getIframeParam("pc/view", reqParam);
    }

    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView view) throws InvoiceCloudException {
        // Takes the import request type; only the key "pc/attachdelete" tells this page apart from
        // the import page.
        return XhInvoiceServiceHelper.getIframeParam("pc/attachdelete", reqParam);
    }

    @Override
    public IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam reqParam, IFormView view) throws InvoiceCloudException {
        // 解绑请求不带参数：单据取自页面
        reqParam.setBillId(APIHelper.getBillNoCachedInCloud(view.getModel().getDataEntity()));
        // Both fields are set before getIframeParam because the helper reads them from the
        // request. Caller-set values are overwritten. The bill value is what
        // APIHelper.getBillNoCachedInCloud returns for the view model's current data entity.
        reqParam.setEntityId(view.getEntityId());
        return XhInvoiceServiceHelper.getIframeParam("pc/unbind", reqParam);
    }

    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam reqParam, IFormView view) throws InvoiceCloudException {
        // Edit page, key "pc/edit".
        return XhInvoiceServiceHelper.getIframeParam("pc/edit", reqParam);
    }
}
