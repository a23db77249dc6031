/*
 * Lookup key for the pre-read trip expense items, pairing an operation type with a company id.
 * equals and hashCode use exactly these two fields, so either may be null, and two keys built from
 * equal values find the same map entry.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Objects;

/**
 * 差旅费用项目的查找键：订单的业务类型（operationtype）与公司
 */
public class TripItemDataKey {

    private final String operationType;
    private final Long companyId;

    public TripItemDataKey(String operationType, Long companyId) {
        this.operationType = operationType;
        this.companyId = companyId;
    }

    public String getOperationType() {
        return this.operationType;
    }

    public Long getCompanyId() {
        return this.companyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TripItemDataKey that = (TripItemDataKey) o;
        return Objects.equals(operationType, that.operationType) && Objects.equals(companyId, that.companyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operationType, companyId);
    }

    @Override
    public String toString() {
        return "TripItemDataKey{operationType='" + operationType + "', companyId=" + companyId + '}';
    }
}
