/*
 * Serializable request for invoice recognition. It identifies a bill by id and entity name or,
 * when there is no bill, carries the applicant and organization ids directly. It also holds the
 * files to recognize.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票识别请求：单据（或无单据时的人员组织）与待识别的文件
 */
public class BillInvoiceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据ID，空或不大于0时按无单据识别 */
    private Long billId;

    /** 单据类型标识 */
    private String entityName;

    /** 待识别的文件 */
    private List<InvoiceFileModel> fileList;

    /** 申请人ID（无单据时） */
    private Long applierId;

    /** 部门ID（无单据时） */
    private Long deptId;

    /** 费用承担部门ID（无单据时） */
    private Long costDeptId;

    /** 公司ID（无单据时） */
    private Long companyId;

    /** 费用承担公司ID（无单据时） */
    private Long costCompanyId;

    public Long getBillId() {
        return billId;
    }

    /**
     * Boxed Long, so an unset bill id is null. According to the field comment, null or
     * non-positive values mean there is no bill.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<InvoiceFileModel> getFileList() {
        return fileList;
    }

    /**
     * The list is held by reference. This class neither copies it nor rejects null or empty lists.
     */
    public void setFileList(List<InvoiceFileModel> fileList) {
        this.fileList = fileList;
    }

    public Long getApplierId() {
        return applierId;
    }

    /**
     * The applicant, department and company ids are meaningful only when there is no bill. This
     * bean does not enforce that; it just stores them.
     */
    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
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
