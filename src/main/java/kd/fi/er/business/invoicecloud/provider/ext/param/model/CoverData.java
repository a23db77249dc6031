/*
 * Serializable holder for a bill cover: its number, its type, and its content as a base64 string.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import java.io.Serializable;

/**
 * 单据封面：封面编号、类型与 base64 内容
 */
public class CoverData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 封面编号 */
    private String coveNo;
    /** 封面类型 */
    private String coveType;
    /** 封面内容（base64） */
    private String base64;

    public String getCoveNo() {
        return coveNo;
    }

    public void setCoveNo(String coveNo) {
        this.coveNo = coveNo;
    }

    public String getCoveType() {
        return coveType;
    }

    public void setCoveType(String coveType) {
        this.coveType = coveType;
    }

    /**
     * Returns the base64 text as stored; nothing here encodes or decodes it.
     */
    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
