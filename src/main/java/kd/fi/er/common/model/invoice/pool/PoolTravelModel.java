/*
 * Travel details of a transport invoice behind a billing-pool record: flight or train number,
 * seat grade, boarding and alighting times, cities and provinces, passenger and carrier date.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.util.Date;

/**
 * 账单池生成模型-航旅信息
 */
public class PoolTravelModel implements Serializable {
    /**
     * Fixed at 1L, so travel data serialized before a field was added still reads back, with that
     * field null.
     */
    private static final long serialVersionUID = 1L;

    /** 航班车次 */
    private String flightTrainNums;

    /** 座位等级 */
    private String seatGrade;

    /** 上车时间 */
    private Date timeGetOn;

    /** 下车时间 */
    private Date timeGetOff;

    /** 出发城市 */
    private String invoiceFromCity;

    /** 到达城市 */
    private String invoiceToCity;

    /** 旅客出发省 */
    private String iStartProvince;

    /** 旅客出发市 */
    private String iStartCity;

    /** 旅客目的省 */
    private String iDestProvince;

    /** 旅客目的市 */
    private String iDestCity;

    /** 旅客姓名 */
    private String passengerName;

    /** 购买方证件号码 */
    private String customerIdNumber;

    /** 乘车日期 */
    private Date carrierDate;

    /**
     * One String holds the flight or train number, and the class does not record which of the two
     * it is.
     */
    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * The boarding and alighting times are separate Date objects held by reference, and nothing
     * checks that alighting comes after boarding.
     */
    public Date getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(Date timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public Date getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(Date timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    /**
     * The from and to cities are held apart from the passenger's start and destination cities
     * below, so setting one pair does not fill the other.
     */
    public String getInvoiceFromCity() {
        return invoiceFromCity;
    }

    public void setInvoiceFromCity(String invoiceFromCity) {
        this.invoiceFromCity = invoiceFromCity;
    }

    public String getInvoiceToCity() {
        return invoiceToCity;
    }

    public void setInvoiceToCity(String invoiceToCity) {
        this.invoiceToCity = invoiceToCity;
    }

    /**
     * The lowercase i after get keeps the JavaBeans property name iStartProvince. A getter named
     * getIStartProvince would expose IStartProvince instead, since Introspector leaves names whose
     * first two letters are capitals unchanged.
     */
    public String getiStartProvince() {
        return iStartProvince;
    }

    public void setiStartProvince(String iStartProvince) {
        this.iStartProvince = iStartProvince;
    }

    public String getiStartCity() {
        return iStartCity;
    }

    public void setiStartCity(String iStartCity) {
        this.iStartCity = iStartCity;
    }

    public String getiDestProvince() {
        return iDestProvince;
    }

    public void setiDestProvince(String iDestProvince) {
        this.iDestProvince = iDestProvince;
    }

    public String getiDestCity() {
        return iDestCity;
    }

    public void setiDestCity(String iDestCity) {
        this.iDestCity = iDestCity;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * The ID number is kept as text, so a leading 0 or a trailing letter survives exactly as
     * written.
     */
    public String getCustomerIdNumber() {
        return customerIdNumber;
    }

    public void setCustomerIdNumber(String customerIdNumber) {
        this.customerIdNumber = customerIdNumber;
    }

    /**
     * Returns the Date that was set, not a copy, so a caller that changes it changes this model's
     * carrier date.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }
}
