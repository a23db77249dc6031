/*
 * Extends the import-invoice iframe request with the calling plugin class and fire key used on
 * callback, plus a map in which a handler can return extra values.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;

/**
 * 导入发票页面的请求参数（扩展版）：在导入发票页面参数之外，带发起请求的插件与回调标识，以及调用方写入返回的扩展参数
 */
public class ImportInvoiceIframeUrlReqExtParam extends ImportInvoiceIframeUrlReqParam {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 扩展参数：调用方写入返回的 map */
    private final java.util.Map<String, Object> extParamMap = new java.util.HashMap<>();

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

    /**
     * The map is final and created per object, so it is never null; callers add or read entries on
     * the returned reference instead of replacing it.
     */
    public java.util.Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
