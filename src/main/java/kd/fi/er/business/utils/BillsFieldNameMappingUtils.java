/*
 * Supplies the field keys that loan write-off calculations read. The expense entry key and the
 * write-off entry key are thread-local, and loanClearEntryCheck must set them for the current form
 * before callers read them. The currency, amount and balance keys are plain shared static fields.
 * A thread-local value stays on a reused thread until it is set again, so reading the keys without
 * calling loanClearEntryCheck first may return the keys of an earlier bill type.
 */
package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * 冲借款计算所用的字段标识。loanClearEntryCheck 按当前单据类型为当前线程设置下面的标识，调用方随后读取：
 * 差旅报销单（含卡片式）的费用在行程分录 tripentry 下、冲借款分录为 clearloanentry；
 * 其他报销单的费用在 expenseentryentity、冲借款分录为 writeoffmoney
 */
public class BillsFieldNameMappingUtils {

    /** 费用分录（按线程，同时计算的不同单据互不覆盖） */
    public static final ThreadLocal<String> entryKey = ThreadLocal.withInitial(() -> "expenseentryentity");
    /** 冲借款分录（按线程） */
    public static final ThreadLocal<String> loanClearKey = ThreadLocal.withInitial(() -> "writeoffmoney");
    /** 冲借款分录的借款币别 */
    public static String loanClearCurrencyKey = "loancurrency";
    /** 冲销金额（原币） */
    public static String checkAmtOriKey = "oriusedamount";
    /** 冲销金额（本位币） */
    public static String checkAmtKey = "usedamount";
    /** 借款余额（原币） */
    public static String loanBalanceOriAmtkey = "oribalanceamount";
    /** 借款余额（本位币） */
    public static String loanBalanceAmtkey = "balanceamount";

    /**
     * Static members only; no instances.
     */
    private BillsFieldNameMappingUtils() {
    }

    /**
     * 按单据类型设置冲借款的字段标识
     */
    public static void loanClearEntryCheck(IFormView view) {
        String entityId = view.getEntityId();
        // Both trip reimbursement variants, the card-grid one included, switch to the trip keys.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            entryKey.set("tripentry");
            loanClearKey.set("clearloanentry");
        } else {
            // Every other bill type resets to the defaults. This overwrites any trip keys left on
            // the same thread by an earlier call.
            entryKey.set("expenseentryentity");
            loanClearKey.set("writeoffmoney");
        }
    }
}
