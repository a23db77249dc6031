/*
 * Holds travel standards as five descriptive strings, covering air, train, ship, accommodation and
 * vehicle.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 差旅标准结果：各段为一句说明文字。按人员查询时给出机票、火车票、轮船和住宿标准；
 * 按公司全局查询时给出住宿标准和交通工具标准
 */
public class TripStandardResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String airStandard;

    private String trainStandard;

    private String shipStandard;

    private String accommodationStandard;

    /**
     * Every field defaults to null. Which fields a given query fills is decided by the code that
     * builds this result, not here, so expect null in any field that the query kind does not
     * cover.
     */
    private String vehicleStandard;

    public String getAirStandard() {
        return airStandard;
    }

    public void setAirStandard(String airStandard) {
        this.airStandard = airStandard;
    }

    public String getTrainStandard() {
        return trainStandard;
    }

    public void setTrainStandard(String trainStandard) {
        this.trainStandard = trainStandard;
    }

    public String getShipStandard() {
        return shipStandard;
    }

    public void setShipStandard(String shipStandard) {
        this.shipStandard = shipStandard;
    }

    public String getAccommodationStandard() {
        return accommodationStandard;
    }

    public void setAccommodationStandard(String accommodationStandard) {
        this.accommodationStandard = accommodationStandard;
    }

    public String getVehicleStandard() {
        return vehicleStandard;
    }

    public void setVehicleStandard(String vehicleStandard) {
        this.vehicleStandard = vehicleStandard;
    }
}
