/*
 * Applies the executed amounts of a write-off to the billing-pool entity held by
 * WriteOffBillingInfo. The executed amounts are deltas worked out from the write-off history: the
 * reimbursed amount moves the original balance (and with it the used amount), the in/out and
 * offset amounts are added to the pool's own. The reasons and the offset flag are copied over.
 * The new balance is also kept in the info, so the status write-back that follows sees it.
 */
package kd.fi.er.business.billingpool.writeback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

/**
 * 冲销金额回写
 */
public class WriteOffWriteBack implements IBillingWriteBack {
    private final WriteOffBillingInfo writeOffInfo;

    public WriteOffWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doWriteBack() {
        DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
        // 例：余额100，本次执行金额-30，余额70，已用30
        BigDecimal balance = writeOffInfo.getBalanceAmt().add(nvl(writeOffInfo.getExecAmount()));
        dataEntity.set("oribalanceamount", balance);
        dataEntity.set("oriusedamount", writeOffInfo.getTotalAmt().subtract(balance));
        writeOffInfo.setBalanceAmt(balance);

        dataEntity.set("inoutamount", dataEntity.getBigDecimal("inoutamount").add(nvl(writeOffInfo.getExecInOutAmount())));
        dataEntity.set("offsetamount", dataEntity.getBigDecimal("offsetamount").add(nvl(writeOffInfo.getExecOffsetAmount())));
        dataEntity.set("reasonfortransferout", writeOffInfo.getReasonfortransferout());
        dataEntity.set("nodeductionreason", writeOffInfo.getNodeductionreason());
        dataEntity.set("offsetexpense", writeOffInfo.isOffsetexpense());
    }

    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
