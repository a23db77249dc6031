/*
 * Request input that names billing pool records by id, the target bill type and the applier and
 * organisation ids for a reimbursement, all as nullable boxed ids or lists. No field is checked or
 * defaulted here, so any of them can be null when read.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

public class BillingPoolReimburseReqModel implements Serializable {

    /**费用池id列表*/
    private List<Long> billingPoolIds;

    /**目标单据类型*/
    private String targetEntityId;

    /**
     * References of type ApplyBillRef, kept as the caller's list without copying. Null and an
     * empty list are both possible and are not told apart here.
     */
    private List<ApplyBillRef> applyBillRefs;

    /**单据ID*/
    private Long billId;
    /**报销人*/
    private Long applierId;
    /**报销部门*/
    private Long deptId;
    /**报销公司*/
    private Long companyId;
    /**承担公司*/
    private Long costCompanyId;


    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public List<ApplyBillRef> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<ApplyBillRef> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }

    /**
     * Boxed Long ids such as this one stay null until set, so reading them into a long without a
     * null check throws NullPointerException.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
