/*
 * Serializable holder of a single page address string, set and read unchecked; if unset, getUrl
 * returns null.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;

/**
 * 内嵌（iframe）发票云页面的参数：页面地址
 */
public class IframeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页面地址 */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
