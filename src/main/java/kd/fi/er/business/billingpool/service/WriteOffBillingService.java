/*
 * Runs a write-off or its reversal against one billing-pool record and persists the outcome.
 * validate loads the pool record and its earlier write-off records once, derives this call's
 * executed amounts into the shared writeOffInfo, and runs WriteOffValidate. The amount and status
 * write-backs then mutate the pool entity held in writeOffInfo. Finally, one transaction saves a
 * write-off record and either deletes the pool record, saves it, or saves it and reverses its pool
 * links. validate must precede executeWriteBack, which doWriteBack guarantees.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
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
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 票池单据冲销
 */
public final class WriteOffBillingService extends AbstractBillingWriteBackService
{
    /**
     * Entity name given to the DAO for loading pool records and their write-off history.
     */
    private static final String ENTITYNAME = "er_billingpool";

    private IBillingPoolDao billingDao;
    private BillingWrtieBackArgs writeOffArgs;
    /**
     * State shared with the validator and both write-back classes: the loaded pool entity, the
     * computed executed amounts, the direction flag and the target action.
     */
    private WriteOffBillingInfo writeOffInfo;

    /**
     * Extension point whose implementations may append extra field names to the pool query in
     * fillWriteOffInfo.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy =
            PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class, 
            "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);

    /**
     * Builds the info holder and a default DAO immediately, so setBillingDao can only replace the
     * DAO after construction and before validate.
     */
    public WriteOffBillingService(BillingWrtieBackArgs writeOffArgs)
    {
        this.writeOffArgs = writeOffArgs;
        initService();
    }

    private void initService()
    {
        writeOffInfo = new WriteOffBillingInfo(writeOffArgs);
        billingDao = new BillingPoolDaoImpl(ENTITYNAME);
    }

    public void validate()
    {
        fillWriteOffInfo();// 校验的时候已将单据查出,避免执行时重复查询
        new WriteOffValidate(writeOffInfo).doValidate();
    }

