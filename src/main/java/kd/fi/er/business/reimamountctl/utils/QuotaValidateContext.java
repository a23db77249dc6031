/*
 * Immutable holder of one quota dimension's control currency and of whether the bill is within the
 * control scope, read back through package-private getters.
 */
package kd.fi.er.business.reimamountctl.utils;

/**
 * 一个额度维度（人员/部门）的校验上下文：管控币别及单据是否在管控范围内
 */
class QuotaValidateContext {

    private final String ctrlCurrency;

    private final boolean inCtrlScope;

    QuotaValidateContext(String ctrlCurrency, boolean inCtrlScope) {
        this.ctrlCurrency = ctrlCurrency;
        this.inCtrlScope = inCtrlScope;
    }

    String getCtrlCurrency() {
        return ctrlCurrency;
    }

    boolean isInCtrlScope() {
        return inCtrlScope;
    }
}
