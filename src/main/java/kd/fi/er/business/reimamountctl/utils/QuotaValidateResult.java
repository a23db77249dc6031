/*
 * Immutable pair of flags for one quota dimension: whether a quota was checked and whether it was
 * exceeded.
 */
package kd.fi.er.business.reimamountctl.utils;

/**
 * 一个额度维度的校验结果：是否校验了额度、是否超额度
 */
class QuotaValidateResult {

    final boolean hasQuota;

    final boolean isOver;

    QuotaValidateResult(boolean hasQuota, boolean isOver) {
        this.hasQuota = hasQuota;
        this.isOver = isOver;
    }
}
