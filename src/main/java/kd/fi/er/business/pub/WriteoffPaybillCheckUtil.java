/*
 * Static checks used before a reimbursement bill writes off an advance or loan bill.
 * validateSingleBill follows linked downstream bills to cas_paybill and requires every payment
 * bill found to carry a payment type flagged ispartpayment. That type is read per entry or from
 * the header, depending on ErCommonUtils.isXkModeType. validateSingleBillNoConflict works only on
 * bill numbers and allows at most one distinct source bill across the existing write-off entries
 * and the new input. Both return null on success and a localized message otherwise.
 */
package kd.fi.er.business.pub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 预付单/借款单下游单据核销关联付款单校验公用类
 */
public class WriteoffPaybillCheckUtil {

    private static Log logger = LogFactory.getLog(WriteoffPaybillCheckUtil.class);

    /**
     * 校验单笔预付单/借款单是否关联到付款单和对应的付款类型
     * <p>
     * 下游没有付款单，或付款单的付款类型（信控模式下为分录的付款用途）未参与应付结算时，返回错误消息
     *
     * @param srcEntityName 源单实体名称
     * @param srcBillId     源单单据ID
     * @param srcBillNo     源单单据编号（用于错误消息）
     * @param coreInfoMode  核心信息模式标识（当前未参与校验）
     * @return 如果通过校验返回 null，否则返回错误消息
     */
    public static String validateSingleBill(String srcEntityName, Long srcBillId, String srcBillNo,
                                            boolean coreInfoMode) {

        // findTargetBills maps target entity names to sets of downstream ids; only the cas_paybill
        // entry is used, and a missing map or key leaves the empty array.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(srcEntityName, new Long[]{srcBillId});
        HashSet<Long> paybillIds = targetBills == null ? null : targetBills.get("cas_paybill");
        DynamicObject[] paybills = new DynamicObject[0];
        if (paybillIds != null && !paybillIds.isEmpty()) {
            // Only the fields needed by both modes are loaded: the header payment type flag and
            // each entry's payment type.
            paybills = BusinessDataServiceHelper.load(
                    "cas_paybill",
                    "id,billno,paymenttype.ispartpayment,entry.e_paymenttype,entry.e_paymenttype.ispartpayment",
                    new QFilter[]{new QFilter("id", "in", paybillIds.toArray(new Long[0]))});
        }
        // Also reached when ids were found but none of those bills loaded.
        if (paybills.length == 0) {
            logger.info(">>>>>>>>>>>>>paybills.length=0 ");
            return buildNoPaybillMsg(srcBillNo);
        }

        // buildNoPaybillMsg reads the same mode again, so the message wording matches the check
        // that failed.
        if (ErCommonUtils.isXkModeType()) {
            logger.info(">>>>>>>>>>>>>isXkModeType=true ");
            // Every entry of every payment bill must pass, and the first failure returns, so one
            // bad entry fails the source bill even when other payment bills are valid.
            for (DynamicObject paybill : paybills) {
                DynamicObjectCollection entries = paybill.getDynamicObjectCollection("entry");
                // In this mode a payment bill with no entries counts as a failure.
                if (entries == null || entries.isEmpty()) {
                    logger.info(">>>>>>>>>>>>>entries.isEmpty");
                    return buildNoPaybillMsg(srcBillNo);
                }
                for (DynamicObject entry : entries) {
                    DynamicObject entryPaymentType = entry.getDynamicObject("e_paymenttype");
                    if (entryPaymentType == null || !entryPaymentType.getBoolean("ispartpayment")) {
                        logger.info(">>>>>>>>>>>>>entryPaymentType == null or ispartpayment is false");
                        return buildNoPaybillMsg(srcBillNo);
                    }
                }
            }
        } else {
            logger.info(">>>>>>>>>>>>>isXkModeType=false ");
            // 非信控模式：按表头付款类型校验是否参与应付结算
            for (DynamicObject paybill : paybills) {
                DynamicObject paymentType = paybill.getDynamicObject("paymenttype");
                if (paymentType == null || !paymentType.getBoolean("ispartpayment")) {
                    return buildNoPaybillMsg(srcBillNo);
                }
            }
        }
        return null;
    }

