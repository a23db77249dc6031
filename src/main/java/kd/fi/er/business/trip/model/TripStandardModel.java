/*
 * Plain holder for a person's trip standard summary: the highest lodging standard amount among the
 * visited cities and the allowed plane cabins as text, both null until set.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

/**
 * 人员的差旅标准摘要：所去城市中最高的住宿标准金额，及可乘坐的飞机舱位
 */
public class TripStandardModel {

    /** 住宿标准金额（所去城市中的最高值） */
    private BigDecimal amount;

    /** 可乘坐的飞机舱位，如 "[经济舱, 商务舱]" */
    private String planeType;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPlaneType() {
        return planeType;
    }

    public void setPlaneType(String planeType) {
        this.planeType = planeType;
    }
}
