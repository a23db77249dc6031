/*
 * Serializable set of query conditions for billing pools awaiting clarification. Every field is a
 * list or a boxed type and defaults to null. Setters store values without checks.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 待澄清账单池的查询条件
 */
public class BillingPoolClarifyQueryReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据状态 */
    private List<String> billStatusList;

    /** 账单池ID */
    private List<Long> poolIds;

    /** 费用承担公司ID */
    private Long costCompanyId;

    /** 申请人ID，空时为当前用户 */
    private Long applierId;

    /** 项目负责人ID */
    private List<Long> stakeholderIds;

    /** 发票来源 */
    private List<String> invoiceFromList;

    /** 是否多次报销 */
    private Boolean multipleReimburseFlag;

    public List<String> getBillStatusList() {
        return billStatusList;
    }

    public void setBillStatusList(List<String> billStatusList) {
        this.billStatusList = billStatusList;
    }

    public List<Long> getPoolIds() {
        return poolIds;
    }

    public void setPoolIds(List<Long> poolIds) {
        this.poolIds = poolIds;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getApplierId() {
        return applierId;
    }

    /**
     * Boxed Long so that null can mean unset. The field comment says null stands for the current
     * user, but this bean does not resolve that itself.
     */
    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public List<Long> getStakeholderIds() {
        return stakeholderIds;
    }

    /**
     * Ids are kept in the list as given, including duplicates.
     */
    public void setStakeholderIds(List<Long> stakeholderIds) {
        this.stakeholderIds = stakeholderIds;
    }

    public List<String> getInvoiceFromList() {
        return invoiceFromList;
    }

    public void setInvoiceFromList(List<String> invoiceFromList) {
        this.invoiceFromList = invoiceFromList;
    }

    /**
     * Boolean, not boolean, so the getter can return null as well as true or false. Null is a
     * third state, distinct from false.
     */
    public Boolean getMultipleReimburseFlag() {
        return multipleReimburseFlag;
    }

    public void setMultipleReimburseFlag(Boolean multipleReimburseFlag) {
        this.multipleReimburseFlag = multipleReimburseFlag;
    }
}
