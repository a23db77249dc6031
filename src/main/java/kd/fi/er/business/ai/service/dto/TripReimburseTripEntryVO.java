/*
 * One trip row of a travel reimbursement bill. TripReimburseBillVO holds these, in entry order,
 * as its tripEntries.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 差旅报销单行程行数据。
 */
public class TripReimburseTripEntryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 行程序号（按分录顺序从 1 起）
     */
    private int index;

    /**
     * 出发地
     */
    private String fromPlace;

    /**
     * 目的地
     */
    private String toPlace;

    /**
     * 开始日期（yyyy-MM-dd）
     */
    private String startDate;

    /**
     * 结束日期（yyyy-MM-dd）
     */
    private String endDate;

    /**
     * 出差天数
     */
    private long days;

    /**
     * 机票金额
     */
    private String planeAmount;

    /**
     * 火车票金额
     */
    private String trainAmount;

    /**
     * 酒店金额
     */
    private String hotelAmount;

    /**
     * 用车金额
     */
    private String vehicleAmount;

    /**
     * 补贴金额
     */
    private String subsidyAmount;

    /**
     * 企业支付合计
     */
    private String enterprisePayTotal;

    /**
     * @return 行程序号（按分录顺序从 1 起）
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index 设置行程序号（按分录顺序从 1 起）
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return 出发地
     */
    public String getFromPlace() {
        return fromPlace;
    }

    /**
     * @param fromPlace 设置出发地
     */
    public void setFromPlace(String fromPlace) {
        this.fromPlace = fromPlace;
    }

    /**
     * @return 目的地
     */
    public String getToPlace() {
        return toPlace;
    }

    /**
     * @param toPlace 设置目的地
     */
    public void setToPlace(String toPlace) {
        this.toPlace = toPlace;
    }

    /**
     * @return 开始日期（yyyy-MM-dd）
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * @param startDate 设置开始日期（yyyy-MM-dd）
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * @return 结束日期（yyyy-MM-dd）
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @param endDate 设置结束日期（yyyy-MM-dd）
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * @return 出差天数
     */
    public long getDays() {
        return days;
    }

    /**
     * @param days 设置出差天数
     */
    public void setDays(long days) {
        this.days = days;
    }

    /**
     * @return 机票金额
     */
    public String getPlaneAmount() {
        return planeAmount;
    }

    /**
     * @param planeAmount 设置机票金额
     */
    public void setPlaneAmount(String planeAmount) {
        this.planeAmount = planeAmount;
    }

    /**
     * @return 火车票金额
     */
    public String getTrainAmount() {
        return trainAmount;
    }

    /**
     * @param trainAmount 设置火车票金额
     */
    public void setTrainAmount(String trainAmount) {
        this.trainAmount = trainAmount;
    }

    /**
     * @return 酒店金额
     */
    public String getHotelAmount() {
        return hotelAmount;
    }

    /**
     * @param hotelAmount 设置酒店金额
     */
    public void setHotelAmount(String hotelAmount) {
        this.hotelAmount = hotelAmount;
    }

    /**
     * @return 用车金额
     */
    public String getVehicleAmount() {
        return vehicleAmount;
    }

    /**
     * @param vehicleAmount 设置用车金额
     */
    public void setVehicleAmount(String vehicleAmount) {
        this.vehicleAmount = vehicleAmount;
    }

    /**
     * @return 补贴金额
     */
    public String getSubsidyAmount() {
        return subsidyAmount;
    }

    /**
     * @param subsidyAmount 设置补贴金额
     */
    public void setSubsidyAmount(String subsidyAmount) {
        this.subsidyAmount = subsidyAmount;
    }

    /**
     * @return 企业支付合计
     */
    public String getEnterprisePayTotal() {
        return enterprisePayTotal;
    }

    /**
     * @param enterprisePayTotal 设置企业支付合计
     */
    public void setEnterprisePayTotal(String enterprisePayTotal) {
        this.enterprisePayTotal = enterprisePayTotal;
    }
}
