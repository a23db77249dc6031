/*
 * Carries the four inputs needed to open the invoice cloud's invoice list page: the target form
 * id, the proxy view that starts the request, how the page is shown, and extra page parameters. It
 * is a plain mutable holder with no checks, so any field left unset stays null.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 打开发票云发票列表页面的参数
 */
public class XHShowInvoiceParam {

    /** 页面标识 */
    private String formId;
    /** 发起的页面 */
    private kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView formView;
    /** 打开方式 */
    private kd.bos.form.ShowType showType;
    /** 页面参数 */
    private java.util.Map<String, Object> customParams;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView getFormView() {
        return formView;
    }

    public void setFormView(kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView formView) {
        this.formView = formView;
    }

    public kd.bos.form.ShowType getShowType() {
        return showType;
    }

    public void setShowType(kd.bos.form.ShowType showType) {
        this.showType = showType;
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through this holder.
     */
    public void setCustomParams(java.util.Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
