/*
 * Decides whether travel orders (plane, hotel, train, vehicle and meal order forms) that are
 * linked to an application bill or a reimbursement bill are still unused or unreimbursed, and
 * turns that into a warning or a submit-time validation message. The query methods build one
 * QFilter per order form and all funnel into queryNotReimbursedOrders, which reads company
 * parameters to choose the order forms to load and then drops some rows through genMonthOrder.
 * checkAvailableOrder then judges each loaded order, first through an extension plugin and
 * otherwise through the fixed status arrays and travel dates. When a warning is produced, a
 * background task re-syncs orders from the enabled suppliers through ITripService, with the
 * XIECHENG path throttled per hour. getOrderExistReim and getOrderExistReimInter scan a bill's
 * entries for order numbers that repeat within the bill or are already tied to another
 * reimbursement bill.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.trip.ITripCheckOrderUserStatusService;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成，判断订单是否有未使用的
 *
 */
public class TripNotReimbursedOrderUtil {

    private static final Log logger = LogFactory.getLog(TripNotReimbursedOrderUtil.class);

    /**
     * 订单表单标识对应的业务类型
     */
    final static Map<String, String> BUSSINESS_TYPE_MAP = Maps.newHashMapWithExpectedSize(4);

    static {
        // The form-to-type mapping feeds the "businessType" parameter of updateOrderBill; any
        // orderformid not listed here, such as er_mealbill, maps to null there.
        BUSSINESS_TYPE_MAP.put("er_planebill", "PLANE");
        BUSSINESS_TYPE_MAP.put("er_hotelbill", "HOTEL");
        BUSSINESS_TYPE_MAP.put("er_trainbill", "TRAIN");
        BUSSINESS_TYPE_MAP.put("er_vehiclebill", "CAR");
    }

    /**
     * Each array is a status whitelist that is matched with Arrays.asList(...).contains, so the
     * match is exact and case-sensitive against the stored string; a status that differs only in
     * case or has extra spaces does not count.
     */
    private static final String[] planeOrderStatus = new String[]{"40000", "50302", "50202", "55554", "55555", "30000"};
    private static final String[] hotelOrderStatus = new String[]{"7", "10", "14", "9999"};
    private static final String[] ehotelOrderStatus = new String[]{"5", "9999"};
    private static final String[] carOrderStatus = new String[]{"Successful", "Canceled", "Refunded", "PartialRefund", "9999"};
    private static final String[] trainOrderStatus = new String[]{"1", "2", "3", "9999"};
    private static final String[] mealOrderStatus = new String[]{"PAY", "9999"};
    //对于已拿到的机票订单状态
    private static final String[] planeTicketstatus = new String[]{"REFOUND", "USED", "CHANGED"};

    /**
     * 是否存在是机票已经退票、已经使用、已经改签 这3种状态
     *
     * @param ticketstatus
     * @return
     */
    public static boolean isFinalPlaneTicketStatus(String ticketstatus) {
        // A blank or null status returns false before the lookup, so an order whose ticket status
        // is unset is never treated as final.
        return (StringUtils.isNotBlank(ticketstatus) && Arrays.asList(planeTicketstatus).contains(ticketstatus));
    }

    /**
     * 是否为用车订单的最终状态
     *
     * @param orderstatus
     * @return
     */
    public static boolean isFinalVehicleOrderStatus(String orderstatus) {
        // Uses the same carOrderStatus list that checkAvailableOrder applies to er_vehiclebill, so
        // the two checks agree on which vehicle statuses count.
        return (StringUtils.isNotBlank(orderstatus) && Arrays.asList(carOrderStatus).contains(orderstatus));
    }

    /**
     * 是否为酒店订单的最终状态
     *
     * @param orderstatus
     * @return
     */
    public static boolean isFinalHotelOrderStatus(String orderstatus) {
        // Only hotelOrderStatus is consulted here; the separate ehotelOrderStatus list that
        // checkAvailableOrder uses for Supplier.CHAILVYIHAO hotels is not part of this check.
        return (StringUtils.isNotBlank(orderstatus) && Arrays.asList(hotelOrderStatus).contains(orderstatus));
    }


