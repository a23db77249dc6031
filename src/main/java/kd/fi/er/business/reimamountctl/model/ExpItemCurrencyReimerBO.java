/*
 * Immutable grouping key for quota checks, built from expense item, currency, person or
 * department, and a group size. equals and hashCode both cover all four fields with null-tolerant
 * comparison, so the key works in hash maps.
 */
package kd.fi.er.business.reimamountctl.model;

import java.util.Objects;

/**
 * 额度校验分组键：费用项目 + 币别 + 人员(部门) + 分组数量
 */
public class ExpItemCurrencyReimerBO {

    private final Long expItemId;

    private final Long currencyId;

    private final Long userOrDeptId;

    private final int expItemSize;

    public ExpItemCurrencyReimerBO(Long expItemId, Long currencyId, Long userOrDeptId, int expItemSize) {
        this.expItemId = expItemId;
        this.currencyId = currencyId;
        this.userOrDeptId = userOrDeptId;
        this.expItemSize = expItemSize;
    }

    public Long getExpItemId() {
        return expItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public int getExpItemSize() {
        return expItemSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpItemCurrencyReimerBO)) {
            return false;
        }
        ExpItemCurrencyReimerBO other = (ExpItemCurrencyReimerBO) o;
        // The size is part of identity: two keys alike in item, currency and target but with sizes
        // 1 and 2 are different keys.
        return expItemSize == other.expItemSize && Objects.equals(expItemId, other.expItemId)
                && Objects.equals(currencyId, other.currencyId) && Objects.equals(userOrDeptId, other.userOrDeptId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expItemId, currencyId, userOrDeptId, expItemSize);
    }
}
