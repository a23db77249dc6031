/*
 * Trip counterpart of QuotaValidateStrategy: QuotaCtrlMode calls getCtrlTargetId, getCurrencyId
 * and getReimAmount once per travel line to decide which lines count toward reimbursed amounts.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅报销单标准额度校验策略：按差旅明细取管控币别、金额和管控对象，并回写超额度标识
 */
public interface TripQuotaValidateStrategy {

    Long getCurrencyId(Long baseCurrencyId, Long oriCurrencyId);

    BigDecimal getReimAmount(DynamicObject travel);

    Long getCtrlTargetId(DynamicObject travel);

    void setAboveQuotaFlag(DynamicObject dataEntity, String flag);

    boolean isInCtrlScope(String billEntityType, List<String> ctlBillList);
}
