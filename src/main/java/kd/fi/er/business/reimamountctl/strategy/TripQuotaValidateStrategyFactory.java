/*
 * Returns a new personal (mode 1) or department (mode 2) trip strategy built with ctrlCurrency,
 * and null for any other mode, null included.
 */
package kd.fi.er.business.reimamountctl.strategy;

/**
 * 按额度控制方式取差旅校验策略：1 人员额度，2 部门额度，其他为 null
 */
public class TripQuotaValidateStrategyFactory {

    public static TripQuotaValidateStrategy getStrategy(String ctrlMode, String ctrlCurrency) {
        if ("1".equals(ctrlMode)) {
            return new TripEmpQuotaValidateStrategy(ctrlCurrency);
        }
        if ("2".equals(ctrlMode)) {
            return new TripDeptQuotaValidateStrategy(ctrlCurrency);
        }
        return null;
    }
}