    /**
     * Picks the "payment use" wording in that mode and the "payment type" wording otherwise, with
     * the source bill number filled into %s.
     */
    private static String buildNoPaybillMsg(String srcBillNo) {
        if (ErCommonUtils.isXkModeType()) {
            return String.format(ResManager.loadKDString("预付单/借款单%s下游没有付款单或者付款单的付款用途没有参与应付结算",
                    "WriteoffPaybillCheckUtil_2", "fi-er-business", new Object[0]),
                    srcBillNo);
        } else {
            return String.format(ResManager.loadKDString("预付单/借款单%s下游没有付款单或者付款单的付款类型没有参与应付结算",
                    "WriteoffPaybillCheckUtil_0", "fi-er-business", new Object[0]),
                    srcBillNo);
        }
    }

    /**
     * 校验报销单（新单/修改传入集合）是否同时核销多张借款单/预付单
     *
     * @param existingWriteoffEntries 单据上已存在的核销分录（可为空）
     * @param newBillNos              新传入的预付单/借款单单据编号集合
     * @return 如果校验通过返回 null，否则返回错误消息
     */
    public static String validateSingleBillNoConflict(DynamicObjectCollection existingWriteoffEntries,
                                                      Set<String> newBillNos) {
        // Null or empty input passes without the existing entries being looked at.
        if (newBillNos == null || newBillNos.isEmpty()) {
            return null;
        }

        // 0) 过滤空串
        Set<String> validNewBillNos = new HashSet<>();
        // Null and empty numbers are dropped, so input made only of blanks reaches the later steps
        // as an empty set.
        for (String billNo : newBillNos) {
            if (billNo != null && !billNo.isEmpty()) {
                validNewBillNos.add(billNo);
            }
        }

        // 1) 新传入集合本身就同时包含多张单据，直接拒绝
        if (validNewBillNos.size() > 1) {
            return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                    "WriteoffPaybillCheckUtil_3", "fi-er-business", new Object[0]);
        }

        // 2) 已存在分录中是否已有核销单据
        Set<String> existingBillNos = new HashSet<>();
        // Existing write-off numbers come from loanbillnov1; blank values are ignored.
        if (existingWriteoffEntries != null && !existingWriteoffEntries.isEmpty()) {
            for (DynamicObject entry : existingWriteoffEntries) {
                String billNo = entry.getString("loanbillnov1");
                if (billNo != null && !billNo.isEmpty()) {
                    existingBillNos.add(billNo);
                }
            }
        }

        // 3) 现有无核销单据：直接通过
        if (existingBillNos.isEmpty()) {
            return null;
        }

        // 4) 现有非空：新传入单据必须已包含在现有单据中，否则拒绝
        for (String newBillNo : validNewBillNos) {
            // For example, existing {A} with new {B} is rejected here, while existing {A} with new
            // {A} continues.
            if (!existingBillNos.contains(newBillNo)) {
                return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                        "WriteoffPaybillCheckUtil_3", "fi-er-business", new Object[0]);
            }
        }

        // 5) 合并现有与新传入单据，超过一张则拒绝
        Set<String> allBillNos = new HashSet<>(existingBillNos);
        allBillNos.addAll(validNewBillNos);
        // Since the new set holds at most one number and that number already exists, this fails
        // only when the existing entries already hold two or more numbers, for example existing
        // {A, B} with new {A}.
        if (allBillNos.size() > 1) {
            return ResManager.loadKDString("不能同时冲销多张借款/预付单",
                    "WriteoffPaybillCheckUtil_3", "fi-er-business", new Object[0]);
        }

        return null;
    }
}
