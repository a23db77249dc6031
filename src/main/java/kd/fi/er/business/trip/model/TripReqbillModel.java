/*
 * Plain holder for the organization ids used when a trip request bill is sent to a service
 * provider: company, cost-bearing company, department and cost-bearing department. Each field has
 * its own getter and setter and no default, so an unset id is null.
 */
package kd.fi.er.business.trip.model;

/**
 * 出差申请单同步给服务商时用到的组织信息：公司、费用承担公司、部门、费用承担部门
 */
public class TripReqbillModel {

    /** 公司 id */
    private Long companyId;
    /** 费用承担公司 id */
    private Long costCompanyId;
    /** 部门 id */
    private Long deptId;
    /** 费用承担部门 id */
    private Long costdeptId;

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

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    public void setCostdeptId(Long costdeptId) {
        this.costdeptId = costdeptId;
    }
}
