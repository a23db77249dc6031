/*
 * Writes the links between one saved or deleted business document and its billing-pool records.
 * It loads the pools the document names together with the pools already linked to it, lets
 * BillingSaveStatusWriteBack add, refresh or remove the document's relation rows, then saves the
 * pools in one transaction and deletes those left without links that the write-back marked.
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.writeback.BillingSaveStatusWriteBack;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据保存/删除时回写账单关联关系
 */
public class BillingSaveRelationService {
    /**
     * The pool entity used both for loading and for the delete operation.
     */
    private static final String ENTITYNAME = "er_billingpool";

    /**
     * Shared with BillingSaveStatusWriteBack: this service puts the loaded pools into it, then
     * reads from it the pool ids marked for deletion.
     */
    private final SaveRelationInfo saveRelationInfo;

    public BillingSaveRelationService(BillingSaveRelationArgs saveRelationArgs) {
        this.saveRelationInfo = new SaveRelationInfo(saveRelationArgs);
    }

    public void doWriteBack() {
        BillingSaveRelationArgs args = saveRelationInfo.getSaveRelationArgs();
        // Validates before any query, so a missing required argument throws before anything is
        // loaded or saved.
        BillingWrtieBackArgs.checkMustInput(args);
        // 本次引用的账单 + 已关联当前单据的账单
        List<Long> billingIds = args.getBillingIds().stream().filter(Objects::nonNull).collect(Collectors.toList());
        // Also loads pools already linked to this document, so the write-back sees pools the
        // document no longer names.
        QFilter filter = new QFilter("voucherentity.relbillid", "=", args.gettId());
        // With ids 1 and 2 and document 9 the filter becomes id in (1,2) or relbillid = 9; with no
        // ids only linked pools are loaded, and no empty in list is built.
        if (!billingIds.isEmpty()) {
            filter = new QFilter("id", "in", billingIds).or(filter);
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load(ENTITYNAME,
                "id,isexpensesync,invoicefrom,bizitem,ismutilreimburse,relbill,relbilltype,voucherentity.relbillid,"
                        + "voucherentity.relentryid,voucherentity.entityid,voucherentity.relbills",
                new QFilter[] {filter});
        // Must come before the write-back, which changes these same objects in place.
        saveRelationInfo.setDataEntity(pools);
        new BillingSaveStatusWriteBack(saveRelationInfo).doWriteBack();

        List<DynamicObject> toSave = new ArrayList<>(pools.length);
        List<Object> toDelete = new ArrayList<>();
        for (DynamicObject pool : pools) {
            // A pool with no entry in the map, or false, is saved rather than deleted.
            if (Boolean.TRUE.equals(saveRelationInfo.getNeedDelete().get(pool.getLong("id")))) {
                toDelete.add(pool.getPkValue());
            } else {
                toSave.add(pool);
            }
        }
        // Save and delete run in one transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!toSave.isEmpty()) {
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                }
                if (!toDelete.isEmpty()) {
                    OperateOption option = OperateOption.create();
                    // Sets the variables named for skipping the right, data-permission and status
                    // checks on this delete.
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    option.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult result = OperationServiceHelper.executeOperate("delete", ENTITYNAME,
                            toDelete.toArray(), option);
                    if (!result.isSuccess()) {
                        String errorMsg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                                .collect(Collectors.joining());
                        // Joins all error and validation messages, falling back to the result's
                        // own message when there are none, and throws so the transaction rolls
                        // back.
                        throw new KDBizException(StringUtils.isEmpty(errorMsg) ? result.getMessage() : errorMsg);
                    }
                }
            } catch (Exception e) {
                // Marks the transaction for rollback so neither the saves nor the delete persist,
                // then rethrows the original exception.
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
