/*
 * Base of the trip order models, holding the operation type enum whose key is the value stored in
 * an order entry's operationtype.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅订单模型的基类，订单分录的业务类型（operationtype）在此定义。
 */
public abstract class AbstractOrderModel {

    /**
     * 订单业务类型，编码即订单分录 operationtype 的取值。
     */
    public enum OperationType {
        /** 酒店 */
        A("1"),
        /** 国际酒店 */
        E("5");

        private final String key;

        OperationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
