/*
 * Queries a company's trip expense items and reads an order's traveler. Every item query goes
 * through companyItems, so only enabled items of that use organization are seen. The exists checks
 * add one flag each, and getExpenseitemByOrder loads all such items ordered by number and filters
 * them in memory.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅业务与日常业务的关联：订单对应的差旅费用项目（er_tripexpenseitem）与订单的实际出行人。
 * 费用项目按使用组织（useorg）取已启用（enable 为 1）的；其业务类型（operationtype）为逗号分隔的多个业务类型；
 * 接送费用项目的 tripstation 为是，日常管控费用项目的 ctrltype 为 4
 */
public class TripBusinessRelatDailyBusinessUtil {

    private static final String TRIP_EXPENSE_ITEM = "er_tripexpenseitem";

    private TripBusinessRelatDailyBusinessUtil() {
    }

    private static QFilter companyItems(Long companyId) {
        return new QFilter("useorg", "=", companyId).and(new QFilter("enable", "=", "1"));
    }

    /** 公司是否有接送费用项目 */
    public static boolean existStationOrderTripItem(Long companyId) {
        return QueryServiceHelper.exists(TRIP_EXPENSE_ITEM,
                new QFilter[]{companyItems(companyId), new QFilter("tripstation", "=", Boolean.TRUE)});
    }

    /** 公司是否有日常管控费用项目 */
    public static boolean existDailyCtrlTripItem(Long companyId) {
        return QueryServiceHelper.exists(TRIP_EXPENSE_ITEM,
                new QFilter[]{companyItems(companyId), new QFilter("ctrltype", "=", "4")});
    }

    /**
     * 订单业务类型对应的普通费用项目（不是接送、日常管控费用项目），有多个时取编码最小的；没有时为 null
     */
    public static DynamicObject getExpenseitemByOrder(String operationType, Long companyId) {
        if (operationType == null) {
            return null;
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(TRIP_EXPENSE_ITEM, "id,number,name,operationtype,ctrltype,tripstation",
                new QFilter[]{companyItems(companyId)}, "number");
        for (DynamicObject item : items) {
            String types = item.getString("operationtype");
            // operationtype holds several comma-separated types, so it is split and each part is
            // trimmed before an exact match; for example "1, 5" matches type 5, but "15" does not
            // match type 1.
            boolean forType = types != null && Arrays.stream(types.split(",")).anyMatch(t -> operationType.equals(t.trim()));
            // The items come sorted by number, so the first ordinary match has the smallest
            // number.
            if (forType && !item.getBoolean("tripstation") && !"4".equals(item.getString("ctrltype"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * 订单的实际出行人（机票、酒店为出行人，火车票、用车为乘客，用餐为预订人）的 id；没有时为 null
     */
    public static Long getRealUseOrderTravelerId(DynamicObject orderBill) {
        // The form id passed to getTraveMap is the order's own entity name, so a form outside the
        // travel table passes null to getPk.
        Object traveler = DailyReimCreateOrderEntrysUtil.getTraveMap(orderBill,
                orderBill.getDataEntityType().getName()).get("traveler");
        return ErCommonUtils.getPk(traveler);
    }
}
