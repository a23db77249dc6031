/*
 * Keeps the voucherentity relation rows of loaded billing-pool entities in step with a saved bill
 * identified by tId. In the forward direction, pools listed in getBillingIds get a row for tId
 * added or refreshed, and the other loaded pools lose theirs. In reverse, the tId row is removed
 * from every loaded pool. Pools left unlinked are marked in the shared needDelete map when they
 * are expense-synced or have invoicefrom "9" with an immediatereim bizitem. calcRelBills runs on
 * every pool after its rows change.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.SaveRelationInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 单据关联票池后，回写票池状态，如已占用
 */
public class BillingSaveStatusWriteBack implements IBillingWriteBack
{
    private static final Log log = LogFactory.getLog(BillingSaveStatusWriteBack.class);
    private SaveRelationInfo saveRelationInfo;

    public BillingSaveStatusWriteBack(SaveRelationInfo saveRelationInfo)
    {
        this.saveRelationInfo = saveRelationInfo;
    }

    @Override
    public void doWriteBack()
    {
        DynamicObject[] dataEntity = (DynamicObject[])saveRelationInfo.getDataEntity();
        List<Long> downStreamBillingIds = saveRelationInfo.getSaveRelationArgs().getBillingIds();
        // Returns early only when no pool entities are loaded and no billing ids are requested.
        if ((dataEntity == null || dataEntity.length == 0) && (CollectionUtils.isEmpty(downStreamBillingIds) ))
        {
            log.info("the billing database hasn't this bill data");
            return;
        }

        // tId is the bill id stored as relbillid in each relation row and is matched by value.
        Long tId = saveRelationInfo.getSaveRelationArgs().gettId();
        if (saveRelationInfo.isForward())
        {
            for (DynamicObject billingPool : dataEntity)
            {
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // A loaded pool missing from the requested ids is one the bill no longer links to,
                // so its row for tId is dropped.
                if (!downStreamBillingIds.contains(billingPool.getPkValue()))
                {
                    // Removes only the first row whose relbillid equals tId; breaking right after
                    // remove avoids iterating over shifted indices.
                    for (int index = 0; index < voucherEntity.size(); index++)
                    {
                        DynamicObject relation = (DynamicObject)voucherEntity.get(index);
                        Long relBillId = relation.getLong("relbillid");
                        if (tId.compareTo(relBillId) == 0)
                        {
                            voucherEntity.remove(index);
                            break;
                        }
                    }
                    tryMarkDeleteForLingjiPool(billingPool, voucherEntity);
                }
                else
                {
                    // An existing row for tId is refreshed in place; otherwise a new row is added,
                    // so this path never creates a second row for the same bill.
                    boolean hasRelation =
                            voucherEntity.stream().anyMatch(voucher -> tId == (long)voucher.getLong("relbillid"));
                    Long billingId = (Long)billingPool.getPkValue();
                    if (hasRelation)
                    {
                        updateRelation(voucherEntity, billingId);
                    }
                    else
                    {
                        addRelation(voucherEntity, billingId);
                    }
                }
                calcRelBills(billingPool, voucherEntity);
            }
        }
        else
        {
            for (DynamicObject billingPool : dataEntity)
            {
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // A reversal removes the tId row from every loaded pool, whether or not it was
                // requested.
                for (int index = 0; index < voucherEntity.size(); index++)
                {
                    DynamicObject relation = (DynamicObject)voucherEntity.get(index);
                    Long relBillId = relation.getLong("relbillid");
                    if (tId.compareTo(relBillId) == 0)
                    {
                        voucherEntity.remove(index);
                        break;
                    }
                }
                // An expense-synced pool with no rows left is marked for deletion; an id of 0
                // marks an unsaved entity and is skipped.
                if (voucherEntity == null || voucherEntity.isEmpty())
                {
                    // 费用同步生成的票池在无关联单据时删除
                    boolean isExpenseSync = billingPool.getBoolean("isexpensesync");
                    if (isExpenseSync)
                    {
                        long id = billingPool.getLong("id");
                        if (id != 0)
                        {
                            saveRelationInfo.getNeedDelete().put(id, true);
                        }
                    }
                }

                long poolId = billingPool.getLong("id");
                // Pools already marked are not evaluated again.
                if (poolId != 0 && !saveRelationInfo.getNeedDelete().containsKey(poolId))
                {
                    String invoiceFrom = billingPool.getString("invoicefrom");
                    DynamicObject bizitem = billingPool.getDynamicObject("bizitem");
                    boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
                    boolean isMutilReimburse = billingPool.getBoolean("ismutilreimburse");

                    // 来源为9且立即报销的票池，非多次报销或已无关联时删除
                    if ("9".equals(invoiceFrom) && isImmediateReim)
                    {
                        // A pool that is not multi-reimburse is marked even if other rows remain;
                        // a multi-reimburse pool is marked only once it has no rows.
                        if (!isMutilReimburse || voucherEntity == null || voucherEntity.isEmpty())
                        {
                            saveRelationInfo.getNeedDelete().put(poolId, true);
                        }
                    }
                }
                calcRelBills(billingPool, voucherEntity);
            }
        }
    }

