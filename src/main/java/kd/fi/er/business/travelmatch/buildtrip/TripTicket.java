/*
 * A mutable serializable bean for one long-distance ticket fed into trip building: route, start
 * and end times as text, passenger, invoice serial, vehicle type and source. TripSequenceTracker
 * reads from, to and startTime. Times are expected as yyyy-MM-dd HH:mm:ss because day filtering
 * matches by text prefix. The setters do no validation. source has a setter but no getter and
 * appears only in toString.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.io.Serializable;

/**
 * 构建行程用的一张大交通票据（由发票或商旅订单转来）：出发地、到达地、起止时间（yyyy-MM-dd HH:mm:ss）、乘客、发票流水号、交通工具类型。
 */
public class TripTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    private String from;
    private String to;
    /**
     * Kept as text, not a date, because buildChains matches a day by this string's prefix.
     */
    private String startTime;
    private String endTime;
    private String passenger;
    /** 发票流水号，订单转来的票据为空 */
    private String invoice;
    /** 交通工具：1 飞机，2 火车，4 轮船，5 其他 */
    private String type;
    /** 票据来源，商旅订单转来的为 ORDER，发票转来的为空 */
    private TicketResource source;

    /**
     * 票据来源
     */
    public enum TicketResource {
        /** 商旅订单 */
        ORDER
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(TicketResource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // source is printed only when set; endTime and type are not printed.
        return "TripTicket [" + passenger + ", " + from + "->" + to + ", " + startTime + ", invoice=" + invoice
                + (source == null ? "" : ", source=" + source) + "]";
    }
}
