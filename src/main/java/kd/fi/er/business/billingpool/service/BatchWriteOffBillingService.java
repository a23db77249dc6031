/*
 * Applies a batch of write-back arguments to billing-pool records. The arguments are grouped by
 * billing id into WriteOffBillingInfo objects. Each group is filled with its pool record, its
 * config and the amounts to execute, worked out from earlier write-off history. The groups are
 * then validated, written back and saved in one transaction. validate() and doWriteBack() share
 * the grouped map and the hasInit flag, so the fill step runs only once whichever is called first.
 * The first argument's operate type sets the direction for the whole batch, and the direction
 * decides the executed amounts and the reason strings that are carried over.
 */
package kd.fi.er.business.billingpool.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.billingpool.validate.WriteOffValidate;
import kd.fi.er.business.billingpool.writeback.BillingStatusWriteBack;
import kd.fi.er.business.billingpool.writeback.WriteOffWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 支持多条写回单据
 **/
public final class BatchWriteOffBillingService extends AbstractBillingWriteBackService {
    /**
     * Entity name passed to billingDao. Every pool query and history query below goes through it.
     */
    private static final String ENTITYNAME = "er_billingpool";
    private IBillingPoolDao billingDao;

    /**
     * The raw argument list in its given order. fillWriteOffInfo reads every entry id from it, and
     * reads the plugin extMap from its first element only.
     */
    private final List<BillingWrtieBackArgs> writeOffArgs;
    /**
     * Keyed by billing id. Each value collects every argument that carries that id.
     */
    private Map<Long, WriteOffBillingInfo> writeOffInfoMap;

    /**
     * 保证即使写回和校验同时使用，这里也只会执行一次
     */
    private boolean hasInit = false;

    /**
     * Set once in the constructor from the first argument only. Every group in the batch then
     * follows that one direction in calcStr and calcExecAmount.
     */
    private boolean isForward = false;
    /**
     * Extension point whose plugins may append extra properties to the pool query in
     * fillWriteOffInfo.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy =
        PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class, "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);

    /**
     * A null list fails in initService. An empty list leaves the map empty and isForward false, so
     * the later steps do nothing per group.
     */
    public BatchWriteOffBillingService(List<BillingWrtieBackArgs> writeOffArgs) {
        this.writeOffArgs = writeOffArgs;

        initService();
        if (!writeOffArgs.isEmpty())
            isForward = WriteOffBillingInfo.forwardOperateType(writeOffArgs.get(0).getOperateType());
    }

    private void initService() {

        // Groups the arguments by billing id. For example, arguments with ids 1, 2, 1 give {1:
        // [a0, a2], 2: [a1]}, keeping order inside a group. The order of groups follows the
        // HashMap.
        writeOffInfoMap = Maps.newHashMapWithExpectedSize(writeOffArgs.size());
        for (BillingWrtieBackArgs writeOffArg : writeOffArgs) {
            WriteOffBillingInfo writeOffBillingInfo = writeOffInfoMap.get(writeOffArg.getBillingid());
            if (writeOffBillingInfo != null){
                writeOffBillingInfo.getWriteOffArgList().add(writeOffArg);
            }else {
                writeOffInfoMap.put(writeOffArg.getBillingid(), new WriteOffBillingInfo(writeOffArg));
            }
        }
        billingDao = new BillingPoolDaoImpl(ENTITYNAME);
    }

    /**
     * Fills the groups first, then runs WriteOffValidate on each one. The first exception it
     * throws stops the remaining groups.
     */
    public void validate() {
        fillWriteOffInfo();

        for (Iterator<Map.Entry<Long, WriteOffBillingInfo>> iterator = writeOffInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, WriteOffBillingInfo> entry = iterator.next();
            new WriteOffValidate(entry.getValue()).doValidate();
        }
    }

