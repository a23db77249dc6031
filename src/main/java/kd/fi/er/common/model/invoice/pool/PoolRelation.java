/*
 * One saved billing-pool record as reported back to the creator: the pool's id, bill number and
 * cost company, and the document (bill id and entry id) it was created for, when it has one.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;

/**
 * 账单与来源单据的关联
 */
public class PoolRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 账单ID */
    private Long poolId;
    /** 账单编号 */
    private String poolBillNo;
    /** 费用承担公司 */
    private Long costCompanyId;
    /** 来源单据ID */
    private Long billId;
    /** 来源单据分录ID */
    private Long entryId;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getPoolBillNo() {
        return poolBillNo;
    }

    public void setPoolBillNo(String poolBillNo) {
        this.poolBillNo = poolBillNo;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
