/*
 * Carries the arguments for saving or deleting the links between one business document and its
 * billing-pool bills, as built by BillingPoolAPI for a save or delete group. Setters return this,
 * so all fields can be filled in one chain. The setters for the bill id list and the bill-to-entry
 * map replace null with an empty collection. getEntryIdByBillingId reads that map to find the
 * entry row for a given bill.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存单据关联账单入参
 *
 */
public class BillingSaveRelationArgs implements Serializable {
    private static final long serialVersionUID = -2929100608638794251L;

    /**
     * BillingPoolAPI fills this from the first argument of the group.
     */
    private Integer seq;

    /**
     * 账单ID
     */
    @BillingWrtieBackArgs.MustInput
    private List<Long> billingIds;

    /**
     * 单据ID
     */
    @BillingWrtieBackArgs.MustInput
    private Long tId;

    /**
     * 分录单据主键id, key: 账单id, value: 分录单据主键id
     */
    private Map<Long, Long> billingEntryIdMap;

    /**
     * 单据实体类型
     */
    @BillingWrtieBackArgs.MustInput
    private String entityType;

    /**
     * 单据编号
     *
     */
    private String billNo;

    /**
     * 操作类型
     * 枚举: save、delete
     */
    @BillingWrtieBackArgs.MustInput
    private String operateType;

    /**
     * BillingPoolAPI does not fill this field; it is set only through setCreator.
     */
    private Long creator;

    public Integer getSeq() {
        return seq;
    }

    public BillingSaveRelationArgs setSeq(Integer seq) {
        this.seq = seq;
        return this;
    }

    public List<Long> getBillingIds() {
        return billingIds;
    }

    public BillingSaveRelationArgs setBillingIds(List<Long> billingIds) {
        // Null becomes an empty list, so getBillingIds does not return null once this setter has
        // run; a non-null list is stored as given.
        this.billingIds = billingIds == null ? new ArrayList<>() : billingIds;
        return this;
    }

    public Long gettId() {
        return tId;
    }

    public BillingSaveRelationArgs settId(Long tId) {
        this.tId = tId;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public BillingSaveRelationArgs setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public BillingSaveRelationArgs setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getOperateType() {
        return operateType;
    }

    public BillingSaveRelationArgs setOperateType(String operateType) {
        this.operateType = operateType;
        return this;
    }

    public Long getCreator() {
        return creator;
    }

    public BillingSaveRelationArgs setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public Map<Long, Long> getBillingEntryIdMap() {
        return billingEntryIdMap;
    }

    public BillingSaveRelationArgs setBillingEntryIdMap(Map<Long, Long> billingEntryIdMap) {
        // Same null handling as setBillingIds: null becomes an empty map.
        this.billingEntryIdMap = billingEntryIdMap == null ? new HashMap<>(0) : billingEntryIdMap;
        return this;
    }

    public Long getEntryIdByBillingId(Long billingId) {
        // Returns null when the map was never set, the id is null, or the bill has no entry; e.g.
        // with the map {7→71}, id 7 gives 71 and id 8 gives null.
        if(billingEntryIdMap == null || billingId == null) {
            return null;
        }
        return this.billingEntryIdMap.get(billingId);
    }
}