    private void fillWriteOffInfo()
    {
        // A null total amount means the pool record has not been loaded yet, so calling validate
        // again (doWriteBack calls it too) skips the repeated queries.
        if (writeOffInfo.getTotalAmt() == null)
        {
            List<DynamicObject> histroyRecord = getHistroyRecord(writeOffArgs.getBillingid(), writeOffArgs.gettEntryid());
            // Every executed amount starts from the sum of the same field over earlier write-off
            // records for this billing id and target entry; the reimbursed amount is subtracted
            // while the in/out and offset amounts are added.
            writeOffInfo.setExecAmount(calcExecAmount(histroyRecord, writeOffArgs.getPoolreimburseamount(), "execAmount", WriteBackType.Lessen));
            writeOffInfo.setExecInOutAmount(calcExecAmount(histroyRecord, writeOffArgs.getInoutamount(), "execinOutAmount", WriteBackType.Add));
            writeOffInfo.setExecOffsetAmount(calcExecAmount(histroyRecord, writeOffArgs.getOffsetamount(), "execOffsetAmount", WriteBackType.Add));
            writeOffInfo.setReasonfortransferout(calcStr(writeOffArgs.getReasonfortransferout(), WriteBackType.Cover));
            writeOffInfo.setNodeductionreason(calcStr(writeOffArgs.getNodeductionreason(), WriteBackType.Cover));
            writeOffInfo.setOffsetexpense(writeOffArgs.isOffset_invoice());
            // Only the first configuration for the accounting org is used; when none exists the
            // config model stays unset.
            List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.getAccountOrg());
            if(!billingPoolConfigModels.isEmpty()){
                writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
            }
            // Held in an AtomicReference so the lambda below can replace the string while the
            // variable stays effectively final.
            AtomicReference<String> selectProperties = new AtomicReference<>("invoiceno,billstatus,invoicecurrency,"
                    + "oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,"
                    + "reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,"
                    + "relbill,relbilltype,voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid,relbills,"
                    + "issmallreim,nodeductionreason,"
                    + "invoicefrom,bizitem.immediatereim");
            beforeParamPreparePluginProxy.callReplace(plugin -> {
                IBeforeHandleBillPoolParamPrepare prepare = (IBeforeHandleBillPoolParamPrepare)plugin;
                Map<String, Object> extMap = writeOffArgs.getExtMap();
                // The plugin's return value is appended directly after the base list, which ends
                // without a comma, so it must supply its own leading separator.
                selectProperties.set(selectProperties + prepare.prepareSelectPropertiesBeforeAmountBack(extMap));
                return null;
            });
            
            // A missing pool record aborts with KDBizException before any validation or write-back
            // runs.
            DynamicObject billing = billingDao.queryOne(selectProperties.get(), writeOffArgs.getBillingid());
            if (billing == null)
            {
                throw new KDBizException("billingid not found");
            }
            writeOffInfo.setDataEntity(billing);
            writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));
            writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
            writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));
            writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
        }
    }

    /**
     * A forward write-off passes the given text through; a reversal always yields an empty string,
     * which clears the value on the pool.
     */
    private String calcStr(String reasonfortransferout, WriteBackType cover)
    {
        if (writeOffInfo.isForward())
        {
            return reasonfortransferout;
        }
        return "";
    }

    /**
     * Example: earlier records hold 30 and 20, so the sum is 50 and is negated to -50. Forward
     * with amount 10 gives -60 for Lessen and -40 for Add. A reversal returns -50, the negation of
     * everything executed so far. Empty history sums to zero, and any other WriteBackType returns
     * null.
     */
    private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord, BigDecimal amount, String execAmountField, WriteBackType writeBackType)
    {
        // 以历史冲销记录中已执行的金额为基础计算本次执行金额
        BigDecimal execAmt = null;
        BigDecimal hasExcAmount = histroyRecord.stream().map(v -> v.getBigDecimal(execAmountField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (WriteBackType.Lessen == writeBackType)
        {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward())
            {
                execAmt = hasExcAmount.subtract(amount);
            }
            else
            {
                execAmt = hasExcAmount;
            }
        }
        else if (WriteBackType.Add == writeBackType)
        {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward())
            {
                execAmt = hasExcAmount.add(amount);
            }
            else
            {
                execAmt = hasExcAmount;
            }
        }
        return execAmt;
    }

    /**
     * The record is built only after the write-backs, so it captures the executed amounts computed
     * during validate.
     */
    public void doWriteBack()
    {
        // 参数校验、执行金额准备
        this.validate();
        // 执行回写
        this.executeWriteBack();

        // 构建回写记录
        DynamicObject record = buildRecord();

        // 记录日志信息
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE, String.valueOf(writeOffInfo.getWriteOffArgs().getBillingid()),
                "WriteOffBillingService", JSONObject.toJSONString(writeOffInfo.getLogInfo()));

        // Any exception marks the transaction for rollback and is rethrown, so the write-off
        // record and the pool change commit or fail together.
        try (TXHandle txHandle = TX.required())
        {
            try
            {
                // 保存回写记录
                SaveServiceHelper.save(new DynamicObject[] {record});
                // 保存票池
                if (writeOffInfo.isNeedDelete())
                {
                    // 删除票池数据
                    OperateOption operateOption = OperateOption.create();
                    // These option variables are passed to the delete operation as strings; their
                    // effect depends on that operation's handlers.
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", 
                            "er_billingpool", new Object[]{writeOffInfo.getWriteOffArgs().getBillingid()}, operateOption);
                    if(!operationResult.isSuccess()){
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        // Detail messages are joined without a separator, and the operation's
                        // overall message is used when the details are empty; the thrown exception
                        // rolls back the record save.
                        String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage()).collect(Collectors.joining());
                        if(StringUtils.isEmpty(errorMsg)){
                            errorMsg = operationResult.getMessage();
                        }
                        throw new KDBizException(errorMsg);
                    }
                }
                else
                {
                    // Both branches save the pool entity; an INVALID or UNAUDIT target action
                    // additionally reverses the links for this billing id inside the same
                    // transaction.
                    if(writeOffInfo.getPoolTargetAction() != WriteOffBillingInfo.PoolTargetAction.INVALID &&
                            writeOffInfo.getPoolTargetAction() != WriteOffBillingInfo.PoolTargetAction.UNAUDIT)
                    {
                        SaveServiceHelper.save(new DynamicObject[] {(DynamicObject)writeOffInfo.getDataEntity()});
                    }
                    else{
                        SaveServiceHelper.save(new DynamicObject[] {(DynamicObject)writeOffInfo.getDataEntity()});
                        // 作废/反审核，则走反写操作
                        BillingPoolTargetActionExecutor.reversePools(Collections.singletonList(writeOffInfo.getWriteOffArgs().getBillingid()));
                    }
                }
            }
            catch (Exception ex)
            {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Stores the caller's raw arguments alongside the computed executed amounts. For a reversal,
     * the transfer-out reason is stored here as given even though the pool receives an empty
     * string.
     */
    private DynamicObject buildRecord()
    {
        DynamicObject writeOffRecord = BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
        writeOffRecord.set("billingid", writeOffInfo.getWriteOffArgs().getBillingid());
        writeOffRecord.set("tEntryid", writeOffInfo.getWriteOffArgs().gettEntryid());
        writeOffRecord.set("tid", writeOffInfo.getWriteOffArgs().getTid());
        // 实体类型
        writeOffRecord.set("entitytype", writeOffInfo.getWriteOffArgs().getEntityType());
        // 操作类型
        writeOffRecord.set("operateType", writeOffInfo.getWriteOffArgs().getOperateType());
        // 操作人
        writeOffRecord.set("creator", writeOffInfo.getWriteOffArgs().getCreator());
        // 单据编号
        writeOffRecord.set("billno", writeOffInfo.getWriteOffArgs().getBillno());
        // 币种
        writeOffRecord.set("currency", writeOffInfo.getWriteOffArgs().getCurrency());
        writeOffRecord.set("poolReimburseAmount", writeOffInfo.getWriteOffArgs().getPoolreimburseamount());
        writeOffRecord.set("inoutAmount", writeOffInfo.getWriteOffArgs().getInoutamount());
        writeOffRecord.set("offsetAmount", writeOffInfo.getWriteOffArgs().getOffsetamount());
        // 发票转出原因
        writeOffRecord.set("reasonForTransferout", writeOffInfo.getWriteOffArgs().getReasonfortransferout());
        // 本次执行金额
        writeOffRecord.set("execAmount", writeOffInfo.getExecAmount());
        writeOffRecord.set("execinoutamount", writeOffInfo.getExecInOutAmount());
        writeOffRecord.set("execoffsetamount", writeOffInfo.getExecOffsetAmount());
        return writeOffRecord;
    }

    /**
     * History is matched on both the billing id and the target entry id, so each entry's
     * write-offs accumulate separately.
     */
    private List<DynamicObject> getHistroyRecord(Long billingid, Long tentryid)
    {
        return billingDao.queryHistoryWriteOffRecord(billingid, tentryid);
    }

    /**
     * Replaces the DAO created in initService; it must be called before validate to affect the
     * pool and history queries.
     */
    protected void setBillingDao(IBillingPoolDao billingDao)
    {
        this.billingDao = billingDao;
    }

    /**
     * The amount write-back runs before the status write-back, and both mutate the same
     * writeOffInfo and pool entity.
     */
    private void executeWriteBack()
    {
        new WriteOffWriteBack(writeOffInfo).doWriteBack();
        // 修改票池单据状态
        new BillingStatusWriteBack(writeOffInfo).doWriteBack();
    }
}
