/*
 * Holds the lookup criteria for mapping invoices to business items: cost company, company, cost
 * department, department and applier, plus a list of invoice serial numbers. Every field is a
 * boxed value or a list and stays null until set, because the class applies no defaults.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票映射业务事项的查询条件：人员组织与发票流水号
 */
public class InvoiceMappingItemQueryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 费用承担公司ID */
    private Long costCompanyId;

    /** 公司ID */
    private Long companyId;

    /** 费用承担部门ID */
    private Long costDeptId;

    /** 部门ID */
    private Long deptId;

    /** 申请人ID */
    private Long applierId;

    /** 发票流水号 */
    private List<String> serialNos;

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    /**
     * The serial number list is stored and returned by reference, so one query can cover several
     * invoices, and later edits to the caller's list show up here.
     */
    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
