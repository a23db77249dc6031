/*
 * Checks a write-off against its loaded billing-pool record before anything is written back: a
 * forward write-off (submit, audit) may not take more than the pool's original balance, counting
 * what this document's entries already hold. A reversal only gives amounts back and is not
 * checked.
 */
package kd.fi.er.business.billingpool.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

/**
 * 账单冲销校验
 */
public class WriteOffValidate {
    private final WriteOffBillingInfo writeOffInfo;

    public WriteOffValidate(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    public void doValidate() {
        if (!writeOffInfo.isForward() || writeOffInfo.getExecAmount() == null) {
            return;
        }
        // 执行金额为对余额的增减，例：余额50，执行金额-60，余额不足
        BigDecimal balance = writeOffInfo.getBalanceAmt();
        BigDecimal afterBalance = balance.add(writeOffInfo.getExecAmount());
        if (afterBalance.compareTo(BigDecimal.ZERO) < 0) {
            DynamicObject billing = (DynamicObject) writeOffInfo.getDataEntity();
            throw new KDBizException(String.format(
                    ResManager.loadKDString("发票%1$s的原票余额不足：余额%2$s，本次需占用%3$s。", "WriteOffValidate_0", "fi-er-business"),
                    billing.getString("invoiceno"), balance.stripTrailingZeros().toPlainString(),
                    writeOffInfo.getExecAmount().negate().stripTrailingZeros().toPlainString()));
        }
    }
}