    /**
     * 检查订单是否已使用（可报销），是则返回true
     * 优先以扩展插件方式判定，本方式作为兜底方式存在
     *
     * @param orderBill 订单
     * @return 检查结果
     */
    @SdkDeprecated
    public static boolean checkAvailableOrder(DynamicObject orderBill) {

        // The plugin proxy for extension point FI_ER_TRIP_CHECKORDERUSERSTATUS lets a registered
        // ITripCheckOrderUserStatusService replace the built-in rules below.
        PluginProxy<ITripCheckOrderUserStatusService> tripCheckOrderUserStatusServicePluginProxy = PluginProxy.create(null, ITripCheckOrderUserStatusService.class, "FI_ER_TRIP_CHECKORDERUSERSTATUS", null);
        // A one-slot array holds the plugin result because the lambda cannot assign a local
        // variable; the slot stays null when no plugin runs, and if the lambda runs more than once
        // the last stored result is kept.
        AtomicReference<Boolean>[] callreplace = new AtomicReference[]{null};
        tripCheckOrderUserStatusServicePluginProxy.callReplace(statusService -> {
            callreplace[0] = new AtomicReference<>(((ITripCheckOrderUserStatusService) statusService).checkOrderUserStatus(orderBill));
            return callreplace[0].get();
        });
        // Any plugin answer, true or false, is final; the status and date rules below run only
        // when no plugin filled the slot.
        if (null != callreplace[0]) {
            return callreplace[0].get();
        }

        // The entity type name (for example er_planebill) selects which branch below applies; a
        // form that matches no branch falls through to false.
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String server = orderBill.getString("server");
        //默认使用1
        int paramValue = TripSyncConfigUtil.getIntValue("order_status_control", 1, Arrays.asList(0, 1));
        // In status mode, plane, hotel and vehicle orders also need totalamount to differ from
        // ConvertUtil.getOrderAmountInit(). For example, a hotel order in status "7" whose amount
        // still equals that initial value fails this branch and moves on to the CHAILVYIHAO hotel
        // branch.
        if (paramValue == 1) {
            //订单判定使用的订单状态控制
            if (StringUtils.equals("er_planebill", orderFormId)
                    && Arrays.asList(planeTicketstatus).contains(orderBill.getString("ticketstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            } else if (StringUtils.equals("er_hotelbill", orderFormId)
                    && Arrays.asList(hotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            } else if (StringUtils.equals("er_hotelbill", orderFormId)
                    && Arrays.asList(ehotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    && server.equals(Supplier.CHAILVYIHAO.getValue())
                    && orderBill.getDate("checkoutdate") != null
                    && orderBill.getDate("checkoutdate").before(new Date())) {
                // This branch covers Supplier.CHAILVYIHAO hotels whose status is in
                // ehotelOrderStatus: they count as used once the checkout date is before now, with
                // no amount check.
                return true;
            } else if (StringUtils.equals("er_vehiclebill", orderFormId)
                    && Arrays.asList(carOrderStatus).contains(orderBill.getString("orderstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            } else if (StringUtils.equals("er_trainbill", orderFormId)
                    && Arrays.asList(trainOrderStatus).contains(orderBill.getString("orderstatus")) && orderBill.getDate("departtime") != null
                    && orderBill.getDate("departtime").before(new Date())) {
                // Train orders have no amount check; a listed status is not enough, because
                // departtime must also be set and already in the past.
                return true;
            } else if (StringUtils.equals("er_mealbill", orderFormId)
                    && Arrays.asList(mealOrderStatus).contains(orderBill.getString("orderstatus"))) {
                // Meal orders are judged only by their status against mealOrderStatus.
                return true;
            }
        } else {
            //订单判定使用的出行日期控制
            if (StringUtils.equals("er_planebill", orderFormId)
                    && (Arrays.asList(planeTicketstatus).contains(orderBill.getString("ticketstatus"))
                    || (orderBill.getDate("takeofftime") != null && orderBill.getDate("takeofftime").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                // In date mode each form accepts either its status or a past travel time. For
                // example, a plane order with a blank ticket status but a takeofftime of yesterday
                // and a non-initial amount counts as used.
                return true;
            } else if (StringUtils.equals("er_hotelbill", orderFormId)
                    && (Arrays.asList(hotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("checkoutdate") != null && orderBill.getDate("checkoutdate").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            } else if (StringUtils.equals("er_hotelbill", orderFormId)
                    && (Arrays.asList(ehotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("checkoutdate") != null && orderBill.getDate("checkoutdate").before(new Date())))
                    && server.equals(Supplier.CHAILVYIHAO.getValue())) {
                // For CHAILVYIHAO hotels in date mode, either an ehotelOrderStatus value or a past
                // checkout date is enough, and the amount is not compared.
                return true;
            } else if (StringUtils.equals("er_vehiclebill", orderFormId)
                    && (Arrays.asList(carOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("usetime") != null && orderBill.getDate("usetime").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            } else if (StringUtils.equals("er_trainbill", orderFormId)
                    && (Arrays.asList(trainOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("departtime") != null && orderBill.getDate("departtime").before(new Date())))) {
                // Train orders in date mode need either a listed status or a departure time
                // already in the past.
                return true;
            } else if (StringUtils.equals("er_mealbill", orderFormId)
                    && (Arrays.asList(mealOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("mealtime") != null && orderBill.getDate("mealtime").before(new Date())))) {
                // Meal orders in date mode need either a listed status or a mealtime already in
                // the past.
                return true;
            }
        }
        // Everything else, including unknown forms and orders still before their travel time,
        // counts as unused, which makes getNotUsedOrderWarningStr emit its warning.
        return false;
    }

    /**
     * 获取出差申请关联并且未使用的商旅订单的提示消息
     *
     * @param reqBillList 出差申请单
     * @return 提示消息
     */
    @SdkDeprecated
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBillList) {
        // An empty string means no warning; callers treat any non-empty result as a reason to
        // block reimbursement.
        String orderWarningStr = "";
        if (reqBillList == null || reqBillList.isEmpty()) {
            return orderWarningStr;
        }
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        // The company starts as the request's org and is overwritten for every bill, so with
        // several bills the last bill's company decides the parameters read below.
        AtomicReference<Long> companyId = new AtomicReference<Long>(RequestContext.get().getOrgId());
        // The first element's type decides how the whole list is read: as loaded entities, or as
        // ids to query.
        Object param = reqBillList.get(0);
        String formid = "er_tripreqbill";
        // 如果对象列表中是动态实体
        if (param instanceof DynamicObject) {
            // For loaded entities, the primary key is cast to Long and the company is read from
            // each bill's company reference.
            reqBillList.stream().forEach(v -> {
                reqBillIds.add((Long) ((DynamicObject) v).getPkValue());
                reqBillNos.add(((DynamicObject) v).getString("billno"));
                companyId.set((Long) ((DynamicObject) v).getDynamicObject("company").getPkValue());
            });
            // The entity's own form id decides the query below; any form other than er_tripreqbill
            // goes to the inter variant.
            formid = ((DynamicObject) param).getDataEntityType().getName();
        } else if (param instanceof Long || param instanceof String) {
            // 如果传入一个当前单据列表的所有id
            DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "id,billno,company,tripentry.id", new QFilter[]{new QFilter("id", "in", reqBillList)});
            if (null == reqBills || reqBills.isEmpty()) {
                reqBills = QueryServiceHelper.query("er_tripreqbill_inter", "id,billno,company,tripentry.id", new QFilter[]{new QFilter("id", "in", reqBillList)});
                formid = "er_tripreqbill_inter";
            }
            reqBills.stream().forEach(v -> {
                reqBillIds.add(v.getLong("id"));
                reqBillNos.add(v.getString("billno"));
                companyId.set(ErCommonUtils.getPk(v.get("company")));
            });
        } else {
            // For an unsupported element type, the input is logged and a localized error is
            // returned; callers see it as a non-empty warning, so reimbursement is blocked.
            logger.info("商旅集成,判断是否有未使用的商旅订单出错,实体的类型不正确:" + JSON.toJSONString(reqBillList));
            return ResManager.loadKDString("出差申请单数据异常，请联系管理员。",
                    "TripNotReimbursedOrderUtil_0", "fi-er-business");
        }

        // 出差申请可多次关联报销单
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId.get(), "reqbilltoreimbursecount");

        // A positive reqbilltoreimbursecount for the company turns the check off entirely, and no
        // orders are queried.
        if (reqbilltoreimbursecount > 0) {
            return orderWarningStr;
        }

        // 查询出差申请引用的商旅订单（查询有出差申请关联的报销单是否有使用）
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>(reqBillIds.size());
        if (formid.equals("er_tripreqbill")) {
            notReimbursedOrderList = queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId.get());
        } else {
            notReimbursedOrderList = queryNotReimbursedOrdersByReqInter(reqBillIds, reqBillNos, companyId.get());
        }

        // No unreimbursed linked orders means no warning and no background sync.
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }
        // 查询这些订单是否可以进行报销
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);

        // 存在未使用订单时，异步同步商旅订单数据
        if (StringUtils.isNotEmpty(orderWarningStr)) {
            // The sync runs on an ER_TRIP_TASK worker with the current RequestContext, so this
            // method returns the warning at once; refreshed order states only help a later retry,
            // which is what the second warning line asks the user to do.
            ThreadService.execute(new TripNotReimbursedOrderUtil.SynTripRunnable(reqBillNos), TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        return orderWarningStr;
    }

    /**
     * @param reimbursebill
     * @return
     */
    public static String getNotUsedOrderWarningStrByOrderNum(DynamicObject reimbursebill) {
        // Unlike the request-based variant, this path reads order numbers straight from the bill's
        // own trip entries, uses the bill's company, and starts no background sync.
        String orderWarningStr = "";
        Set<String> ordernums = getExistOrderNums(new DynamicObject[]{reimbursebill});
        if (ordernums == null || ordernums.isEmpty()) {
            return orderWarningStr;
        }

        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByOrderNum(ordernums, ErCommonUtils.getPk(reimbursebill.get("company")));

        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }
        // 查询这些订单是否可以进行报销
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);

        return orderWarningStr;
    }


    /**
     * The loop stops at the first order that checkAvailableOrder rejects, so the result is either
     * empty or one two-line localized message, however many orders are unused.
     */
    private static String getNotUsedOrderWarningStr(List<DynamicObject> notReimbursedOrderList) {
        //这里判断订单是否可使用的方式为根据供应商返回的订单状态做的判定，此方式可能会存在漏判
        StringBuilder orderWarningStr = new StringBuilder();
        for (DynamicObject orderBill : notReimbursedOrderList) {
            String server = orderBill.getString("server");
            if (!checkAvailableOrder(orderBill)) {
                orderWarningStr.append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟。",
                        "TripNotReimbursedOrderUtil_1", "fi-er-business"));
                orderWarningStr.append("\n");
                orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。",
                        "TripNotReimbursedOrderUtil_2", "fi-er-business"));
                break;
            }
        }
        return orderWarningStr.toString();
    }

    /**
     * Carries the application bill numbers to a worker thread and refreshes their orders through
     * updateOrderBillByReq; the list is held by reference, not copied here.
     */
    private static class SynTripRunnable implements Runnable {
        private List<String> reqBillNos;

        public SynTripRunnable(List<String> reqBillNos) {
            this.reqBillNos = reqBillNos;
        }

        @Override
        public void run() {
            updateOrderBillByReq(reqBillNos);
        }
    }

    /**
     * 查询出差申请没有被使用的订单（即关联订单&&没有关联到报销单条目）
     */
    @SdkDeprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        // Null or empty ids return an empty list at once, so the warning caller sees no unused
        // orders.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        // 查找出差申请关联的报销单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
                reqBillIds.toArray(new Long[reqBillIds.size()]));

        // 查询有出差申请关联的报销单是否有使用
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill"))
                .and(new QFilter("billstatus", "!=", "H"));
        // Reimbursement bills found through BOTP tracking from the applications, except those with
        // billstatus H, are loaded only to gather the order numbers their entries already use.
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper.load("er_tripreimbursebill",
                "id,tripentry,tripentry.entryentity,ordernum", new QFilter[]{reimburFilter});
        // 获取已引用单据的订单号
        Set<String> existOrderNums = getExistOrderNums(reimburseObjects);

        // Candidate orders are those whose oabillnum is one of the application bill numbers; the
        // "not in" clause is added only when there are used numbers to exclude.
        QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }

