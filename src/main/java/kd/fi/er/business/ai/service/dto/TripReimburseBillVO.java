/*
 * Describes one travel reimbursement bill and its trip rows as a value object with only setters
 * and getters. The bill id and the amount are kept as strings, not as Long or BigDecimal. As a
 * result no numeric parsing, scale or range check happens here, and callers read them as text.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 差旅报销单及其行程行数据。
 */
public class TripReimburseBillVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 差旅报销单id
     */
    private String reimBillId;

    /**
     * 差旅报销单编号
     */
    private String reimBillNo;

    /**
     * 差旅报销单描述
     */
    private String description;

    /**
     * 差旅报销单金额
     */
    private String reimAmount;

    /**
     * 行程行数据
     */
    private List<TripReimburseTripEntryVO> tripEntries;

    /**
     * @return 差旅报销单id
     */
    public String getReimBillId() {
        return reimBillId;
    }

    /**
     * @param reimBillId 设置差旅报销单id
     */
    public void setReimBillId(String reimBillId) {
        this.reimBillId = reimBillId;
    }

    /**
     * @return 差旅报销单编号
     */
    public String getReimBillNo() {
        return reimBillNo;
    }

    /**
     * @param reimBillNo 设置差旅报销单编号
     */
    public void setReimBillNo(String reimBillNo) {
        this.reimBillNo = reimBillNo;
    }

    /**
     * @return 差旅报销单描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description 设置差旅报销单描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return 差旅报销单金额
     */
    public String getReimAmount() {
        // Returns the amount text as set. An empty or non-numeric string is stored just the same,
        // so convert it with care before doing arithmetic.
        return reimAmount;
    }

    /**
     * @param reimAmount 设置差旅报销单金额
     */
    public void setReimAmount(String reimAmount) {
        this.reimAmount = reimAmount;
    }

    /**
     * @return 行程行数据
     */
    public List<TripReimburseTripEntryVO> getTripEntries() {
        // Returns the caller's list itself, so trip rows added to it later appear here. It is null
        // when no rows were set.
        return tripEntries;
    }

    /**
     * @param tripEntries 设置行程行数据
     */
    public void setTripEntries(List<TripReimburseTripEntryVO> tripEntries) {
        this.tripEntries = tripEntries;
    }
}
