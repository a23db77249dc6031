/*
 * Serializable request bean for preparing invoice classification. It carries the serial numbers to
 * classify, user and organization ids as strings, and an optional free-text expense hint. It does
 * no validation, parsing or defaulting itself: each setter stores exactly what it is given.
 */
package kd.fi.er.business.ai.service.classify;

import java.io.Serializable;
import java.util.List;

/**
 * 发票归类准备请求：待归类的发票、当前用户与组织信息（均为字符串ID，空的组织信息会被补全）及用户描述的费用意图
 */
public class ClassifyPrepareRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 待归类的发票流水号 */
    private List<String> serialNos;

    /** 当前用户ID */
    private String userId;

    /** 申请人ID，空或不大于0时取当前用户 */
    private String applierId;

    /** 部门ID */
    private String deptId;

    /** 费用承担部门ID */
    private String costDeptId;

    /** 公司ID */
    private String companyId;

    /** 费用承担公司ID */
    private String costCompanyId;

    /** 用户描述的费用意图，用于匹配业务事项名称或编码 */
    private String expenseHint;

    public List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * The list is kept by reference, not copied, so the caller's later changes to it are visible
     * here. Null and duplicates are accepted.
     */
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApplierId() {
        return applierId;
    }

    /**
     * Kept as a string without parsing, so a blank or non-numeric value is stored unchanged. The
     * field comment's "not greater than 0" rule is applied by whatever reads it.
     */
    public void setApplierId(String applierId) {
        this.applierId = applierId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(String costDeptId) {
        this.costDeptId = costDeptId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(String costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public String getExpenseHint() {
        return expenseHint;
    }

    /**
     * May be null. Nothing here trims or checks the text.
     */
    public void setExpenseHint(String expenseHint) {
        this.expenseHint = expenseHint;
    }
}
