/*
 * Serializable input for changing a bill's applicant. It carries only identifiers and does no
 * lookup, validation or department defaulting itself.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 变更申请人入参：按单据内码（billId）或已打开页面（pageId）定位单据，formId 为单据标识，
 * newApplierId 为新申请人，deptId 为新申请人的部门（可空，为空时取其主岗部门）
 */
public class ChangeApplierReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据内码
     */
    private Long billId;

    /**
     * 已打开单据页面的 pageId，未传 billId 时使用
     */
    private String pageId;

    /**
     * 单据标识
     */
    private String formId;

    /**
     * 新申请人内码
     */
    private Long newApplierId;

    /**
     * 新申请人的部门内码
     */
    private Long deptId;

    public Long getBillId() {
        return billId;
    }

    /**
     * Boxed, so null means no bill id was given. According to the field comments, pageId is used
     * in that case.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getNewApplierId() {
        return newApplierId;
    }

    public void setNewApplierId(Long newApplierId) {
        this.newApplierId = newApplierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    /**
     * Null is allowed. According to the class comment, the new applicant's primary department is
     * then used.
     */
    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }
}
