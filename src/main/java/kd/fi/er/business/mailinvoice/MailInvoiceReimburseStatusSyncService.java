/*
 * Pushes a billing pool's reimbursement progress onto mail invoice scan records. Both public
 * overloads end in doSyncMailStatus, which derives one status code from the pool's original
 * balance and total, loads every scan record with a file row pointing at the pool, writes that
 * code to the matching rows and recomputes each changed record's process status from all of its
 * linked rows. Only records that actually changed are saved, in one batch call.
 */
package kd.fi.er.business.mailinvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MailInvoiceReimburseStatusSyncService {

    private static final Log log = LogFactory.getLog(MailInvoiceReimburseStatusSyncService.class);

    /**
     * 根据资金占用单ID查询邮件扫描记录，批量更新发票文件行的报销状态及邮件主单处理状态。
     * 此方法内部加载 oribalanceamount/totalamount。
     *
     * @param billingPoolId 资金占用单ID
     * @param billStatus    资金占用单单据状态
     */
    public void syncMailStatusByPool(Long billingPoolId, String billStatus) {
        // A null or zero id returns before any database access.
        if (billingPoolId == null || billingPoolId == 0) {
            return;
        }
        // Loads only the two amount fields resolveFileReimburseStatus reads.
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(billingPoolId, "er_billingpool",
                "id,oribalanceamount,totalamount");
        if (pool == null) {
            return;
        }
        doSyncMailStatus(billingPoolId, pool);
    }

    /**
     * 重载版本：调用方已持有资金占用单 DynamicObject（含 oribalanceamount/totalamount），
     * 跳过内部 loadSingle。
     *
     * @param billingPoolId  资金占用单ID
     * @param poolInMemory   资金占用单内存对象（需已设置 oribalanceamount）
     */
    public void syncMailStatusByPool(Long billingPoolId, DynamicObject poolInMemory) {
        if (billingPoolId == null || billingPoolId == 0) {
            return;
        }
        if (poolInMemory == null) {
            return;
        }
        doSyncMailStatus(billingPoolId, poolInMemory);
    }

    /**
     * 内部实现：计算文件报销状态 → 查询邮件记录 → 更新发票文件行 → 重新计算主单处理状态 → 保存。
     * fileReimburseStatus 基于参数直接计算，不依赖 DB 状态。
     */
    private void doSyncMailStatus(Long billingPoolId, DynamicObject pool) {
        // Null means an amount is missing; the sync then stops before querying, leaving records
        // unchanged.
        String fileReimburseStatus = resolveFileReimburseStatus(pool);
        if (fileReimburseStatus == null) {
            return;
        }

        // The filter is on the entry field, so a record qualifies when any file row references the
        // pool; all its rows come back and are needed for the process status recount.
        DynamicObject[] mailRecords = BusinessDataServiceHelper.load("er_mail_invoice_scan", "id,processstatus,invoicefileentry.id,invoicefileentry.billingpoolid,invoicefileentry.reimbursestatus,invoicefileentry.updatetime", new QFilter[] {
                new QFilter("invoicefileentry.billingpoolid", "=", billingPoolId) });
        if (mailRecords == null || mailRecords.length == 0) {
            return;
        }

        // 按邮件主单去重
        Map<Long, DynamicObject> recordMap = new HashMap<>(mailRecords.length);
        // Keyed by id so a record returned more than once is processed and saved once; the last
        // copy returned wins.
        for (DynamicObject r : mailRecords) {
            recordMap.put(r.getLong("id"), r);
        }

        List<DynamicObject> dirtyRecords = new ArrayList<>();
        for (DynamicObject mailRecord : recordMap.values()) {
            boolean recordDirty = false;

            // Step 1: 遍历发票文件行，更新匹配资金占用单的 reimbursestatus
            DynamicObjectCollection fileEntries = mailRecord.getDynamicObjectCollection("invoicefileentry");
            for (DynamicObject fileRow : fileEntries) {
                Long fileBillingPoolId = fileRow.getLong("billingpoolid");
                // Long.equals compares values, and a null row id simply does not match.
                if (billingPoolId.equals(fileBillingPoolId)) {
                    String currentRS = fileRow.getString("reimbursestatus");
                    // Rows already holding the target code are left alone, so repeating the same
                    // sync saves nothing.
                    if (!fileReimburseStatus.equals(currentRS)) {
                        fileRow.set("reimbursestatus", fileReimburseStatus);
                        fileRow.set("updatetime", new Date());
                        recordDirty = true;
                    }
                }
            }

            // Step 2: 重新计算邮件主单级别处理状态（遍历所有文件行的 reimbursestatus）
            if (recordDirty) {
                // Counts every linked row of the record, not only this pool's, e.g. this pool's
                // row at "2" beside another pool's row at "0" gives "4".
                String newProcessStatus = calcMailProcessStatus(fileEntries);
                if (newProcessStatus != null) {
                    String currentPS = mailRecord.getString("processstatus");
                    if (!newProcessStatus.equals(currentPS)) {
                        mailRecord.set("processstatus", newProcessStatus);
                    }
                }
                // Added even when the process status is unchanged, because its file rows changed
                // and must be saved.
                dirtyRecords.add(mailRecord);
            }
        }

        if (!dirtyRecords.isEmpty()) {
            // Saves all changed records in a single call; nothing is saved when no row changed.
            SaveServiceHelper.save(dirtyRecords.toArray(new DynamicObject[0]));
            log.debug("syncMailStatusByPool done: billingPoolId={}, updated {} mail records", billingPoolId,
                    dirtyRecords.size());
        }
    }

    /**
     * 根据资金占用单 oribalanceamount 与 totalamount 计算文件报销状态。
     *
     * @return 余额为 0 时 "2"，余额小于总额时 "1"，否则 "0"；字段缺失时 null
     */
    String resolveFileReimburseStatus(DynamicObject pool) {
        BigDecimal oriBalanceAmount = pool.getBigDecimal("oribalanceamount");
        BigDecimal totalAmount = pool.getBigDecimal("totalamount");
        if (oriBalanceAmount == null || totalAmount == null) {
            return null;
        }
        // compareTo ignores scale, so a balance of 0.00 also yields "2".
        if (oriBalanceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return "2";
        }
        // E.g. total 100: balance 30 gives "1", balance 100 gives "0", and a balance above the
        // total also gives "0".
        if (oriBalanceAmount.compareTo(totalAmount) < 0) {
            return "1";
        }
        return "0";
    }

    /**
     * 根据发票文件行的报销状态聚合计算邮件主单处理状态。
     * <p>
     * 仅统计有 billingpoolid 的文件行，未关联的文件行不影响状态判定。
     * </p>
     * <p>
     * 规则：统计行全部为 "2" → "5"；
     * 统计行中既无 "2" 也无 "1" → "3"；
     * 其他 → "4"。
     * </p>
     *
     * @return 主单处理状态；无关联资金占用的文件行时返回 null
     */
    String calcMailProcessStatus(DynamicObjectCollection fileEntries) {
        int total = 0;
        int reimbursed = 0;
        int partial = 0;
        for (DynamicObject fileRow : fileEntries) {
            Long poolId = fileRow.getLong("billingpoolid");
            // Rows with a null or zero pool id are not counted, so they never move the result.
            if (poolId == null || poolId == 0) {
                continue; // 未关联资金占用，不参与状态聚合
            }
            total++;
            String rs = fileRow.getString("reimbursestatus");
            if ("2".equals(rs)) {
                reimbursed++;
            } else if ("1".equals(rs)) {
                partial++;
            }
        }
        if (total == 0) {
            return null; // 无资金占用文件行，不修改主单状态
        }
        // E.g. counted rows "2","2" give "5"; "2","0" or "1","0" give "4"; "0","0" give "3".
        if (reimbursed == total) {
            return "5";
        }
        if (reimbursed > 0 || partial > 0) {
            return "4";
        }
        return "3";
    }
}
