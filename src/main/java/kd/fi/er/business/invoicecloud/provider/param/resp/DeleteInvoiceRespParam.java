/*
 * Serializable reply with an error code and a description, both strings set and read through plain
 * accessors.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;

/**
 * 解除发票与单据关联的应答：errcode 为 "0000" 表示成功
 */
public class DeleteInvoiceRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误码 */
    private String errcode;
    /** 说明 */
    private String description;

    /**
     * Returns the code as a string; compare it with equals, not ==.
     */
    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
