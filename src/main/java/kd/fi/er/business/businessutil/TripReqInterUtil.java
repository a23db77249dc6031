/*
 * Supports changing the trips of an international trip request. existDownBill and
 * existsTripReqChangeIng use the botp tracker to find bills pushed down from a request and then
 * query their status. checkTripChangeRight limits changes to the applier or creator.
 * setHeadFieldsByChangeBILL recomputes the head dates and planned days from the trips still in
 * force. The methods share no state, and each reads what it needs from the platform services.
 */
package kd.fi.er.business.businessutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.TripBillTravelerUtils;

/**
 * 出差申请单（国际版 er_tripreqbill_inter）的变更：下游单据检查与变更后表头字段的重算
 */
public class TripReqInterUtil {

    private TripReqInterUtil() {
    }

    /**
     * 单据是否已有下游单据：由单据下推且未废弃（单据状态不为 H）的单据，有时返回带其单据编号的提示，没有时返回空字符串
     *
     * @param entityName 单据标识
     * @param billId     单据id
     */
    public static String existDownBill(String entityName, Long billId) {
        // The tracker maps each target entity to the ids of bills pushed down from this one. Each
        // entity is then queried once for its live bills.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        List<String> billNos = new ArrayList<>();
        for (Map.Entry<String, HashSet<Long>> target : targetBills.entrySet()) {
            // Bills in status H are left out, so a discarded downstream bill does not block the
            // change.
            DynamicObjectCollection bills = QueryServiceHelper.query(target.getKey(), "id,billno", new QFilter[]{
                    new QFilter("id", "in", target.getValue()), new QFilter("billstatus", "!=", "H")});
            for (DynamicObject bill : bills) {
                billNos.add(bill.getString("billno"));
            }
        }
        if (billNos.isEmpty()) {
            return "";
        }
        // Bill numbers are joined with 、 into the %1$s slot. The empty string returned above
        // stands for "no live downstream bill".
        return ResManager.loadKDString("已存在下游单据%1$s，不能变更行程。", "TripReqInterUtil_0", "fi-er-business",
                String.join("、", billNos));
    }

    /**
     * 行程变更（取消或启用行程）后按未取消的行程重算表头：出发日期 rstartdate 为最早的行程开始日期，返回日期 renddate 为
     * 最晚的行程结束日期（没有未取消的行程时为空），计划天数 plandays 按行程计算
     */
    public static void setHeadFieldsByChangeBILL(DynamicObject bill) {
        // Cancelled trips are dropped first, so the head range spans only trips still in force. A
        // trip missing a date is skipped by the nonNull filter rather than breaking min or max.
        List<DynamicObject> trips = bill.getDynamicObjectCollection("tripentry").stream()
                .filter(trip -> !trip.getBoolean("tripcancel")).collect(Collectors.toList());
        // Example: uncancelled trips running from day 3 to day 5 and from day 4 to day 9 of a
        // month give rstartdate day 3 and renddate day 9.
        Date start = trips.stream().map(trip -> trip.getDate("startdate")).filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).orElse(null);
        Date end = trips.stream().map(trip -> trip.getDate("enddate")).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
        bill.set("rstartdate", start);
        bill.set("renddate", end);
        bill.set("plandays", TripBillTravelerUtils.calPlanDaycount(bill));
    }

    /**
     * 正在变更中的单据：已由单据下推出同类变更单，且变更单既未审核通过（单据状态 E）也未废弃（单据状态 H）
     *
     * @param entityName 单据标识
     * @param billIds    单据id
     * @return 其中正在变更的单据id
     */
    public static Set<Long> existsTripReqChangeIng(String entityName, List<Long> billIds) {
        Set<Long> changing = new HashSet<>();
        // A null list gives an empty set, and duplicate ids collapse in the result set.
        if (billIds == null) {
            return changing;
        }
        for (Long billId : billIds) {
            // Only targets of the same entity count as change bills; downstream bills of other
            // entities are ignored here.
            HashSet<Long> changeBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId}).get(entityName);
            if (changeBills == null || changeBills.isEmpty()) {
                continue;
            }
            // A change bill that is neither audited (E) nor discarded (H) marks the source bill as
            // still changing, and one such bill is enough.
            if (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "in", changeBills),
                    new QFilter("billstatus", "not in", Arrays.asList("E", "H"))})) {
                changing.add(billId);
            }
        }
        return changing;
    }

    /**
     * 当前用户能否变更单据的行程：只有单据的申请人或创建人可以变更（同行人、项目负责人只能查看）
     *
     * @param entityName 单据标识
     * @param billId     单据id
     */
    public static boolean checkTripChangeRight(String entityName, Long billId) {
        long userId = RequestContext.get().getCurrUserId();
        // The or joins applier and creator, so either match makes exists true. A billId that
        // matches no bill gives false.
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", billId),
                new QFilter("applier", "=", userId).or(new QFilter("creator", "=", userId))});
    }
}
