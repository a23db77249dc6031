package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;

/**
 * 与发票云往来的附件信息：附件编号，或附件名称、地址与类型
 */
public class AttachData implements Serializable {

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

    /**
     * 转为单据附件信息
     */
    public kd.fi.er.common.model.invoice.AttachVo toAttachVo_1() {
        kd.fi.er.common.model.invoice.AttachVo vo = new kd.fi.er.common.model.invoice.AttachVo();
        vo.setAttachNo(attachNo);
        vo.setAttachName(attachName);
        vo.setAttachUrl(attachUrl);
        vo.setAttachType(attachType);
        return vo;
    }
}
