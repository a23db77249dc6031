/*
 * Finds which trip-entry row of a bill an order belongs to by comparing the order's travel date
 * with each entry's start and end dates, at whole-day precision. A static table picks the date
 * field from the order's form id. dayOf drops the time of day from every date, and getOrderTripId
 * returns the primary key of the first entry whose range covers that day.
 */
package kd.fi.er.business.trip.util.order;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅订单所属的行程：按订单的出行日期找到申请单或报销单中相应的行程分录。
 */
public class TripGetOrderTripIdUtil {

    /** 各订单表单的出行日期字段：机票起飞、火车出发、酒店入住、用车用车、用餐用餐时间 */
    private static final Map<String, String> ORDER_DATE_FIELDS = new HashMap<>(8);

    static {
        ORDER_DATE_FIELDS.put("er_planebill", "takeofftime");
        ORDER_DATE_FIELDS.put("er_trainbill", "departtime");
        ORDER_DATE_FIELDS.put("er_hotelbill", "checkindate");
        ORDER_DATE_FIELDS.put("er_vehiclebill", "usetime");
        ORDER_DATE_FIELDS.put("er_mealbill", "mealtime");
    }

    private TripGetOrderTripIdUtil() {
    }

    /**
     * 订单所属行程分录的 id：第一个开始日期（startdate）至结束日期（enddate）包含订单出行日那天的行程。
     * 订单表单不在上表中、订单没有出行日期或没有行程包含该日时为 null；行程缺开始（结束）日期时不限开始（结束）。
     *
     * @param formId      订单表单标识
     * @param order       订单
     * @param tripEntries 单据的行程分录（tripentry）
     * @return 行程分录 id 或 null
     */
    public static Object getOrderTripId(String formId, DynamicObject order, DynamicObjectCollection tripEntries) {
        String dateField = ORDER_DATE_FIELDS.get(formId);
        if (dateField == null || order == null || tripEntries == null) {
            return null;
        }
        // Cutting the time off means a takeoff at 23:30 still matches an entry that ends on that
        // same day.
        Date day = dayOf(order.getDate(dateField));
        if (day == null) {
            return null;
        }
        for (DynamicObject entry : tripEntries) {
            Date start = dayOf(entry.getDate("startdate"));
            Date end = dayOf(entry.getDate("enddate"));
            // Both bounds are inclusive: with start on the 5th and end on the 7th, the 5th, 6th
            // and 7th all match. The first matching entry wins, even if later entries also match.
            if ((start == null || !day.before(start)) && (end == null || !day.after(end))) {
                return ErCommonUtils.getPk(entry);
            }
        }
        return null;
    }

    /** 日期当天的零点 */
    private static Date dayOf(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM's default time zone, so the day boundary follows that
        // zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
