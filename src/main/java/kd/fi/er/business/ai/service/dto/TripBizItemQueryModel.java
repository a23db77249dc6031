/*
 * Identifies one travel bill, by ID and entity type, whose business items are to be mapped.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 差旅单据映射业务事项的查询条件
 */
public class TripBizItemQueryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据ID */
    private Long billId;

    /** 单据类型标识，空时为差旅报销单（卡片式） */
    private String entityType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * The entity type is stored as given, including null; the default bill type for an empty value
     * is not applied in this class.
     */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