    /**
     * The new row takes the entry id mapped to this billing id, along with the bill's tId, entity
     * type and bill number.
     */
    private void addRelation(DynamicObjectCollection voucherEntity, Long billingId)
    {
        DynamicObject addNew = voucherEntity.addNew();
        addNew.set("relbillid", saveRelationInfo.getSaveRelationArgs().gettId());
        addNew.set("relentryid", saveRelationInfo.getSaveRelationArgs().getEntryIdByBillingId(billingId));
        addNew.set("entityid", saveRelationInfo.getSaveRelationArgs().getEntityType());
        addNew.set("relbills", saveRelationInfo.getSaveRelationArgs().getBillNo());
    }

    /**
     * Rewrites every row whose relbillid equals tId with the current entry id, entity type and
     * bill number.
     */
    private void updateRelation(DynamicObjectCollection voucherEntity, Long billingId)
    {
        Long billId = saveRelationInfo.getSaveRelationArgs().gettId();
        for (DynamicObject relation : voucherEntity)
        {
            long relBillId = relation.getLong("relbillid");
            if (relBillId == billId)
            {
                relation.set("relbillid", billId);
                relation.set("relentryid", saveRelationInfo.getSaveRelationArgs().getEntryIdByBillingId(billingId));
                relation.set("entityid", saveRelationInfo.getSaveRelationArgs().getEntityType());
                relation.set("relbills", saveRelationInfo.getSaveRelationArgs().getBillNo());
            }
        }
    }

    /**
     * Forward-path counterpart of the reverse rule, except that it marks the pool only when no
     * rows remain, whatever its ismutilreimburse value. The checks run in order: unsaved id,
     * already marked, rows remaining, invoicefrom "9", immediatereim on the bizitem.
     */
    private void tryMarkDeleteForLingjiPool(DynamicObject billingPool,
            DynamicObjectCollection voucherEntity)
    {
        long poolId = billingPool.getLong("id");
        if (poolId == 0L)
        {
            return;
        }

        // 已标记删除则不重复处理
        if (saveRelationInfo.getNeedDelete().containsKey(poolId))
        {
            return;
        }

        // 仍有绑定关系则不删除
        if (voucherEntity != null && !voucherEntity.isEmpty())
        {
            return;
        }

        // 仅处理来源为9的票池
        String invoiceFrom = billingPool.getString("invoicefrom");
        if (!"9".equals(invoiceFrom))
        {
            return;
        }

        // 仅当对应事项类型为立即报销时删除
        DynamicObject bizitem = billingPool.getDynamicObject("bizitem");
        boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
        if (!isImmediateReim)
        {
            return;
        }

        saveRelationInfo.getNeedDelete().put(poolId, true);
    }
}
