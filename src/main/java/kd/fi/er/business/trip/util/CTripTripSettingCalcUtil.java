/*
 * Turns a company's travel-control settings into Ctrip skip bitmasks, one method per product. Each
 * method starts from its product's full mask and clears the bit of every item that must be
 * checked. The methods are independent and read different fields of the same settings object.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程提前审批的免校验项（SkipFields）计算：按商旅管控设置算出各产品推送给携程的免校验值。
 * <p>
 * 免校验值是位掩码，每一位是携程可以校验的一项，置位表示不校验。先置上该产品的全部位，再按管控设置
 * 清掉要校验的项。管控设置取默认值（人员管控、其他项不管控）时，算出的值即没有管控设置时的缺省值：
 * 机票 64991、酒店 16367、用车 2046、火车 1792。
 */
public class CTripTripSettingCalcUtil {

    /** 机票的全部校验项 */
    private static final int FLIGHT_ALL = 0xFFFF;
    /** 机票：航程（出发、到达城市），总要校验 */
    private static final int FLIGHT_ROUTE = 512;
    /** 机票：出行人员 */
    private static final int FLIGHT_PASSENGER = 32;
    /** 机票：折扣 */
    private static final int FLIGHT_DISCOUNT = 4;

    /** 酒店的全部校验项 */
    private static final int HOTEL_ALL = 0x3FFF;
    /** 酒店：入住人员 */
    private static final int HOTEL_PASSENGER = 16;
    /** 酒店：星级 */
    private static final int HOTEL_STAR = 2;
    /** 酒店：每日房间数 */
    private static final int HOTEL_ROOM_COUNT = 4;

    /** 用车的全部校验项 */
    private static final int CAR_ALL = 0x7FF;
    /** 用车：乘车人员 */
    private static final int CAR_PASSENGER = 1;

    /** 火车的全部校验项 */
    private static final int TRAIN_ALL = 0x7FF;
    /** 火车：行程、日期、席别等，总要校验（低 8 位） */
    private static final int TRAIN_ROUTE = 0xFF;
    /** 火车：出行人员（在总要校验的项中，人员管控为 2 或未设时不校验） */
    private static final int TRAIN_PASSENGER = 1;

    private CTripTripSettingCalcUtil() {
    }

    /**
     * 机票免校验值：航程总要校验；设置了人员管控（domairtrippeoplectrl）时校验人员；
     * 折扣管控（domairdiscountctrl）大于 0 时校验折扣
     */
    public static Integer computeFlightSkip(DynamicObject tripCtrlObject) {
        // 0xFFFF is 65535, and clearing route bit 512 gives 65023. Clearing passenger bit 32 then
        // gives 64991, the documented default, reached when people control is set and the discount
        // is 0.
        int skip = FLIGHT_ALL & ~FLIGHT_ROUTE;
        if (StringUtils.isNotEmpty(tripCtrlObject.getString("domairtrippeoplectrl"))) {
            skip &= ~FLIGHT_PASSENGER;
        }
        // Uses compareTo, so any positive discount at any scale clears the bit, while zero or a
        // negative value leaves discount unchecked.
        if (tripCtrlObject.getBigDecimal("domairdiscountctrl").compareTo(BigDecimal.ZERO) > 0) {
            skip &= ~FLIGHT_DISCOUNT;
        }
        return skip;
    }

    /**
     * 酒店免校验值：设置了人员管控（hoteltrippeoplectrl）时校验人员；最高或最低星级
     * （maxstarclass、mixstarclass）大于 0 时校验星级；每日房间数（dayroomcount）大于 0 时校验房间数
     */
    public static Integer computeHotelSkip(DynamicObject tripCtrlObject) {
        // 0x3FFF is 16383. Clearing passenger bit 16 gives 16367, the default when only people
        // control is set.
        int skip = HOTEL_ALL;
        if (StringUtils.isNotEmpty(tripCtrlObject.getString("hoteltrippeoplectrl"))) {
            skip &= ~HOTEL_PASSENGER;
        }
        // Either star bound above zero is enough to check the star rating.
        if (tripCtrlObject.getInt("maxstarclass") > 0 || tripCtrlObject.getInt("mixstarclass") > 0) {
            skip &= ~HOTEL_STAR;
        }
        if (tripCtrlObject.getInt("dayroomcount") > 0) {
            skip &= ~HOTEL_ROOM_COUNT;
        }
        return skip;
    }

    /**
     * 用车免校验值：设置了人员管控（cartrippeoplectrl）时校验乘车人员
     */
    public static Integer computeCarSkip(DynamicObject tripCtrlObject) {
        // 0x7FF is 2047. Clearing passenger bit 1 gives 2046.
        int skip = CAR_ALL;
        if (StringUtils.isNotEmpty(tripCtrlObject.getString("cartrippeoplectrl"))) {
            skip &= ~CAR_PASSENGER;
        }
        return skip;
    }

    /**
     * 火车免校验值：行程等低 8 位总要校验；人员管控（traintrippeoplectrl）为 0 或 1 时也校验人员，
     * 为 2（只带出人员、不管控）或未设置时不校验人员
     */
    public static Integer computeTrainSkip(DynamicObject tripCtrlObject) {
        // 2047 with the low 8 bits cleared is 0x700, which is 1792. This stays the result when
        // people control is "0" or "1".
        int skip = TRAIN_ALL & ~TRAIN_ROUTE;
        String peopleCtrl = tripCtrlObject.getString("traintrippeoplectrl");
        // Literals are on the left of equals, so an unset (null) value counts as neither 0 nor 1
        // without a NullPointerException.
        if (!"0".equals(peopleCtrl) && !"1".equals(peopleCtrl)) {
            // Sets bit 1 back even though it lies inside the route bits cleared above, giving 1793
            // for "2" or an unset value.
            skip |= TRAIN_PASSENGER;
        }
        return skip;
    }
}
