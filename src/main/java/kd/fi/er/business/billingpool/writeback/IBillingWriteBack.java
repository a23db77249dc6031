/*
 * One step that writes a document operation back onto billing-pool records. calcRelBills keeps
 * the pool's head summary of its links in step with its relation rows: relbill lists the bill
 * numbers and relbilltype the entity types of the linked documents, each once, in row order,
 * joined by commas; a pool without rows gets empty texts.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单池回写
 */
public interface IBillingWriteBack {

    void doWriteBack();

    /**
     * 按关联分录重算账单表头的关联单据编号和关联单据类型
     *
     * @param billingPool   账单
     * @param voucherEntity 关联分录
     */
    default void calcRelBills(DynamicObject billingPool, DynamicObjectCollection voucherEntity) {
        Set<String> billNos = new LinkedHashSet<>();
        Set<String> billTypes = new LinkedHashSet<>();
        if (voucherEntity != null) {
            for (DynamicObject relation : voucherEntity) {
                String billNo = relation.getString("relbills");
                if (StringUtils.isNotBlank(billNo)) {
                    billNos.add(billNo);
                }
                String entityId = relation.getString("entityid");
                if (StringUtils.isNotBlank(entityId)) {
                    billTypes.add(entityId);
                }
            }
        }
        billingPool.set("relbill", String.join(",", billNos));
        billingPool.set("relbilltype", String.join(",", billTypes));
    }
}
