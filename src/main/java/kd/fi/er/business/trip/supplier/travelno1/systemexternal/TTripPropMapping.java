/*
 * A fixed, read-only table built once at class load that turns seat names from travel standards
 * into the names found on train orders.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 商旅服务商的属性映射：差旅标准中的火车席别名称 -> 火车票订单（trainseat）上的席别名称
 */
public class TTripPropMapping {

    private static final Map<String, String> TRAIN_SEAT_MAP;

    static {
        Map<String, String> seats = new LinkedHashMap<>();
        seats.put("商务座", "商务座");
        seats.put("特等座", "特等座");
        seats.put("一等座", "一等座");
        seats.put("二等座", "二等座");
        seats.put("高级软卧", "高级软卧");
        seats.put("软卧", "软卧");
        // Two sleeper aliases fold into existing names: 一等卧 becomes 软卧, and 二等卧 below becomes 硬卧.
        // The map is therefore not one-to-one and cannot be reversed reliably.
        seats.put("一等卧", "软卧");
        seats.put("动卧", "动卧");
        seats.put("硬卧", "硬卧");
        seats.put("二等卧", "硬卧");
        seats.put("软座", "软座");
        seats.put("硬座", "硬座");
        seats.put("无座", "无座");
        // Wrapped unmodifiable because every caller of trainSeatMap receives this same instance.
        TRAIN_SEAT_MAP = Collections.unmodifiableMap(seats);
    }

    private TTripPropMapping() {
    }

    /**
     * 火车席别映射；标准中不认识的席别名称没有映射
     */
    public static Map<String, String> trainSeatMap() {
        return TRAIN_SEAT_MAP;
    }
}
