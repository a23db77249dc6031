/*
 * Serializable reply with an error code and a description, created empty or with both set by the
 * two-argument constructor.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;

/**
 * 保存凭证到发票云的应答：errcode 为 "0000" 表示成功，其他为错误码，description 为说明
 */
public class SaveVoucherResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errcode;
    private String description;

    /**
     * Leaves both fields null so they can be filled later through the setters.
     */
    public SaveVoucherResp() {
    }

    /**
     * Stores both values as passed, without checks.
     */
    public SaveVoucherResp(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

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
