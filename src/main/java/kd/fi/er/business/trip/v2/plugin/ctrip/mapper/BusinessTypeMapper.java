package kd.fi.er.business.trip.v2.plugin.ctrip.mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务类型的对照：服务商（系统 B）账单、订单的业务类型编码与本系统（系统 A）业务类型编码。
 * <p>
 * 本系统的业务类型：1 机票，2 用车，3 酒店，4 火车。滴滴的业务类型：3 酒店，7 火车，9 机票（用车即本系统的 2）。
 */
public class BusinessTypeMapper {

    /** 业务类型，编码为本系统（系统 A）的编码 */
    public enum BusinessType {
        /** 机票 */
        FLIGHT("1"),
        /** 用车 */
        CAR("2"),
        /** 酒店 */
        HOTEL("3"),
        /** 火车 */
        TRAIN("4");

        private final String code;

        BusinessType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 服务商（Supplier 枚举名） -> (服务商编码 -> 业务类型) */
    private static final Map<String, Map<Integer, BusinessType>> SUPPLIER_TYPES = new HashMap<>();

    static {
        Map<Integer, BusinessType> didi = new HashMap<>();
        didi.put(3, BusinessType.HOTEL);
        didi.put(7, BusinessType.TRAIN);
        didi.put(9, BusinessType.FLIGHT);
        SUPPLIER_TYPES.put("DIDI", didi);
    }

    /**
     * 服务商的业务类型编码对应的业务类型；服务商或编码不在对照中时为 null
     *
     * @param code     服务商的业务类型编码
     * @param supplier 服务商（Supplier 枚举名）
     */
    public static BusinessType fromSystemB(int code, String supplier) {
        Map<Integer, BusinessType> types = SUPPLIER_TYPES.get(supplier);
        return types == null ? null : types.get(code);
    }

    /**
     * 业务类型在本系统的编码；业务类型为空时为 null
     */
    public String toSystemA(BusinessType type) {
        return type == null ? null : type.getCode();
    }
}
