/*
 * Carries attachment fields inherited from AttachVo and can copy them into a fresh plain AttachVo,
 * so callers get the base type rather than this subclass.
 */
package kd.fi.er.common.model.invoice.xh;

import kd.fi.er.common.model.invoice.AttachVo;

/**
 * 与发票云往来的附件信息：附件编号，或附件名称、地址与类型（字段同单据附件信息 AttachVo）
 */
public class AttachData extends AttachVo {

    private static final long serialVersionUID = 1L;

    /**
     * 转为单据附件信息
     */
    public AttachVo toAttachVo_1() {
        AttachVo vo = new AttachVo();
        vo.setAttachNo(getAttachNo());
        vo.setAttachName(getAttachName());
        vo.setAttachUrl(getAttachUrl());
        vo.setAttachType(getAttachType());
        return vo;
    }
}
