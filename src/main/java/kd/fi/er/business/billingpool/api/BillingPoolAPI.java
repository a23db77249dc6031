/*
 * Writes business-document references back to the billing pool, or only checks them. execWriteOff
 * logs the incoming arguments, groups them by document id and then by operate type, and sends each
 * group down one of two paths. Save or delete builds a BillingSaveRelationArgs and runs
 * BillingSaveRelationService. Every other operate type runs a write-off service, either in batch
 * or per argument depending on a config flag. execWriteOffValidate runs only the per-argument
 * validity check and service validation, without writing anything back.
 */
package kd.fi.er.business.billingpool.api;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.BatchWriteOffBillingService;
import kd.fi.er.business.billingpool.service.BillingSaveRelationService;
import kd.fi.er.business.billingpool.service.WriteOffBillingService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 回写账单池对账接口
 *
 */
public class BillingPoolAPI {
    private static final Log log = LogFactory.getLog(BillingPoolAPI.class);

    /**
     * 业务单据生单校验、确认或删除时回写引用账单
     *
     * @param args 回写入参
     */
    public static void execWriteOff(List<BillingWrtieBackArgs> args) {
        // Null or empty input returns before anything is logged or written.
        if (CollectionUtils.isEmpty(args)) {
            return;
        }
        // The log entry is filed under the bill number of the first argument, even when the list
        // spans several documents.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE,args.get(0).getBillno(),
                ResManager.loadKDString("二次提交回写参数", "ER-D-348310", "fi-er-business"),
                JSONObject.toJSONString(args));
        log.info("二次提交回写参数："+ JSONObject.toJSONString(args));

        // Each document id is handled on its own, so arguments for different documents never share
        // one save or write-off call.
        Map<Long, List<BillingWrtieBackArgs>> args_groupTid = args.stream()
                .collect(Collectors.groupingBy(BillingWrtieBackArgs::getTid));
        Set<Map.Entry<Long, List<BillingWrtieBackArgs>>> entries_groupTid = args_groupTid.entrySet();
        for(Map.Entry<Long, List<BillingWrtieBackArgs>> entry_groupTid : entries_groupTid) {
            Long tId = entry_groupTid.getKey();
            List<BillingWrtieBackArgs> billArgs_groupTid = entry_groupTid.getValue();

            // Groups with a missing or zero document id are skipped without any message.
            if(tId == null || tId == 0 || billArgs_groupTid == null || billArgs_groupTid.isEmpty()) {
                continue;
            }

            Map<String, List<BillingWrtieBackArgs>> args_groupOpType = billArgs_groupTid.stream()
                    .collect(Collectors.groupingBy(BillingWrtieBackArgs::getOperateType));
            Set<Map.Entry<String, List<BillingWrtieBackArgs>>> argsEntries_groupOpType = args_groupOpType.entrySet();

            for(Map.Entry<String, List<BillingWrtieBackArgs>> argsEntry_groupOpType : argsEntries_groupOpType) {
                String operateType = argsEntry_groupOpType.getKey();
                List<BillingWrtieBackArgs> billArgs_groupOpType = argsEntry_groupOpType.getValue();
                // The first argument of the group supplies the bill number, entity type and seq
                // for the whole group, so arguments in one group are expected to agree on these
                // values.
                BillingWrtieBackArgs backArgs = billArgs_groupOpType.get(0);

                if("save".equals(operateType) || "delete".equals(operateType)) {
                    List<Long> billingIds = billArgs_groupOpType.stream()
                            .map(BillingWrtieBackArgs::getBillingid).collect(Collectors.toList());

                    // Pairs with a null billing id or entry id are left out, and a repeated
                    // billing id keeps the last entry id; e.g. (7→70), (7→71), (8→null) gives
                    // {7→71}.
                    Map<Long, Long> billingEntryIdMap = new HashMap<>(billArgs_groupOpType.size());
                    for(BillingWrtieBackArgs arg : billArgs_groupOpType) {
                        if(arg.getBillingid() != null && arg.gettEntryid() != null) {
                            billingEntryIdMap.put(arg.getBillingid(), arg.gettEntryid());
                        }
                    }

                    BillingSaveRelationArgs saveArgs = new BillingSaveRelationArgs();
                    saveArgs
                            .settId(tId)
                            .setBillNo(backArgs.getBillno())
                            .setEntityType(backArgs.getEntityType())
                            .setOperateType(operateType)
                            .setBillingEntryIdMap(billingEntryIdMap)
                            .setSeq(backArgs.getSeq())
                            .setBillingIds(billingIds);

                    // The relation service receives every billing id of the group, including those
                    // whose entry id was left out of the map.
                    BillingSaveRelationService saveRelationService = new BillingSaveRelationService(saveArgs);
                    saveRelationService.doWriteBack();
                }
                else{
                    // The flag is read once per group. When billingpool.batch is true the batch
                    // service is used; otherwise each argument is checked and written back one at
                    // a time.
                    if(ErStdConfig.getBoolean("billingpool.batch")){
                        BatchWriteOffBillingService batchWriteOffBillingService = new BatchWriteOffBillingService(args);
                        batchWriteOffBillingService.doWriteBack();
                    }
                    else{
                        for(BillingWrtieBackArgs writeOffArg : billArgs_groupOpType) {
                            // Each argument is checked with checkValid before its write-off
                            // service is built and run.
                            writeOffArg.checkValid();
                            WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
                            billingService.doWriteBack();
                        }
                    }
                }
            }
        }
    }

    /**
    * 账单池校验
    *
    * @param args 回写入参
    */
    public static void execWriteOffValidate(List<BillingWrtieBackArgs> args) {
        // Unlike execWriteOff, there is no empty-list guard and no grouping: each argument is
        // checked and only validate is called, so nothing is written back. An empty list does
        // nothing.
        for(BillingWrtieBackArgs writeOffArg : args) {
            writeOffArg.checkValid();
            WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
            billingService.validate();
        }
    }
}
