/*
 * State of one save-relation write-back: the arguments, the billing-pool entities loaded for them,
 * the direction (save links the document, delete unlinks it) and the ids of the pools that are
 * left without links and are to be deleted. BillingSaveStatusWriteBack changes the entities and
 * fills the delete map; BillingSaveRelationService saves and deletes from it.
 */
package kd.fi.er.business.billingpool.service;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;

/**
 * 单据关联账单回写信息
 */
public class SaveRelationInfo {
    private final BillingSaveRelationArgs saveRelationArgs;
    /**
     * The loaded er_billingpool entities, as a DynamicObject array.
     */
    private Object dataEntity;
    /**
     * key: 账单ID，value: 是否删除
     */
    private final Map<Long, Boolean> needDelete = new HashMap<>();

    public SaveRelationInfo(BillingSaveRelationArgs saveRelationArgs) {
        this.saveRelationArgs = saveRelationArgs;
    }

    public BillingSaveRelationArgs getSaveRelationArgs() {
        return saveRelationArgs;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * A save links the document to its pools; any other operate type (delete) unlinks it.
     */
    public boolean isForward() {
        return "save".equals(saveRelationArgs.getOperateType());
    }

    public Map<Long, Boolean> getNeedDelete() {
        return needDelete;
    }
}
