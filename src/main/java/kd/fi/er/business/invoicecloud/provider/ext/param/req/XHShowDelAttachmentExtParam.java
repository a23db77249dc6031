/*
 * Bundles everything needed to open the attachment page: the requesting view, form ids for the
 * page and its parent, the status, the display mode, the page parameters, the close callback, a
 * caption and the callback keys. Unlike the other requests in this package it does not implement
 * Serializable, and it holds live objects such as the view and the callback, so it cannot go
 * through Java serialization as a whole. All accessors store and return references as they are,
 * with no defaults, so every field starts null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

/**
 * 移动端打开发票云附件页面的参数（扩展版）
 */
public class XHShowDelAttachmentExtParam {

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 发起的页面 */
    private kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView formView;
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

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    public kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView getFormView() {
        return formView;
    }

    /**
     * Keeps the view reference, so the request stays tied to that view for as long as the object
     * is held.
     */
    public void setFormView(kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView formView) {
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

    /**
     * There is no default display mode; a null here is passed on unchanged.
     */
    public void setShowType(kd.bos.form.ShowType showType) {
        this.showType = showType;
    }

    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    /**
     * Stores the caller's map itself, so entries added to it afterwards are seen through this
     * object; null stays null.
     */
    public void setCustomParam(java.util.Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public kd.bos.form.CloseCallBack getCallBack() {
        return callBack;
    }

    /**
     * The callback is held as is, and nothing here checks that it is set.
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
