/*
 * The document a billing-pool record is created for: bill id, entry id, entity number and bill
 * number; it becomes the pool's first relation row.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;

/**
 * 账单池生成模型-关联单据
 */
public class PoolRelationModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 来源单据ID */
    private Long relBillId;

    /** 来源单据分录ID */
    private Long relEntryId;

    /** 实体编码 */
    private String entityId;

    /** 关联单据编号 */
    private String relbills;

    public Long getRelBillId() {
        return relBillId;
    }

    public void setRelBillId(Long relBillId) {
        this.relBillId = relBillId;
    }

    public Long getRelEntryId() {
        return relEntryId;
    }

    public void setRelEntryId(Long relEntryId) {
        this.relEntryId = relEntryId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRelbills() {
        return relbills;
    }

    public void setRelbills(String relbills) {
        this.relbills = relbills;
    }
}
