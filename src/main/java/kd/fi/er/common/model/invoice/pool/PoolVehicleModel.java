/*
 * Vehicle details of a vehicle invoice behind a billing-pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;

/**
 * 账单池生成模型-车辆信息
 */
public class PoolVehicleModel implements Serializable {
    /**
     * Fixed serial version keeps serialized forms readable while the fields stay compatible. All
     * seven fields are plain strings with no checks, so any of them may be null.
     */
    private static final long serialVersionUID = 1L;

    /** 车牌 */
    private String vehPlate;

    /** 车辆类型 */
    private String vehicleType;

    /** 厂牌 */
    private String brand;

    /** 车架号码 */
    private String vinCode;

    /** 发动机号码 */
    private String engineNum;

    /** 登记证号 */
    private String regNum;

    /** 车辆信息备注 */
    private String vehicleRemark;

    /**
     * Each getter and setter returns or stores its field exactly as given, with no trimming and no
     * format check on plate, VIN, engine or registration numbers.
     */
    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getVinCode() {
        return vinCode;
    }

    public void setVinCode(String vinCode) {
        this.vinCode = vinCode;
    }

    public String getEngineNum() {
        return engineNum;
    }

    public void setEngineNum(String engineNum) {
        this.engineNum = engineNum;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public String getVehicleRemark() {
        return vehicleRemark;
    }

    public void setVehicleRemark(String vehicleRemark) {
        this.vehicleRemark = vehicleRemark;
    }
}
