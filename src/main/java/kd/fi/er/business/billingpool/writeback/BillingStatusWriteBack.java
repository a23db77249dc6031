/*
 * Writes the result of a reimbursement operation back onto a billing-pool ledger entity held by
 * WriteOffBillingInfo. On forward operations (submit, audit) it sets billstatus, adds or refreshes
 * the current document's voucherentity link row and syncs mail-invoice status. On reverse
 * operations it trims the links, picks a new billstatus, and may instead flag the ledger for
 * deletion or for a pool target action. doWriteBack is the only entry point. The needDelete and
 * poolTargetAction flags are only set here, and mail-invoice sync on the reverse path is skipped
 * once either has been decided.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;
import kd.fi.er.business.mailinvoice.MailInvoiceReimburseStatusSyncService;

public class BillingStatusWriteBack implements IBillingWriteBack {

    /**
     * Shared state for the whole write-back: supplies the ledger entity, the triggering
     * operation's args and the full arg list, and receives the needDelete and pool target action
     * flags.
     */
    private WriteOffBillingInfo writeOffInfo = null;

    public BillingStatusWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doWriteBack() {
        // Forward operations other than submit or audit leave billstatus unchanged but still
        // update the link rows and sync mail status.
        if (this.writeOffInfo.isForward()) {
            DynamicObject dataEntity = (DynamicObject) this.writeOffInfo.getDataEntity();
            //小额报销单提交时待报销->报销中,审核时报销中直接->已报销
            //小额报销合并报销单伪提交待报销->报销中
            if ("submit".equals(writeOffInfo.getWriteOffArgs().getOperateType())
                    && !Boolean.TRUE.equals(this.writeOffInfo.isExpensesync())) {
                // On submit the status moves to J only when the write-back does not come from
                // expense sync; with expense sync the status is left as it is.
                dataEntity.set("billstatus", "J");
            } else if ("audit".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {
                //部分占用的就是报销中状态
                if (this.writeOffInfo.getWriteOffArgs().isMutilreimburse() && this.writeOffInfo.getUsedAmt().compareTo(this.writeOffInfo.getTotalAmt()) != 0) {
                    // A multi-reimbursement ledger whose usedAmt differs from totalAmt, e.g. 300
                    // used of 1000, stays at J; a full match, or any single-reimbursement ledger,
                    // goes to K.
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "K");
                }
            }
            // Runs after whichever status branch was taken, so every forward operation leaves a
            // link row for the triggering document.
            updateRelation(dataEntity);
            //报销单提交/审核时同步邮件发票状态
            syncMailInvoiceStatus(dataEntity);
        } else {
            DynamicObject dataEntity = (DynamicObject) this.writeOffInfo.getDataEntity();
            // relBills is taken from the link rows as they stand before any removal, and duplicate
            // relbillid values collapse into one.
            DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
            //当前报销单关联的台账
            Set<Long> relBills = voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet());

            if (this.writeOffInfo.isExpensesync()) {
                List<BillingWrtieBackArgs> writeOffArgList = this.writeOffInfo.getWriteOffArgList();
                // Removes every tid in the arg list. For example, links {10, 11} with args {10,
                // 11} leave nothing, so every linked document is gone and the ledger is flagged
                // for deletion instead of being given a status.
                writeOffArgList.stream().map(BillingWrtieBackArgs::getTid).collect(Collectors.toList()).forEach(relBills::remove);
                if (relBills.isEmpty()) {
                    //所有单据都被删除
                    this.writeOffInfo.setNeedDelete(true);
                } else {
                    // Only invalid removes the link row for the current tid. Other reverse
                    // operations keep the row, and the ledger goes to J because other documents
                    // still reference it.
                    if ("invalid".equals(this.writeOffInfo.getWriteOffArgs().getOperateType())) {
                        removeRelation(dataEntity);
                    }
                    dataEntity.set("billstatus", "J");
                }
            } else {
                // Without expense sync nothing is removed from relBills. More than one linked
                // document, e.g. {10, 11}, keeps J, while one link or none falls back to E.
                if (relBills.size() > 1) {
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "E");
                }
            }
            // The pool follow-up is considered only when no earlier step has already decided on
            // deletion or a target action.
            if (!this.writeOffInfo.isNeedDelete() && this.writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.NONE) {
                // 判断单据是否是失效、删除或未提交
                String opType = this.writeOffInfo.getWriteOffArgs().getOperateType();
                boolean concernedOp = "sup_delete".equals(opType)
                        || "invalid".equals(opType)
                        || "auditnotpass".equals(opType);
                if (concernedOp) {
                    // 判断是否为需求池来源
                    String invoiceFrom = dataEntity.getString("invoicefrom");
                    DynamicObject bizitem = dataEntity.getDynamicObject("bizitem");
                    // A missing bizitem counts as not immediate reimbursement.
                    boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
                    boolean isMutilReimburse = dataEntity.getBoolean("ismutilreimburse");
                    // 判断并随动将台账状态更新
                    if ("9".equals(invoiceFrom) && isImmediateReim) {
                        // 多次报销时，仅当台账只关联当前单据才随动台账状态
                        Set<Long> relBillsForCheck = new HashSet<>(voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet()));
                        // A fresh copy taken from the current link rows, so a row already dropped
                        // by removeRelation is not counted; an empty result means every remaining
                        // link belongs to this arg list.
                        writeOffInfo.getWriteOffArgList().stream().map(BillingWrtieBackArgs::getTid).forEach(relBillsForCheck::remove);
                        boolean onlyCurrentRelated = relBillsForCheck.isEmpty();
                        // Single-reimbursement ledgers always follow the document;
                        // multi-reimbursement ledgers follow only when no other document remains
                        // linked. invalid maps to INVALID, auditnotpass to UNAUDIT, and sup_delete
                        // to needDelete.
                        if (!isMutilReimburse || onlyCurrentRelated) {
                            if ("invalid".equals(opType)) {
                                this.writeOffInfo.setPoolTargetAction(WriteOffBillingInfo.PoolTargetAction.INVALID);
                            } else if ("auditnotpass".equals(opType)) {
                                // 走反审核逻辑
                                this.writeOffInfo.setPoolTargetAction(WriteOffBillingInfo.PoolTargetAction.UNAUDIT);
                            } else {
                                // 台账终态为已删除
                                this.writeOffInfo.setNeedDelete(true);
                            }
                        }
                    }
                }
            }
            //报销单删除/失效/未提交时同步邮件发票状态
            if (!this.writeOffInfo.isNeedDelete() && this.writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.NONE) {
                // Skipped when deletion or a pool target action was decided above.
                syncMailInvoiceStatus(dataEntity);
            }
        }
    }

    /**
     * Searches voucherentity for a row whose relbillid matches any tid in the arg list, stopping
     * at the first hit. A match only refreshes issmallreim. Otherwise a new row is filled from
     * getWriteOffArgs, the single current arg rather than the list. calcRelBills then recomputes
     * from the updated rows.
     */
    private void updateRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        boolean exist = false;
        DynamicObject voucherInfos = null;
        while (!exist && iterator.hasNext()) {
            voucherInfos = iterator.next();
            List<BillingWrtieBackArgs> writeOffArgList = this.writeOffInfo.getWriteOffArgList();
            for (BillingWrtieBackArgs writeBackArg : writeOffArgList) {
                if (writeBackArg.getTid().equals(voucherInfos.getLong("relbillid"))) {
                    exist = true;
                    break;
                }
            }
        }
        if (!exist) {
            DynamicObject addNew = voucherentity.addNew();
            addNew.set("relbillid", this.writeOffInfo.getWriteOffArgs().getTid());
            addNew.set("relentryid", this.writeOffInfo.getWriteOffArgs().gettEntryid());
            addNew.set("entityid", this.writeOffInfo.getWriteOffArgs().getEntityType());
            addNew.set("relbills", this.writeOffInfo.getWriteOffArgs().getBillno());
            addNew.set("issmallreim", this.writeOffInfo.getWriteOffArgs().isSmallReimburse());
        } else {
            // voucherInfos is the matching row here, because the loop exits as soon as exist
            // becomes true.
            voucherInfos.set("issmallreim", this.writeOffInfo.getWriteOffArgs().isSmallReimburse());
        }
        calcRelBills(dataEntity, voucherentity);
    }

    /**
     * Deletes every link row whose relbillid equals the current arg's tid, duplicates included. It
     * removes through the iterator so the collection can change while it is being traversed, then
     * recomputes through calcRelBills.
     */
    private void removeRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject voucherInfos = iterator.next();
            if (this.writeOffInfo.getWriteOffArgs().getTid().equals(voucherInfos.getLong("relbillid"))) {
                iterator.remove();
            }
        }
        calcRelBills(dataEntity, voucherentity);
    }

    /**
     * 按台账同步关联邮箱发票的报销状态，失败时仅记录日志
     *
     * @param dataEntity 台账
     */
    private void syncMailInvoiceStatus(DynamicObject dataEntity) {
        try {
            Long billingPoolId = dataEntity.getLong("id");
            new MailInvoiceReimburseStatusSyncService().syncMailStatusByPool(billingPoolId, dataEntity);
        } catch (Exception e) {
            LogFactory.getLog(BillingStatusWriteBack.class).warn("sync mail invoice status failed, billingPoolId={}",
                    dataEntity.getLong("id"), e);
        }
    }
}