        // 机票订单过滤：排除订单状态为30000的订单
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
                .and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));// 排除月结的服务费订单
        // Only the plane filter carries the orderstatus and product-type/service-fee conditions;
        // hotel, train, vehicle and meal share the plain orderFilter.
        planeFilter.and(orderFilter);

        // Passing true makes the company parameters decide which order forms are checked at all.
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, true);
    }

    /**
     * 第三方服务商：查询 出差申请 没有被使用的订单（即关联订单&&没有关联到报销单条目），
     * 未被使用的订单可以关联到报销单
     */
    @SdkDeprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByReqInter(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        // Same flow as the domestic variant, but it tracks er_tripreqbill_inter to
        // er_tripreimburse_cardgrid and reads used numbers from orderentry.ordernumber through
        // getExistOrderNumsInter.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        // 查找出差申请关联的报销单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter",
                reqBillIds.toArray(new Long[reqBillIds.size()]));

        // 查询有出差申请关联的报销单是否有使用
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimburse_cardgrid"))
                .and(new QFilter("billstatus", "!=", "H"));
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper.load("er_tripreimburse_cardgrid",
                "id,orderentry,orderentry.entryentity,ordernumber", new QFilter[]{reimburFilter});
        // 获取已引用单据的订单号
        Set<String> existOrderNums = getExistOrderNumsInter(reimburseObjects);

        QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }

        // 机票订单过滤：排除订单状态为30000的订单
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
                .and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));// 排除月结的服务费订单
        planeFilter.and(orderFilter);

        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, true);
    }

    /**
     * 查询日常申请单关联的订单中未被报销单使用的订单（即关联订单&&没有关联到报销单条目）
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByDailyApply(List<Long> applyBillIds, List<String> applyBillNos, Long companyId) {
        // Daily applications apply no orderstatus exclusion to planes and pass false below, so
        // every order form is loaded regardless of company parameters, and meals are not limited
        // to a dinner scene.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (applyBillIds == null || applyBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        // The private getExistOrderNums overload fills this set in place, which is why its return
        // value is not used here.
        Set<String> existOrderNums = new HashSet<>();
        // 查找日常申请关联的报销单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill",
                applyBillIds.toArray(new Long[applyBillIds.size()]));

        // 查询关联的报销单中已使用的订单
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_publicreimbursebill"))
                .and(new QFilter("billstatus", "!=", "H"));

        DynamicObject[] publicReimburse = BusinessDataServiceHelper.load("er_publicreimbursebill",
                "orderentry,orderentry.ordernumber", new QFilter[]{reimburFilter});

        // 获取已引用单据的订单号
        getExistOrderNums(publicReimburse, existOrderNums);

        QFilter orderFilter = new QFilter("oabillnum", "in", applyBillNos);
        if (!existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }

        QFilter planeFilter = QFilter.of("producttype !='2' or servicefeepaytype='1'");// 排除月结的服务费订单
        planeFilter.and(orderFilter);

        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, false);
    }

    /**
     * 查询申请单关联的订单中未被报销单使用的订单（即关联订单&&没有关联到报销单条目）
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByCardGrid(List<Long> applyBillIds, List<String> applyBillNos, Long companyId) {
        // Mirrors the daily-application query, but the source form is er_tripreqbill_inter and
        // used order numbers come from er_tripreimburse_cardgrid order entries.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (applyBillIds == null || applyBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        Set<String> existOrderNums = new HashSet<>();
        // 查找关联的报销单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter",
                applyBillIds.toArray(new Long[applyBillIds.size()]));

        // 查询关联的报销单中已使用的订单
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimburse_cardgrid"))
                .and(new QFilter("billstatus", "!=", "H"));

        DynamicObject[] publicReimburse = BusinessDataServiceHelper.load("er_tripreimburse_cardgrid",
                "orderentry,orderentry.ordernumber", new QFilter[]{reimburFilter});

        // 获取已引用单据的订单号
        getExistOrderNums(publicReimburse, existOrderNums);

        QFilter orderFilter = new QFilter("oabillnum", "in", applyBillNos);
        if (!existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }

        QFilter planeFilter = QFilter.of("producttype !='2' or servicefeepaytype='1'");// 排除月结的服务费订单
        planeFilter.and(orderFilter);

        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, false);
    }

    /**
     * 根据订单号查询未被使用的商旅订单
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderNum(Set<String> ordernums, Long companyId) {
        // Orders are matched by order number only; no already-used numbers are excluded here,
        // though queryNotReimbursedOrders still requires isreimburse to be "0".
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (ordernums == null || ordernums.isEmpty()) {
            return notReimbursedOrderList;
        }

        QFilter orderFilter = new QFilter("ordernum", "in", ordernums);

        // 机票订单过滤：排除订单状态为30000的订单
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
                .and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));// 排除月结的服务费订单
        planeFilter.and(orderFilter);

        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, true);
    }


    /**
     * 根据订单id查询未被使用的商旅订单
     */
    @SdkDeprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Set<Long> orderIds, Long companyId, Boolean isTripReim) {
        // The isTripReim flag is passed through unchanged, so it must be non-null:
        // queryNotReimbursedOrders unboxes it when it negates it.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (orderIds == null || orderIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        QFilter orderFilter = new QFilter("id", "in", orderIds);

        // 机票订单过滤：排除订单状态为30000的订单
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
                .and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));// 排除月结的服务费订单
        planeFilter.and(orderFilter);

        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, isTripReim);
    }

    /**
     * Loads, for each enabled order form, the full order objects that match the caller's filter
     * and have isreimburse "0". Results come back in the order trains, hotels, planes, vehicles,
     * meals. When isTripReim is false, every form is loaded whatever the company parameters say.
     */
    public static List<DynamicObject> queryNotReimbursedOrders(
            QFilter planeOrderFilter, QFilter hotelOrderFilter, QFilter trainOrderFilter,
            QFilter vehicleOrderFilter, QFilter mealOrderFilter, Long companyId, Boolean isTripReim) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();

        // A positive ordertripreimburse enables plane, train and hotel checks together; non-trip
        // callers load them anyway.
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        // 非校验单据
        if (ordertripreimburse > 0 || !isTripReim) {
            List<Object> planeBillIds = QueryServiceHelper.queryPrimaryKeys("er_planebill",
                    new QFilter[]{planeOrderFilter, new QFilter("isreimburse", "=", "0")}, null, -1);
            DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
            // Ids are queried first and the full objects are then loaded by entity type, so
            // callers get complete orders that checkAvailableOrder can inspect.
            DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);

            List<Object> trainBillIds = QueryServiceHelper.queryPrimaryKeys("er_trainbill",
                    new QFilter[]{trainOrderFilter, new QFilter("isreimburse", "=", "0")}, null, -1);
            DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
            DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(), trainType);
            // Train and hotel rows pass through genMonthOrder to drop product type "2" orders,
            // while planes are added unfiltered at the end because their filter already holds the
            // same condition.
            genMonthOrder(notReimbursedOrderList, trainBills);

            List<Object> hotelBillIds = QueryServiceHelper.queryPrimaryKeys("er_hotelbill",
                    new QFilter[]{hotelOrderFilter, new QFilter("isreimburse", "=", "0")}, null, -1);
            DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
            DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);
            genMonthOrder(notReimbursedOrderList, hotelBills);

            notReimbursedOrderList.addAll(Arrays.asList(planeBills));
        }

        // carordertripreimburse of 1 restricts the check to vehicletype "1"; any other positive
        // value, or a non-trip call, loads all vehicle orders.
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse");
        // 非校验单据
        if (carordertripreimburse > 0 || !isTripReim) {
            // 查询所有车辆的未使用订单
            QFilter[] qFilters = new QFilter[]{vehicleOrderFilter, new QFilter("vehicletype", "=", "1"), new QFilter("isreimburse", "=", "0")};
            qFilters = new QFilter[]{vehicleOrderFilter, new QFilter("isreimburse", "=", "0")};
            // 车辆订单过滤：参数为1时只校验用车类型为1的订单
            if (carordertripreimburse == 1) {
                qFilters = new QFilter[]{vehicleOrderFilter, new QFilter("vehicletype", "=", "1"),
                        new QFilter("isreimburse", "=", "0")};
            }
            // The vehicle query uses whichever filter array the parameter chose above, always
            // including isreimburse "0".
            List<Object> carBillIds = QueryServiceHelper.queryPrimaryKeys("er_vehiclebill", qFilters, null, -1);
            DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
            DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);
            genMonthOrder(notReimbursedOrderList, carBills);
        }

        // 用餐订单
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse") > 0 || !isTripReim) {
            // Meals are loaded when mealordertripreimburse is positive or the call is not a trip
            // reimbursement.
            QFilter[] qfilters = new QFilter[]{mealOrderFilter, new QFilter("isreimburse", "=", "0")};
            // 差旅报销只校验用餐场景为3的订单
            if (isTripReim) {
                // For trip reimbursement, only meal orders with dinnerscene "3" are checked.
                qfilters = new QFilter[]{mealOrderFilter, new QFilter("isreimburse", "=", "0"), new QFilter("dinnerscene", "=", "3")};
            }
            List<Object> mealBillIds = QueryServiceHelper.queryPrimaryKeys("er_mealbill", qfilters, null, -1);
            DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
            DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(), mealType);
            genMonthOrder(notReimbursedOrderList, mealBills);
        }
        // An empty list means no checked form had a matching unreimbursed order, or every form was
        // switched off by parameters.
        return notReimbursedOrderList;
    }


    /***
     * 查询是否已经报销过的订单，根据系统参数判断是否需要校验机票、酒店、火车票
     * @param orderFilter
     * @param companyId
     * @return
     */
    public static DynamicObjectCollection queryReimbursedOrders(QFilter orderFilter, Long companyId) {
        // Returns lightweight rows (id, ordernum, reimbursenum) gated by the same company
        // parameters, but with no bypass flag; the caller's filter is applied unchanged to every
        // form, and the result is empty when all three parameters are zero.
        DynamicObjectCollection reimbursedOrderList = new DynamicObjectCollection();

        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        if (ordertripreimburse > 0) {
            DynamicObjectCollection planeBills = QueryServiceHelper.query("er_planebill", "id,ordernum,reimbursenum",
                    new QFilter[]{orderFilter});
            DynamicObjectCollection trainBills = QueryServiceHelper.query("er_trainbill", "id,ordernum,reimbursenum",
                    new QFilter[]{orderFilter});
            DynamicObjectCollection hotelBills = QueryServiceHelper.query("er_hotelbill", "id,ordernum,reimbursenum",
                    new QFilter[]{orderFilter});
            reimbursedOrderList.addAll(planeBills);
            reimbursedOrderList.addAll(trainBills);
            reimbursedOrderList.addAll(hotelBills);

        }

        // 用车订单
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse") > 0) {
            DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill", "id,ordernum,reimbursenum",
                    new QFilter[]{orderFilter});
            reimbursedOrderList.addAll(vehicleBills);
        }

        // 用餐订单
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse") > 0) {
            DynamicObjectCollection mealBills = QueryServiceHelper.query("er_mealbill", "id,ordernum,reimbursenum",
                    new QFilter[]{orderFilter});
            reimbursedOrderList.addAll(mealBills);
        }
        return reimbursedOrderList;
    }

    /**
     * Drops an order only when producttype is "2" and servicefeepaytype is "2" or empty;
     * comparisons ignore case. For example, type "2" with pay type "1" is kept, type "2" with pay
     * type "" is dropped, and a null pay type is kept because the equality checks fail on null.
     */
    private static void genMonthOrder(List<DynamicObject> notReimbursedOrderList, DynamicObject[] orderBills) {
        // 产品类型为2且服务费支付方式为2或为空的订单不计入
        Arrays.stream(orderBills).forEach(bill -> {
            if (!"2".equalsIgnoreCase(bill.getString("producttype"))
                    || !("2".equalsIgnoreCase(bill.getString("servicefeepaytype"))
                    || "".equalsIgnoreCase(bill.getString("servicefeepaytype")))) {
                notReimbursedOrderList.add(bill);
            }
        });

    }

    /**
     * 获取已使用的订单号
     *
     * @param reimburseObjects
     * @return 返回引用的订单列表
     */
    public static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects) {
        // The array must be non-null; an empty array gives an empty set. Numbers come from
        // tripentry, then entryentity, then ordernum, and isNotEmpty keeps whitespace-only
        // numbers.
        Set<String> existOrderNums = new HashSet<>();
        if (reimburseObjects.length == 0) {
            return existOrderNums;
        }

        for (DynamicObject reimburseObject : reimburseObjects) {
            DynamicObjectCollection tripentry = reimburseObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripsection : tripentry) {
                DynamicObjectCollection entrys = tripsection.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObject : entrys) {
                    String ordernum = entryObject.getString("ordernum");
                    if (StringUtils.isNotEmpty(ordernum)) {
                        existOrderNums.add(ordernum);
                    }
                }
            }
        }
        return existOrderNums;
    }

    /**
     * 获取已使用的订单号
     *
     * @param reimburseObjects 报销单对象
     */
    public static Set<String> getExistOrderNumsInter(DynamicObject[] reimburseObjects) {
        // Reads the flat orderentry.ordernumber layout of er_tripreimburse_cardgrid instead of the
        // nested trip entries, with the same non-null array requirement.
        Set<String> existOrderNums = new HashSet<>();
        if (reimburseObjects.length == 0) {
            return existOrderNums;
        }
        for (DynamicObject reimburseObject : reimburseObjects) {
            DynamicObjectCollection orderentry = reimburseObject.getDynamicObjectCollection("orderentry");
            for (DynamicObject order : orderentry) {
                String ordernum = order.getString("ordernumber");
                if (StringUtils.isNotEmpty(ordernum)) {
                    existOrderNums.add(ordernum);
                }
            }
        }
        return existOrderNums;
    }

    /**
     * 获取报销单订单分录中已使用的订单号
     *
     * @param reimburseObjects 报销单对象
     */
    private static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects, Set<String> existOrderNums) {
        // Accepts a null array, adds to the caller's set and returns that same set; isNotBlank
        // here also skips whitespace-only order numbers.
        if (reimburseObjects == null || reimburseObjects.length <= 0) {
            return existOrderNums;
        }

        for (DynamicObject reimburseObject : reimburseObjects) {
            // 获取所有的订单信息
            DynamicObjectCollection orderentry = reimburseObject.getDynamicObjectCollection("orderentry");
            for (DynamicObject dynamicObject : orderentry) {
                String ordernum = dynamicObject.getString("ordernumber");
                if (StringUtils.isNotBlank(ordernum)) {
                    existOrderNums.add(ordernum);
                }
            }
        }
        return existOrderNums;
    }

    /**
     * 根据出行人/申请人查询未被使用的订单
     * 普通差旅报销单使用
     *
     * @param applier        申请人
     * @param tripUsers      出行人、同行人
     * @param existOrderNums 已使用订单号
     * @param reqbillIds     关联的申请单
     * @return
     */
    @Deprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId) {
        // Delegates with no search text; that overload in turn passes no creator.
        return queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums, reqbillIds, companyId, null);
    }

    @Deprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId, String search) {
        // A null creator means only the applier and the listed trip users are matched.
        return queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums, reqbillIds, companyId, search, null);
    }

    /**
     * Builds three filters: the plane filter is reused for hotels, the train filter for vehicles,
     * and a separate one for meals. They start from the booker (applier or creator), are widened
     * by travellers and linked applications, and are then narrowed by isreimburse, used numbers,
     * search text and an empty reimbursenum.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId, String search, Long creator) {

        // Plane and train orders start as booked by the applier or the creator.
        QFilter planeQfilter = new QFilter("sourcebookedid", "=", applier).or(new QFilter("sourcebookedid", "=", creator));
        QFilter trainQfilter = new QFilter("sourcebookedid", "=", applier).or(new QFilter("sourcebookedid", "=", creator));
        // Only the meal filter gets its isreimburse condition here; plane and train receive theirs
        // after the application filters have been merged in.
        QFilter mealOrderQFilter = new QFilter("isreimburse", "!=", "1");
        mealOrderQFilter.and(new QFilter("sourcebookedid", "=", applier)).or(new QFilter("sourcebookedid", "=", creator));
        // A null user list is treated as empty, so the booker conditions alone remain.
        if (tripUsers == null) {
            tripUsers = new Object[0];
        }
        // Collecting into a set removes duplicate users; creator and applier join the traveller
        // list only when a creator is given.
        Set<Object> collect = Arrays.stream(tripUsers).collect(Collectors.toSet());
        if (null != creator) {
            collect.add(creator);
            collect.add(applier);
        }
        tripUsers = collect.toArray();
        // Travellers are matched on sourcetravelerid for plane and hotel, passeger for train and
        // vehicle, and sourcebookedid for meals.
        if (tripUsers != null && tripUsers.length > 0) {
            QFilter sourcetravelerQfilter = new QFilter("sourcetravelerid", "in", tripUsers);
            QFilter passegerQfilter = new QFilter("passeger", "in", tripUsers);
            QFilter mealQfilter = new QFilter("sourcebookedid", "in", tripUsers);
            planeQfilter.or(sourcetravelerQfilter);
            trainQfilter.or(passegerQfilter);
            mealOrderQFilter.or(mealQfilter);
        }
        // The same ids are looked up in all three application forms, because a reimbursement may
        // link trip, inter or daily applications; each non-empty set of bill numbers is merged
        // into the filters.
        if (reqbillIds != null && reqbillIds.length > 0) {
            // 从参数里面取
            Object param = ErCommonUtils.getEMParameter(companyId, "onlychoosetriporder");
            //查询关联的申请单据
            DynamicObject[] reqObjects = QueryServiceHelper
                    .query("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", "in", reqbillIds)})
                    .toArray(new DynamicObject[0]);
            DynamicObject[] reqInterObjects = QueryServiceHelper
                    .query("er_tripreqbill_inter", "billno", new QFilter[]{new QFilter("id", "in", reqbillIds)})
                    .toArray(new DynamicObject[0]);
            DynamicObject[] applyObjects = QueryServiceHelper
                    .query("er_dailyapplybill", "billno", new QFilter[]{new QFilter("id", "in", reqbillIds)})
                    .toArray(new DynamicObject[0]);
            regroupFilter(reqObjects, param, trainQfilter, planeQfilter, mealOrderQFilter);
            regroupFilter(reqInterObjects, param, trainQfilter, planeQfilter, mealOrderQFilter);
            regroupFilter(applyObjects, param, trainQfilter, planeQfilter, mealOrderQFilter);
        }
        // isreimburse is added after the OR-merges so that it constrains the whole merged plane
        // and train conditions.
        planeQfilter.and("isreimburse", "!=", "1");
        trainQfilter.and("isreimburse", "!=", "1");

        // Order numbers already on the current bill are excluded from all three filters.
        if (existOrderNums != null && existOrderNums.length > 0) {
            QFilter orderNums = new QFilter("ordernum", "not in", existOrderNums);
            planeQfilter.and(orderNums);
            trainQfilter.and(orderNums);
            mealOrderQFilter.and(orderNums);
        }

        // 模糊搜索
        if (StringUtils.isNotEmpty(search)) {
            // The search text matches as a substring of either the order number or the application
            // number, and is ANDed onto each filter.
            QFilter searchQfilter = new QFilter("ordernum", "like", "%" + search + "%");
            searchQfilter.or(new QFilter("oabillnum", "like", "%" + search + "%"));
            planeQfilter.and(searchQfilter);
            trainQfilter.and(searchQfilter);
            mealOrderQFilter.and(searchQfilter);
        }

        // 已经存在报销单条目的订单不要查询出来
        planeQfilter.and(new QFilter("reimbursenum", "=", QEmptyValue.value));
        trainQfilter.and(new QFilter("reimbursenum", "=", QEmptyValue.value));
        mealOrderQFilter.and(new QFilter("reimbursenum", "=", QEmptyValue.value));
        // The plane filter is passed for planes and hotels, the train filter for trains and
        // vehicles; true lets company parameters switch forms off.
        return queryNotReimbursedOrders(planeQfilter, planeQfilter, trainQfilter, trainQfilter, mealOrderQFilter, companyId, true);
    }

    /**
     * With param "1", orders must also belong to one of the linked bill numbers (AND); otherwise
     * orders of those bills are added as another match (OR). For example, with param "1" and bill
     * A linked, only user-matched orders whose oabillnum is A remain. An empty bill list leaves
     * the filters unchanged.
     */
    private static void regroupFilter(DynamicObject[] applyObjects, Object param, QFilter trainQfilter,
                                      QFilter planeQfilter, QFilter mealOrderQFilter) {
        //将查询出来的OA单据号转换成集合
        List<String> applybillnos = Arrays.stream(applyObjects).map(m -> m.getString("billno")).collect(Collectors.toList());
        if (!applybillnos.isEmpty()) {
            QFilter oabillNumQfliter = new QFilter("oabillnum", "in", applybillnos);
            if ("1".equals(param)) {
                trainQfilter.and(oabillNumQfliter);
                planeQfilter.and(oabillNumQfliter);
                mealOrderQFilter.and(oabillNumQfliter);
            } else {
                trainQfilter.or(oabillNumQfliter);
                planeQfilter.or(oabillNumQfliter);
                mealOrderQFilter.or(oabillNumQfliter);
            }
        }
    }

    /**
     * 根据出差申请单的单号更新商务平台中的订单数据
     * 针对已启用的差旅壹号、携程进行更新
     *
     * @param reqBillNums 单号列表
     */
    public static void updateOrderBillByReq(List<String> reqBillNums) {
        // Null or empty input returns at once, so the worker task does nothing.
        if (CollectionUtils.isEmpty(reqBillNums)) {
            return;
        }
        // 容错只要有一家启用即可
        boolean travelNoOneIsEnable = QueryServiceHelper.exists("er_biz_info",
                new QFilter[]{new QFilter("number", "=", Supplier.CHAILVYIHAO.name()), new QFilter("enable", "=", "1")});
        // Each supplier counts as enabled when an er_biz_info row with its enum name and enable
        // "1" exists.
        boolean cTripIsEnable = QueryServiceHelper.exists("er_biz_info",
                new QFilter[]{new QFilter("number", "=", Supplier.XIECHENG.name()), new QFilter("enable", "=", "1")});
        // With neither supplier enabled there is nothing to sync.
        if (!travelNoOneIsEnable && !cTripIsEnable) {
            return;
        }
        // When both are enabled, the two syncs run one after the other on the same thread,
        // CHAILVYIHAO first.
        if (travelNoOneIsEnable) {
            // 去查询差旅壹号的订单
            callTravelNoOneFunction(reqBillNums);
        }
        if (cTripIsEnable) {
            // 携程全量更新订单
            callCtripFunction(reqBillNums);
        }
    }

    /**
     * Triggers a sync per application number, then re-reads the resulting XIECHENG rows from
     * er_allorderbill and refreshes each order, grouped by order form. Any exception is logged and
     * stops the remaining work, but it never reaches the calling worker.
     */
    public static void callCtripFunction(List<String> reqBillNums) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        // The service name is looked up from the standard trip-name map by supplier enum name, and
        // then resolved to an ITripService.
        String service = (String) TripCommonUtil.getStandtripname().get(Supplier.XIECHENG.name());
        ITripService tripService = TripServiceFactory.getTripService(service);
        try {
            for (String reqBillNum : reqBillNums) {
                // One map is reused for every call; only "reqnum" changes between application
                // numbers.
                paramMap.put("reqnum", reqBillNum);
                tripService.synOrderFromTrip(paramMap);
            }
            // 获取订单列表
            DynamicObjectCollection orderBills = QueryServiceHelper.query("er_allorderbill", "ordernum,orderformid",
                    new QFilter[]{new QFilter("oabillnum", "in", reqBillNums),
                            new QFilter("server", "=", Supplier.XIECHENG.name())});
            // Rows with an empty ordernum are dropped before grouping, so a form with only such
            // rows gets no update call.
            if (CollectionUtils.isNotEmpty(orderBills)) {
                // 根据订单表单分类
                Map<String, List<DynamicObject>> typeMap = orderBills.stream().filter(order -> StringUtils.isNotEmpty(order.getString("ordernum")))
                        .collect(Collectors.groupingBy(order -> order.getString("orderformid")));
                Set<Map.Entry<String, List<DynamicObject>>> entries = typeMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                    String orderForm = entry.getKey();
                    // 根据表单获取标识
                    String businessType = BUSSINESS_TYPE_MAP.get(orderForm);
                    List<DynamicObject> tmpOrderBills = entry.getValue();
                    Set<String> orderNums = tmpOrderBills.stream()
                            .filter(orderBill -> StringUtils.isNotEmpty(orderBill.getString("ordernum")))
                            .map(orderBill -> orderBill.getString("ordernum"))
                            .collect(Collectors.toSet());
                    // Each group's distinct order numbers are refreshed in one updateOrderBill
                    // call, which may sleep under its hourly limit.
                    updateOrderBill(businessType, orderNums);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, since this runs in the background after the warning has
            // already been returned.
            logger.error("携程根据申请单获取订单报错", ex);
        }
    }

    /**
     * Syncs CHAILVYIHAO orders per application number, starting one month before the trip start
     * date.
     */
    public static void callTravelNoOneFunction(List<String> reqBillNums) {
        // 查询出差申请单
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "bizdate,billno,rstartdate",
                new QFilter[]{new QFilter("billno", "in", reqBillNums)});
        // Numbers not found as er_tripreqbill are retried as er_tripreqbill_inter only when the
        // first query returns nothing at all.
        if (null == reqBills || reqBills.isEmpty()) {
            reqBills = QueryServiceHelper.query("er_tripreqbill_inter", "bizdate,billno,rstartdate",
                    new QFilter[]{new QFilter("billno", "in", reqBillNums)});
        }
        // 有关联订单的情况下才需要去刷新订单的数据
        Map<String, Date> billNoAndDateMap = reqBills.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("billno")
                        , dynamicObject -> Optional.ofNullable(dynamicObject.getDate("rstartdate")).orElseGet(() -> dynamicObject.getDate("bizdate"))
                        , (v1, v2) -> v2));
        // Each bill number maps to rstartdate, or bizdate when that is null; duplicate bill
        // numbers keep the later row. No matching bills means no sync.
        if (billNoAndDateMap.isEmpty()) {
            return;
        }
        String service = (String) TripCommonUtil.getStandtripname().get(Supplier.CHAILVYIHAO.name());
        // The service is resolved by the CHAILVYIHAO standard trip name, just as the XIECHENG path
        // does.
        ITripService tripService = TripServiceFactory.getTripService(service);
        Set<Map.Entry<String, Date>> entries = billNoAndDateMap.entrySet();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        try {
            // The formatter is created per call, so worker threads never share it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Map.Entry<String, Date> entry : entries) {
                String billNo = entry.getKey();
                Date date = entry.getValue();
                // 从出发日期前一个月开始同步
                Calendar calendar = Calendar.getInstance();
                // Calendar.add clamps the day of month, so a start on day 31 becomes the previous
                // month's last day.
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, -1);
                date = calendar.getTime();
                paramMap.put("reqnum", billNo);
                paramMap.put("date", format.format(date));
                // The reused map carries "reqnum" and the formatted "date" for each bill; any
                // exception ends the loop and is logged.
                tripService.synOrderFromTrip(paramMap);
            }
        } catch (Exception ex) {
            logger.error("差旅壹号根据申请单获取订单报错", ex);
        }
    }

    /**
     * 更新商务平台的订单
     *
     * @param businessType 业务类型
     * @param orderNums    订单号列表
     * @throws Exception
     */
    public static void updateOrderBill(String businessType, Set<String> orderNums) throws Exception {
        // Requests are made for the set returned by TripCommonUtil.getOrderNums rather than for
        // the raw input.
        Set<String> orderNumSet = TripCommonUtil.getOrderNums(orderNums);
        Map<String, String> newParams = Maps.newHashMapWithExpectedSize(2);
        // "businessType" stays fixed for the whole call, while "ordernum" and "corpId" are
        // overwritten on each request.
        newParams.put("businessType", businessType);

        Iterator<String> iterator = orderNumSet.iterator();
        // Updates always go through the service named CTripService, whatever the caller.
        ITripService cTripService = TripServiceFactory.getTripService("CTripService");
        // 1小时时间最多请求1W次
        int requestCount = 0;
        // startTime opens the current one-hour window for the 10000-request limit.
        long startTime = System.currentTimeMillis();
        // The context is taken for the XIECHENG supplier and supplies the corp settings used for
        // multi-company requests.
        CtripContext context = CtripContext.getInstance(true, Supplier.XIECHENG.name());
        Map<Long, Map<String, String>> corpSettingMap = context.getCorpSettingMap();
        while (iterator.hasNext()) {
            newParams.put("ordernum", iterator.next());
            // In multi-company mode each order number is requested once per configured corp id,
            // and every request counts toward the limit; in single mode no corpId is set.
            if (context.isMultiCompanyId()) {
                for (Map.Entry<Long, Map<String, String>> entry : corpSettingMap.entrySet()) {
                    requestCount++;
                    newParams.put("corpId", String.valueOf(entry.getKey()));
                    cTripService.getOrderUpdateFromTripSettel(newParams);
                }
            } else {
                requestCount++;
                cTripService.getOrderUpdateFromTripSettel(newParams);
            }

            // 一小时内请求达到1W次时，等待到该小时结束后再继续
            if (requestCount >= 10000L && System.currentTimeMillis() - startTime <= 3600000) {
                // The limit is checked after each order number, so with several corps the count
                // may pass 10000 before a pause. For example, reaching the limit 40 minutes into
                // the window sleeps 20 minutes plus one second, then starts a new window. An
                // interrupt during the sleep propagates through the throws clause.
                long usedTime = System.currentTimeMillis() - startTime;
                long sleepTime = 3600000 - usedTime;
                Thread.sleep(sleepTime + 1000);
                // 重新开始
                requestCount = 0;
                startTime = System.currentTimeMillis();
            }
        }
    }

    /***
     * 提交时校验订单是否已经报销
     * @param dynamicObject
     * @return
     */
    public static String getOrderExistReim(DynamicObject dynamicObject) {
        // A null result means the bill passes; otherwise the returned text names the first
        // offending trip segment and detail row.
        String message = null;
        //分录上的所有ordernum
        HashSet<String> ordernums = new HashSet<>();

        //校验
        int tripentryIndex = 0;
        // Segment and row counters are 1-based and are used only for the message text.
        DynamicObjectCollection tripentries = dynamicObject.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripentry : tripentries) {
            tripentryIndex++;
            DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
            int entryIndex = 0;
            for (DynamicObject entryentity : entryentities) {
                entryIndex++;
                //跳过业务类型包含7的费用项目
                if (null != entryentity.get("expenseitem")) {
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    // When the loaded expense item lacks operationtype, it is reloaded from the
                    // er_tripexpenseitem cache with just that field.
                    if (!expenseitem.containsProperty("operationtype")) {
                        expenseitem = BusinessDataServiceHelper.loadSingleFromCache("er_tripexpenseitem", "operationtype", new QFilter[]{new QFilter("id", "=", expenseitem.getPkValue())});
                    }
                    if (null != expenseitem.get("operationtype") &&
                            expenseitem.getString("operationtype").contains("7")) {
                        continue;
                    }
                }
                String ordernum = entryentity.getString("ordernum");
                // The second occurrence of an order number fails. For example, segment 2 row 3
                // repeating an order from segment 1 row 1 reports segment 2, row 3.
                if (null != ordernum && !ordernum.trim().isEmpty()) {
                    if (ordernums.contains(ordernum)) {
                        message = ResManager.loadKDString("第%s段行程，第%d行明细商旅订单重复报销，请检查当前报销单数据。",
                                "ER-W-472422", "fi-er-business", tripentryIndex, entryIndex);
                        return message;
                    }
                    ordernums.add(ordernum);
                }
            }
        }

        //如果为空
        if (ordernums.isEmpty()) {
            // With no order numbers on the bill, nothing is queried and null is returned.
            return message;
        }

        //分录上有ordernum不为空的订单，与已关联报销单的订单信息比对
        QFilter orderQFilter = new QFilter("ordernum", "in", ordernums);
        // Only orders that already carry a reimbursement number are fetched, through the
        // parameter-gated queryReimbursedOrders.
        orderQFilter.and("reimbursenum", "!=", QEmptyValue.value);
        Long company = ErCommonUtils.getPk(dynamicObject.get("company"));
        //订单中已关联过reimbursenum的记录
        DynamicObjectCollection isreimbOrders = TripNotReimbursedOrderUtil.queryReimbursedOrders(orderQFilter, company);
        // An empty result means none of the bill's orders is tied to any reimbursement.
        if (!isreimbOrders.isEmpty()) {
            //isreimbOrders中有reimbursenum不为空，且分录上也有同样ordernum的订单
            Set<String> billNos = isreimbOrders.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("reimbursenum")))
                    .map(obj -> obj.getString("reimbursenum")).collect(Collectors.toSet());
            // Reimbursement numbers are resolved to ids in both reimbursement forms; the toMap
            // merge keeps the first id per billno, and putAll lets a cardgrid id replace a
            // domestic one with the same billno.
            DynamicObjectCollection existDataIds = QueryServiceHelper.query("er_tripreimbursebill", "id,billno",
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            Map<String, Long> billNoAndIdMap = existDataIds.stream()
                    .collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"), (newData, oldData) -> newData));
            DynamicObjectCollection existDataInterIds = QueryServiceHelper.query("er_tripreimburse_cardgrid", "id,billno",
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            billNoAndIdMap.putAll(existDataInterIds.stream()
                    .collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"), (newData, oldData) -> newData)));
            // 订单关联的是当前单据时不进行校验
            Long currentId = ErCommonUtils.getPk(dynamicObject);
            // The second pass rescans every entry, with fresh 1-based counters, against the
            // fetched orders.
            int tripIndex = 0;
            for (DynamicObject tripentry : tripentries) {
                tripIndex++;
                DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
                int entryIndex = 0;
                for (DynamicObject entryentity : entryentities) {
                    entryIndex++;
                    String ordernum = entryentity.getString("ordernum");
                    if (null != ordernum && !ordernum.trim().isEmpty()) {
                        for (DynamicObject isreimbOrder : isreimbOrders) {
                            String billno = isreimbOrder.getString("reimbursenum");
                            // A match fails only when its reimbursement number resolves to a bill
                            // whose id differs from the current bill's; an order tied to this same
                            // bill, or to a number found in neither form, passes.
                            if (ordernum.equals(isreimbOrder.getString("ordernum"))
                                    && billNoAndIdMap.get(billno) != null && !Objects.equals(currentId, billNoAndIdMap.get(billno))) {
                                message = ResManager.loadKDString("第%s段行程，第%d行明细商旅订单已报销，请修改。",
                                        "TripReimburseSubmitValidator_23", "fi-er-opplugin", tripIndex, entryIndex);
                                return message;
                            }
                        }
                    }
                }
            }
        }
        // Reaching here means no entry hit a duplicate or another bill's reimbursement.
        return message;
    }

    /***
     * 提交时校验订单是否已经报销
     * @param dynamicObject
     * @return
     */
    public static String getOrderExistReimInter(DynamicObject dynamicObject) {
        // Inter variant for the flat orderentry layout: it finds duplicate ordernumber values
        // first, then orders already tied to another reimbursement, and reports by order number
        // instead of row position.
        String message = null;
        //分录上的所有ordernum
        HashSet<String> zordernums = new HashSet<>();

        //校验
        DynamicObjectCollection orderentry = dynamicObject.getDynamicObjectCollection("orderentry");
        for (DynamicObject order : orderentry) {
            String ordernum = order.getString("ordernumber");
            if (null != ordernum && !ordernum.trim().isEmpty()) {
                // The message quotes the repeated order number; the first repeat found ends the
                // check.
                if (zordernums.contains(ordernum)) {
                    message = ResManager.loadKDString("商旅订单:%s重复报销，请检查当前报销单数据。",
                            "ER-W-510350", "fi-er-business", order.getString("ordernumber"));
                    return message;
                }
                zordernums.add(ordernum);
            }
        }

        // Collects the non-blank order numbers again for the database check below.
        HashSet<String> ordernums = new HashSet<>();
        DynamicObjectCollection orderentries = dynamicObject.getDynamicObjectCollection("orderentry");
        for (DynamicObject order : orderentries) {
            String ordernum = order.getString("ordernumber");
            if (null != ordernum && !ordernum.trim().isEmpty()) {
                ordernums.add(ordernum);
            }
        }

        //如果为空
        if (ordernums.isEmpty()) {
            // No order numbers means no query and a null result.
            return message;
        }

        //分录上有ordernum不为空的订单，与已关联报销单的订单信息比对
        QFilter orderQFilter = new QFilter("ordernum", "in", ordernums);
        // Only orders already carrying a reimbursement number are fetched, gated by the same
        // company parameters.
        orderQFilter.and("reimbursenum", "!=", QEmptyValue.value);
        Long company = ErCommonUtils.getPk(dynamicObject.get("company"));
        //订单中已关联过reimbursenum的记录
        DynamicObjectCollection isreimbOrders = TripNotReimbursedOrderUtil.queryReimbursedOrders(orderQFilter, company);
        if (!isreimbOrders.isEmpty()) {
            //isreimbOrders中有reimbursenum不为空，且分录上也有同样ordernum的订单
            Set<String> billNos = isreimbOrders.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("reimbursenum")))
                    .map(obj -> obj.getString("reimbursenum")).collect(Collectors.toSet());
            // Reimbursement numbers are resolved to ids across both forms, with the same merge
            // rules as the domestic check.
            DynamicObjectCollection existDataIds = QueryServiceHelper.query("er_tripreimbursebill", "id,billno",
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            Map<String, Long> billNoAndIdMap = existDataIds.stream()
                    .collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"), (newData, oldData) -> newData));
            DynamicObjectCollection existDataInterIds = QueryServiceHelper.query("er_tripreimburse_cardgrid", "id,billno",
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            billNoAndIdMap.putAll(existDataInterIds.stream()
                    .collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"), (newData, oldData) -> newData)));
            // 订单关联的是当前单据时不进行校验
            Long currentId = ErCommonUtils.getPk(dynamicObject);
            for (DynamicObject order : orderentries) {
                for (DynamicObject isreimbOrder : isreimbOrders) {
                    String billno = isreimbOrder.getString("reimbursenum");
                    // An order fails when the map is non-empty, its number matches, and currentId
                    // differs from the id found for that reimbursement number; a number missing
                    // from the map yields null, which also differs from a non-null currentId.
                    if (billNoAndIdMap.size() > 0 && order.getString("ordernumber") != null
                            && order.getString("ordernumber").equals(isreimbOrder.getString("ordernum"))
                            && !Objects.equals(currentId, billNoAndIdMap.get(billno))) {
                        message = ResManager.loadKDString("商旅订单:%s已报销，请修改。",
                                "ER-W-067786", "fi-er-business", order.getString("ordernumber"));
                        return message;
                    }
                }
            }
        }
        // Null means the bill passed both checks.
        return message;
    }

}
