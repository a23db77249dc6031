/*
 * Holds one attachment of a bill as the invoice cloud keeps it: number, name, address and type,
 * all as strings with plain accessors and no logic.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 单据在发票云的附件
 */
public class AttachVo implements Serializable {

    /**
     * Fixed at 1L, so Java serialization does not reject a stream when fields are only added or
     * removed; missing fields come back null.
     */
    private static final long serialVersionUID = 1L;

    /** 附件编号 */
    private String attachNo;
    /** 附件名称 */
    private String attachName;
    /** 附件地址 */
    private String attachUrl;
    /** 附件类型 */
    private String attachType;

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }
}
