/*
 * Each constant pairs a fixed business-type code with a checking-bill form key. The static lookup
 * scans values() in declaration order and returns PLANE when nothing matches.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅订单的业务类型（订单、对账明细的 operationtype）及各类型的对账单表单
 */
public enum TripType {
    /** 酒店 */
    HOTEL("1", "er_hotelcheckingbill"),
    /** 机票 */
    PLANE("2", "er_planecheckingbill"),
    /** 用车 */
    VEHICLE("3", "er_vehiclecheckingbill"),
    /** 火车 */
    TRAIN("4", "er_traincheckingbill");

    private final String operationtype;
    private final String checking;

    TripType(String operationtype, String checking) {
        this.operationtype = operationtype;
        this.checking = checking;
    }

    /** 对账单表单标识 */
    public String getChecking() {
        return checking;
    }

    /**
     * 业务类型编码对应的类型；编码为空或不是以上类型时为机票
     *
     * @param operationtype 业务类型编码
     */
    public static TripType getTripOperationtype(String operationtype) {
        for (TripType type : values()) {
            // The stored code is the receiver of equals, so a null argument matches no constant
            // and falls through to PLANE instead of throwing.
            if (type.operationtype.equals(operationtype)) {
                return type;
            }
        }
        return PLANE;
    }
}
