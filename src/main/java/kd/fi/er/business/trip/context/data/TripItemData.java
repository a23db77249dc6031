/*
 * Holds trip expense items grouped by order operation type and company, and picks one item for an
 * order group. The constructor turns a null map into an empty one. get scans one key's list in its
 * stored order and returns the first station or daily-control item that applies, or else the first
 * ordinary item.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预先读取的差旅费用项目（er_tripexpenseitem），按订单业务类型与公司分组。费用项目分三种：接送费用项目
 * （tripstation 为是）、日常管控费用项目（ctrltype 为 4）与普通费用项目
 */
public class TripItemData {

    private final Map<TripItemDataKey, List<DynamicObject>> items;

    public TripItemData(Map<TripItemDataKey, List<DynamicObject>> items) {
        this.items = items == null ? Collections.emptyMap() : items;
    }

    /**
     * 订单组使用的费用项目：接送费用项目启用且为接送订单时取接送费用项目，日常管控费用项目启用且订单组按日常管控时
     * 取日常管控费用项目，否则（或没有这种费用项目时）取普通费用项目；都没有时为 null
     *
     * @param key                 订单业务类型与公司
     * @param enableStationItem   启用接送费用项目
     * @param enableDailyCtrlItem 启用日常管控费用项目
     * @param tripStation         接送订单
     * @param dailyCtrl           按日常管控
     */
    public DynamicObject get(TripItemDataKey key, boolean enableStationItem, boolean enableDailyCtrlItem,
            boolean tripStation, boolean dailyCtrl) {
        List<DynamicObject> candidates = items.getOrDefault(key, Collections.emptyList());
        DynamicObject ordinary = null;
        for (DynamicObject item : candidates) {
            boolean stationItem = item.getBoolean("tripstation");
            boolean dailyCtrlItem = "4".equals(item.getString("ctrltype"));
            if (enableStationItem && tripStation && stationItem) {
                return item;
            }
            // A daily-control item is never chosen when station items are enabled and the order is
            // a station order; if no station item exists then, the ordinary item is returned.
            if (enableDailyCtrlItem && dailyCtrl && dailyCtrlItem && !(enableStationItem && tripStation)) {
                return item;
            }
            // An item flagged as station or daily-control never counts as ordinary, and only the
            // first ordinary item in the list is kept.
            if (!stationItem && !dailyCtrlItem && ordinary == null) {
                ordinary = item;
            }
        }
        return ordinary;
    }
}
