/*
 * Mutable bean filled through setters, one instance per standard row; the currency, expense type
 * and trip area ids are held as text, while the user id is a Long.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 差旅标准明细：住宿/补贴标准的一行（币别、消费标准类型、出差地区及其城市、标准金额），
 * 以及该人员是否在本行的超标管控人员中
 */
public class TripStandardDetail {

    /** 币别id */
    private String currency;

    /** 消费标准类型（费用项目）id */
    private String tripstandardtype;

    /** 标准金额（每人每天） */
    private BigDecimal standardamount;

    /** 人员id */
    private Long userId;

    /** 出差地区id */
    private String tripArea;

    /** 出差地区包含的城市id */
    private List<String> cityIds;

    /** 人员是否在超标管控人员中 */
    private Boolean userOutStdCtrl;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTripstandardtype() {
        return tripstandardtype;
    }

    public void setTripstandardtype(String tripstandardtype) {
        this.tripstandardtype = tripstandardtype;
    }

    public BigDecimal getStandardamount() {
        return standardamount;
    }

    /**
     * Holds a per person per day rate; matching by trip area, expense type and currency happens
     * outside this class, as in getTripStandardAmountByTripArea.
     */
    public void setStandardamount(BigDecimal standardamount) {
        this.standardamount = standardamount;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTripArea() {
        return tripArea;
    }

    public void setTripArea(String tripArea) {
        this.tripArea = tripArea;
    }

    public List<String> getCityIds() {
        return cityIds;
    }

    /**
     * Stores the list reference passed in, not a copy, so later changes to that list show through
     * getCityIds.
     */
    public void setCityIds(List<String> cityIds) {
        this.cityIds = cityIds;
    }

    public void setUserOutStdCtrl(Boolean userOutStdCtrl) {
        this.userOutStdCtrl = userOutStdCtrl;
    }
}
