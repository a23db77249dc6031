/*
 * Serializable request for the H5 invoice view, giving the receiving organisation and the serial
 * numbers of the invoices to show.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * H5 查看发票页面的请求参数
 */
public class H5ShowInvoiceIframeReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 收票组织id */
    private Long orgId;
    /** 发票流水号 */
    private java.util.List<String> serialNos;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Stores the list reference given, null included.
     */
    public void setSerialNos(java.util.List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
