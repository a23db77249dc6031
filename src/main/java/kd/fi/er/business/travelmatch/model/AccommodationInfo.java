/*
 * A mutable serializable bean for one stay: check-in and check-out dates, city, guest, source kind
 * and source id, plus merge bookkeeping. All fields default to null or false. mergedSourceIds
 * stays null until set, so readers must allow for that. The class only holds values and does no
 * merging itself.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 一段住宿：入住、离店日期，城市，入住人，来源（订单或发票）及来源单号；相邻住宿合并后记下被合并的来源单号。
 */
public class AccommodationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 入住日期，无入住日期的发票为空 */
    private Date checkInDate;
    /** 离店日期（无入住日期的发票存开票日期） */
    private Date checkOutDate;
    private String city;
    /** 入住人 */
    private String guestName;
    /**
     * ORDER or INVOICE, and null until set.
     */
    private AccommodationSource source;
    /** 来源单号：订单号或发票流水号 */
    private String sourceId;
    /** 是否由多条住宿合并而来 */
    private boolean merged;
    /** 合并的来源单号 */
    private List<String> mergedSourceIds;

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public AccommodationSource getSource() {
        return source;
    }

    public void setSource(AccommodationSource source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in this object.
     */
    public List<String> getMergedSourceIds() {
        return mergedSourceIds;
    }

    public void setMergedSourceIds(List<String> mergedSourceIds) {
        this.mergedSourceIds = mergedSourceIds;
    }

    @Override
    public String toString() {
        // merged and mergedSourceIds are not printed.
        return "AccommodationInfo [source=" + source + ", sourceId=" + sourceId + ", city=" + city + ", guest="
                + guestName + ", checkIn=" + checkInDate + ", checkOut=" + checkOutDate + "]";
    }
}
