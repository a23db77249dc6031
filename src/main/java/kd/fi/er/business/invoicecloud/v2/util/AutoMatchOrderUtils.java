/*
 * Turns travel orders that are already matched to trips into expense detail rows under each trip
 * entry, plus order entries on the bill. The context from getOrderExpenseDetailContext is passed
 * to both initMappingOrders (non-meal orders, grouped per trip) and dealMealOrderBill (meal
 * orders, placed by their trip id). Both end in createDetail, which changes targetBill and the
 * trip entries in place. setHeadIsCurrency then reads the detail rows to set the header flag.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.TripItemData;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.dailybiz.CardGridReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 智能报销中按行程自动带出商旅订单：把已匹配到行程的订单生成该行程下的费用明细及订单分录。
 * 用餐订单单独处理（dealMealOrderBill），其余订单按行程处理（initMappingOrders）。
 */
public class AutoMatchOrderUtils {

    /**
     * Entity name that marks a meal order. The two entry points split orders on it, so each order
     * is handled by only one of them.
     */
    private static final String MEAL_ORDER = "er_mealbill";

    private AutoMatchOrderUtils() {
    }

    /**
     * 订单生成费用明细共用的上下文：一次读出单据公司已启用的差旅费用项目（er_tripexpenseitem），
     * 按订单业务类型（费用项目的 operationtype 为逗号分隔的多个业务类型）与公司分组
     */
    public static OrderExpenseDetailContext getOrderExpenseDetailContext(DynamicObject targetBill, List<DynamicObject> orders) {
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        // Items are loaded once, sorted by number, and every group filters this same array. An
        // item whose operationtype lists several types can therefore appear in several groups.
        DynamicObject[] items = BusinessDataServiceHelper.load("er_tripexpenseitem",
                "id,number,name,operationtype,ctrltype,tripstation",
                new QFilter[]{new QFilter("useorg", "=", companyId), new QFilter("enable", "=", "1")}, "number");
        Map<TripItemDataKey, List<DynamicObject>> grouped = new HashMap<>(8);
        for (DynamicObject order : orders) {
            String operationType = order.getString("operationtype");
            TripItemDataKey key = new TripItemDataKey(operationType, companyId);
            // Orders with no business type get no group, and the key check runs the filter once
            // per distinct type; e.g. orders of types A, A and B give two entries.
            if (operationType == null || grouped.containsKey(key)) {
                continue;
            }
            grouped.put(key, Arrays.stream(items).filter(item -> forType(item, operationType)).collect(Collectors.toList()));
        }
        return new OrderExpenseDetailContext(new TripItemData(grouped));
    }

    private static boolean forType(DynamicObject item, String operationType) {
        String types = item.getString("operationtype");
        // The item's list is split on commas and each part trimmed, so "A, B" matches both A and
        // B. An item with a null operationtype matches no type.
        return types != null && Arrays.stream(types.split(",")).anyMatch(t -> operationType.equals(t.trim()));
    }

    /**
     * 行程的订单（用餐订单除外）按业务类型（及接送、日常管控的用车日期）分组，每组在行程下新增一行费用明细并生成其订单分录；
     * 一个订单也没生成的组，新增的明细行去掉
     */
    public static void initMappingOrders(DynamicObject targetBill, DynamicObject tripEntry, List<DynamicObject> orders,
            OrderExpenseDetailContext ctx) {
        // Meal orders are left out here because dealMealOrderBill places them by trip id instead.
        List<DynamicObject> tripOrders = orders.stream()
                .filter(o -> !MEAL_ORDER.equals(o.getDataEntityType().getName()))
                .collect(Collectors.toList());
        if (tripOrders.isEmpty()) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        // Both switches need the daily control setting plus a matching trip item for the company.
        // They are passed to the grouping helper as its station and daily flags.
        boolean enableStation = ErStdConfig.isTravelDailyControlled()
                && TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
        boolean enableDaily = ErStdConfig.isTravelDailyControlled()
                && TripBusinessRelatDailyBusinessUtil.existDailyCtrlTripItem(companyId);
        // Each group becomes its own detail row, so two groups under one trip give two rows.
        for (List<DynamicObject> group : CardGridReimCreateOrderEntrysUtil
                .groupByServicetypeAndDateAndStation(tripOrders, enableStation, enableDaily).values()) {
            createDetail(targetBill, tripEntry, group, ctx);
        }
    }

    /**
     * 用餐订单按所属行程（用餐时间所在的行程）归集，每个行程的用餐订单生成一行费用明细；不在任何行程内的用餐订单不处理
     */
    public static void dealMealOrderBill(DynamicObject targetBill, List<DynamicObject> orders,
            DynamicObjectCollection tripEntries, OrderExpenseDetailContext ctx) {
        // A linked map keeps trips in the order their first meal order is seen, so detail rows are
        // added in that order.
        Map<Object, List<DynamicObject>> byTrip = new LinkedHashMap<>(4);
        for (DynamicObject order : orders) {
            if (!MEAL_ORDER.equals(order.getDataEntityType().getName())) {
                continue;
            }
            // Meal orders for which no trip id is found are dropped.
            Object tripId = TripGetOrderTripIdUtil.getOrderTripId(MEAL_ORDER, order, tripEntries);
            if (tripId != null) {
                byTrip.computeIfAbsent(tripId, k -> new ArrayList<>()).add(order);
            }
        }
        for (Map.Entry<Object, List<DynamicObject>> entry : byTrip.entrySet()) {
            for (DynamicObject tripEntry : tripEntries) {
                // The trip id is matched to a trip entry by primary key. If no entry matches, the
                // group is skipped; break stops at the first match, so a group yields at most one
                // row.
                if (Objects.equals(ErCommonUtils.getPk(entry.getKey()), ErCommonUtils.getPk(tripEntry))) {
                    createDetail(targetBill, tripEntry, entry.getValue(), ctx);
                    break;
                }
            }
        }
    }

    private static void createDetail(DynamicObject targetBill, DynamicObject tripEntry, List<DynamicObject> orders,
            OrderExpenseDetailContext ctx) {
        // The row is added first because initOrderEntrys fills it. If that call creates no
        // entries, the row is removed again so no empty detail row is left.
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        DynamicObject detail = details.addNew();
        List<DynamicObject> created = CardGridReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, tripEntry, detail,
                targetBill.getDynamicObjectCollection("orderentry"), orders, false, ctx, null);
        if (created.isEmpty()) {
            details.remove(detail);
        }
    }

    /**
     * 单据头是否多币种（iscurrency）：有费用明细的币别（entrycurrency）不同于单据头币别（currency）时为是
     */
    public static void setHeadIsCurrency(DynamicObject targetBill, DynamicObjectCollection tripEntries) {
        Long headCurrency = ErCommonUtils.getPk(targetBill.get("currency"));
        boolean multiCurrency = false;
        for (DynamicObject tripEntry : tripEntries) {
            for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
                Long currency = ErCommonUtils.getPk(detail.get("entrycurrency"));
                // Only non-null, non-zero detail currencies count; e.g. header 1 with details 1
                // and 0 stays false, while one detail in currency 2 makes it true. The flag is
                // written on every call, so an earlier true is cleared when no detail differs.
                if (currency != null && currency != 0L && !currency.equals(headCurrency)) {
                    multiCurrency = true;
                }
            }
        }
        targetBill.set("iscurrency", multiCurrency);
    }
}