    private void fillWriteOffInfo() {
        // The flag is set before any work is done. If a fill throws, a later call returns here
        // without filling again.
        if (hasInit)
            return;
        else
            hasInit = true;

        Set<Long> billingIds = writeOffInfoMap.keySet();
        // Entry ids are collected across all billings. The history query therefore returns every
        // combination, and matchHistoryRecordInMemory narrows it back to exact pairs.
        Collection<Long> tEntryIds = writeOffArgs.stream().map(BillingWrtieBackArgs::gettEntryid).collect(Collectors.toList());
        List<DynamicObject> allHistoryRecord = getHistroyRecord(billingIds, tEntryIds);

        // An AtomicReference lets the lambda below replace the string. Plugin output is appended
        // with no separator added here, so the plugin must supply its own leading comma.
        AtomicReference<String> selectProperties = new AtomicReference<>("invoiceno,billstatus,invoicecurrency,oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,"
            + "reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype,voucherentity.relentryid,"
            + "voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid,relbills,issmallreim,nodeductionreason,invoicefrom,bizitem.immediatereim");
        // Only the first argument's extMap is handed to the plugins, even when the batch spans
        // several billings.
        beforeParamPreparePluginProxy.callReplace(plugin -> {
            if (writeOffArgs.size() > 0) {
                Map<String, Object> extMap = writeOffArgs.get(0).getExtMap();
                selectProperties.set(selectProperties + plugin.prepareSelectPropertiesBeforeAmountBack(extMap));
            }
            return null;
        });

        // One query loads every pool in the batch. Each group then picks its own pool with
        // matchBillingInMemory instead of querying again.
        DynamicObject[] billingDyns = billingDao.query(selectProperties.get(), new QFilter[] {new QFilter("id", "in", billingIds)});
        for (Map.Entry<Long, WriteOffBillingInfo> longWriteOffBillingInfoEntry : writeOffInfoMap.entrySet()) {
            WriteOffBillingInfo writeOffInfo = longWriteOffBillingInfoEntry.getValue();
            // This local shadows the field and holds only this group's arguments.
            List<BillingWrtieBackArgs> writeOffArgs = writeOffInfo.getWriteOffArgList();

            // The constructor always adds at least one argument to each group, so this skip only
            // matters if the list is emptied from outside.
            if (writeOffArgs.isEmpty())
                continue;

            //获取当前billingId 历史的单据
            List<DynamicObject> curHistoryRecord = matchHistoryRecordInMemory(allHistoryRecord, writeOffArgs);//con(billingid=？and tentryid in(?))

            // Reimbursement amounts use Lessen, while in/out and offset amounts use Add. See
            // calcExecAmount for a traced example.
            writeOffInfo.setExecAmount(calcExecAmount(curHistoryRecord
                    , writeOffArgs
                    , BillingWrtieBackArgs::getPoolreimburseamount
                    , "execAmount", WriteBackType.Lessen));
            writeOffInfo.setExecInOutAmount(calcExecAmount(curHistoryRecord
                    , writeOffArgs
                    , BillingWrtieBackArgs::getInoutamount
                    , "execinOutAmount", WriteBackType.Add));
            writeOffInfo.setExecOffsetAmount(calcExecAmount(curHistoryRecord
                    , writeOffArgs
                    , BillingWrtieBackArgs::getOffsetamount
                    , "execOffsetAmount", WriteBackType.Add));

            // Reasons are passed on only for forward batches. Any other batch stores an empty
            // string.
            writeOffInfo.setReasonfortransferout(calcStr(writeOffArgs.get(0).getReasonfortransferout()));
            writeOffInfo.setNodeductionreason(calcStr(writeOffArgs.get(0).getNodeductionreason()));
            // Unlike the reasons, the offset flag is copied whatever the direction.
            writeOffInfo.setOffsetexpense(writeOffArgs.get(0).isOffset_invoice());

            // Config is looked up by the first argument's account org, and only the first model
            // returned is kept. With no models, configModel stays null.
            List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.get(0).getAccountOrg());
            if (!billingPoolConfigModels.isEmpty()) {
                writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
            }

            DynamicObject billing = matchBillingInMemory(billingDyns, writeOffArgs.get(0).getBillingid());

            if (billing != null) {
                writeOffInfo.setDataEntity(billing);
                writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));

                writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
                writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));

                // The currency is stored as the primary key of the invoicecurrency reference.
                writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
            }
            else {
                // A missing pool aborts the whole fill. Groups already filled keep their values.
                throw new KDBizException(new ErrorCode("500", "billingid {%s} not found"), writeOffArgs.get(0).getBillingid());
            }

        }
    }

    /**
     * Linear scan comparing the Long id with each pool's primary key through equals. A key of a
     * different boxed type never matches, and the method returns null.
     */
    private DynamicObject matchBillingInMemory(DynamicObject[] billingDyns, Long billingid) {
        for (DynamicObject billing : billingDyns) {
            if (billingid.equals(billing.getPkValue()))
                return billing;
        }
        return null;
    }

    /**
     * The loop adds a record once for each argument that matches it. Two arguments with the same
     * billing id and entry id add the record twice, and its amount is then summed twice.
     */
    private List<DynamicObject> matchHistoryRecordInMemory(List<DynamicObject> allHistoryRecord, List<BillingWrtieBackArgs> writeOffArgs) {
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(8);
        for (DynamicObject record : allHistoryRecord) {
            for (BillingWrtieBackArgs writeBackArg : writeOffArgs) {
                if (writeBackArg.getBillingid().equals(record.get("billingid"))
                        && writeBackArg.gettEntryid().equals(record.get("tentryid")))
                    result.add(record);
            }
        }
        return result;
    }

    /**
     * Forward batches keep the given text. All others get an empty string, which is never null.
     */
    private String calcStr(String reasonfortransferout) {
        if (isForward) {
            return reasonfortransferout;
        }
        else {
            return "";
        }
    }

    /**
     * Sums the mapped argument amounts and the history field, then negates the history sum.
     * Example: arguments 30 and 20 make amount 50, and history 10 and -5 make 5, negated to -5.
     * Forward Lessen gives -5 - 50 = -55, and forward Add gives -5 + 50 = 45. A non-forward batch
     * gives -5 for either type. Cover matches neither branch and returns null.
     */
    private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord
            , List<BillingWrtieBackArgs> writeOffArgs
            , Function<BillingWrtieBackArgs, BigDecimal> mapper
            , String execAmountField
            , WriteBackType writeBackType) {
        // A null amount from the mapper throws in add. With no arguments, the sum is zero.
        BigDecimal amount = writeOffArgs.stream()
                .map(mapper)
                .reduce((a, b) -> a.add(b))
                .orElse(BigDecimal.ZERO);

        BigDecimal execAmt = null;

        // With no matching history, the sum is zero, so a first forward write-off yields -amount
        // for Lessen and +amount for Add.
        BigDecimal hasExcAmount =
                histroyRecord.stream()
                        .map(v -> v.getBigDecimal(execAmountField))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);

        //设置扣减入参
        if (WriteBackType.Lessen == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (isForward)
                execAmt = hasExcAmount.subtract(amount);
            else
                execAmt = hasExcAmount;
            //设置新增入参
        } else if (WriteBackType.Add == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (isForward)
                execAmt = hasExcAmount.add(amount);
            else
                execAmt = hasExcAmount;
        }
        return execAmt;
    }

    /**
     * The order matters. executeWriteBack changes the groups' entities and flags, and saveInfo
     * reads those flags to choose delete, reverse or update.
     */
    public void doWriteBack() {
        validate();
        executeWriteBack();
        saveInfo();
    }

    private void saveInfo() {
        // Records are built before the transaction opens, with one record for each argument.
        List<DynamicObject> records = buildRecords();
        List<Long> needDeleteBillingPKs = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size() / 2);
        List<Long> needInvalidBillingPKs = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size() / 4);
        List<Long> needUnauditBillingPKs = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size() / 4);
        List<Object> needUpdateBillings = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size() / 2);
        List<Object> needReverseBillings = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size() / 2);
        // needDelete is checked before the target action. A group whose action is DELETE or NONE,
        // with needDelete false, falls through to the update branch.
        for (Map.Entry<Long, WriteOffBillingInfo> longWriteOffBillingInfoEntry : writeOffInfoMap.entrySet()) {
            WriteOffBillingInfo writeOffInfo = longWriteOffBillingInfoEntry.getValue();
            if (writeOffInfo.isNeedDelete()) {
                // The first argument's billing id is the same as the map key of this group.
                needDeleteBillingPKs.add(writeOffInfo.getWriteOffArgList().get(0).getBillingid());
            } else if (writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.INVALID) {
                needInvalidBillingPKs.add(writeOffInfo.getWriteOffArgList().get(0).getBillingid());
                // Reversed pools are also saved with their written-back changes before the reverse
                // operations reload them.
                needReverseBillings.add(writeOffInfo.getDataEntity());
            } else if (writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.UNAUDIT) {
                needUnauditBillingPKs.add(writeOffInfo.getWriteOffArgList().get(0).getBillingid());
                needReverseBillings.add(writeOffInfo.getDataEntity());
            } else {
                // 更新
                needUpdateBillings.add(writeOffInfo.getDataEntity());
            }

        }

        // Everything runs under one transaction handle. Any exception marks it for rollback and is
        // rethrown, so records, deletes and saves are undone together.
        try (TXHandle h = TX.required()) {
            try {
                // 保存处理记录
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

                if (!needDeleteBillingPKs.isEmpty()) {
                    // Sets the option variables that the delete operation reads for its rights,
                    // data-permission and status checks.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "er_billingpool", needDeleteBillingPKs.toArray(), operateOption);
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        // Messages are joined with no separator. If they are all empty, the
                        // result's own message is used instead.
                        String errorMsg = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = operationResult.getMessage();
                        }
                        throw new KDBizException(errorMsg);
                    }
                }

                // Saved before reversal so that the reload inside reversePools sees the
                // written-back values.
                if (!needReverseBillings.isEmpty())
                    SaveServiceHelper.save(needReverseBillings.toArray(new DynamicObject[0]));
                //单据状态恢复为已审核，再执行撤销、提交、作废
                BillingPoolTargetActionExecutor.reversePools(needInvalidBillingPKs); //作废
                BillingPoolTargetActionExecutor.reversePools(needUnauditBillingPKs);//撤销
                // Updates run last, after every delete and reversal in the batch has succeeded.
                if (!needUpdateBillings.isEmpty())
                    SaveServiceHelper.save(needUpdateBillings.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Each record stores its own argument's amounts plus its group's executed amounts. For
     * example, two arguments on one billing both get that billing's single combined execAmount.
     */
    private List<DynamicObject> buildRecords() {
        List<DynamicObject> records = Lists.newArrayListWithExpectedSize(writeOffInfoMap.size());
        for (Map.Entry<Long, WriteOffBillingInfo> longWriteOffBillingInfoEntry : writeOffInfoMap.entrySet()) {
            WriteOffBillingInfo writeOffInfo = longWriteOffBillingInfoEntry.getValue();
            List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
            for (BillingWrtieBackArgs writeBackArg : writeOffArgList) {
                DynamicObject writeOffRecord = BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
                writeOffRecord.set("billingid", writeBackArg.getBillingid());
                writeOffRecord.set("tEntryid", writeBackArg.gettEntryid());
                writeOffRecord.set("tid", writeBackArg.getTid());
                writeOffRecord.set("entitytype", writeBackArg.getEntityType());
                writeOffRecord.set("operateType", writeBackArg.getOperateType());
                writeOffRecord.set("creator", writeBackArg.getCreator());
                writeOffRecord.set("billno", writeBackArg.getBillno());
                writeOffRecord.set("currency", writeBackArg.getCurrency());
                writeOffRecord.set("poolReimburseAmount", writeBackArg.getPoolreimburseamount());
                writeOffRecord.set("inoutAmount", writeBackArg.getInoutamount());
                writeOffRecord.set("offsetAmount", writeBackArg.getOffsetamount());
                writeOffRecord.set("reasonForTransferout", writeBackArg.getReasonfortransferout());


                writeOffRecord.set("execAmount", writeOffInfo.getExecAmount());
                writeOffRecord.set("execinoutamount", writeOffInfo.getExecInOutAmount());
                writeOffRecord.set("execoffsetamount", writeOffInfo.getExecOffsetAmount());
                records.add(writeOffRecord);
            }

        }
        return records;
    }

    /**
     * Delegates to the DAO. Filtering by exact billing and entry pair happens later, in memory.
     */
    private List<DynamicObject> getHistroyRecord(Collection<Long> billingIds, Collection<Long> tEntryIds) {
        return billingDao.queryHistoryWriteOffRecord(billingIds, tEntryIds);
    }


    /**
     * For each group, the amount write-back runs before the status write-back, so the status step
     * sees the amounts already applied.
     */
    private void executeWriteBack() {
        for (Iterator<Map.Entry<Long, WriteOffBillingInfo>> iterator = writeOffInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, WriteOffBillingInfo> entry = iterator.next();
            new WriteOffWriteBack( entry.getValue()).doWriteBack();
            new BillingStatusWriteBack( entry.getValue()).doWriteBack();
        }
    }

    /**
     * Only Add and Lessen are handled by calcExecAmount. Cover makes it return null. The numeric
     * value is not read in this class.
     */
    enum WriteBackType {
        Add(0),Lessen(1), Cover(2);
        WriteBackType(int value) {
            this.value = value;
        }
        final int value;
    }

}
