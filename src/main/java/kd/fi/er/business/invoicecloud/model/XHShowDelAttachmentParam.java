/*
 * Mutable holder for one opening of the attachment page.
 * XhInvoiceServiceHelper.showDeleteAttachmentInMob asks formView to show the page, and
 * attachmentPage copies the other seven values onto a FormShowParameter. Nothing is validated or
 * defaulted, so a null value is passed on as null, and a null formView makes that call throw
 * NullPointerException.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 移动端打开发票云附件页面的参数
 */
public class XHShowDelAttachmentParam {

    /** 发起的页面 */
    private kd.bos.form.IFormView formView;
    /** 页面标识 */
    private String formId;
    /** 父页面标识 */
    private String parentFormId;
    /** 打开状态 */
    private kd.bos.bill.OperationStatus status;
    /** 打开方式 */
    private kd.bos.form.ShowType showType;
    /** 页面参数 */
    private java.util.Map<String, Object> customParam;
    /** 关闭回调 */
    private kd.bos.form.CloseCallBack callBack;
    /** 标题 */
    private String caption;

    public kd.bos.form.IFormView getFormView() {
        return formView;
    }

    public void setFormView(kd.bos.form.IFormView formView) {
        this.formView = formView;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public kd.bos.form.ShowType getShowType() {
        return showType;
    }

    public void setShowType(kd.bos.form.ShowType showType) {
        this.showType = showType;
    }

    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    /**
     * The map is stored as given, not copied, so changes the caller makes later still reach this
     * object before the page is opened.
     */
    public void setCustomParam(java.util.Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public kd.bos.form.CloseCallBack getCallBack() {
        return callBack;
    }

    /**
     * attachmentPage hands this to the page as its close callback, as it is, null included.
     */
    public void setCallBack(kd.bos.form.CloseCallBack callBack) {
        this.callBack = callBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
