/*
 * Maps control modes 1 and 2 to new personal or department strategy instances carrying
 * ctrlCurrency; any other mode, null included, gets null.
 */
package kd.fi.er.business.reimamountctl.strategy;

/**
 * 按费用项目的额度控制方式取校验策略：1 个人额度，2 部门额度，其他不管控（null）
 */
public class QuotaValidateStrategyFactory {

    public static QuotaValidateStrategy getStrategy(String ctrlMode, String ctrlCurrency) {
        if ("1".equals(ctrlMode)) {
            return new EmpQuotaValidateStrategy(ctrlCurrency);
        }
        if ("2".equals(ctrlMode)) {
            return new DeptQuotaValidateStrategy(ctrlCurrency);
        }
        return null;
    }
}
