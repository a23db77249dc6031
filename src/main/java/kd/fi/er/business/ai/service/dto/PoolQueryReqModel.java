/*
 * Holds three optional lists, serial numbers, pool bill numbers and pool IDs, used as lookup
 * criteria for billing pool records.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 账单池查询条件（至少一项不为空）
 */
public class PoolQueryReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private List<String> serialNos;

    /** 账单池单据编号 */
    private List<String> billNos;

    /** 账单池ID */
    private List<Long> poolIds;

    /**
     * The class does not enforce the at-least-one rule itself. All three lists start null, so a
     * new instance has no criteria until a setter is called.
     */
    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public List<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }

    public List<Long> getPoolIds() {
        return poolIds;
    }

    public void setPoolIds(List<Long> poolIds) {
        this.poolIds = poolIds;
    }
}
