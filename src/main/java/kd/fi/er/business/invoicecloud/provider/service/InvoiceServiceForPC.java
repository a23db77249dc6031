package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * PC 端内嵌发票云页面的参数（旧网关）
 */
public interface InvoiceServiceForPC {

    /**
     * 导入发票页面
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 查看发票页面
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 删除附件页面
     */
    IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 解绑发票页面（单据取自页面）
     */
    IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 编辑发票页面
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam reqParam, IFormView view) throws InvoiceCloudException;
}
