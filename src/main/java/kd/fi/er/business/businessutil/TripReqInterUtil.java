package kd.fi.er.business.businessutil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        List<String> billNos = new ArrayList<>();
        for (Map.Entry<String, HashSet<Long>> target : targetBills.entrySet()) {
            DynamicObjectCollection bills = QueryServiceHelper.query(target.getKey(), "id,billno", new QFilter[]{
                    new QFilter("id", "in", target.getValue()), new QFilter("billstatus", "!=", "H")});
            for (DynamicObject bill : bills) {
                billNos.add(bill.getString("billno"));
            }
        }
        if (billNos.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("已存在下游单据%1$s，不能变更行程。", "TripReqInterUtil_0", "fi-er-business",
                String.join("、", billNos));
    }

    /**
     * 行程变更（取消或启用行程）后按未取消的行程重算表头：出发日期 rstartdate 为最早的行程开始日期，返回日期 renddate 为
     * 最晚的行程结束日期（没有未取消的行程时为空），计划天数 plandays 按行程计算
     */
    public static void setHeadFieldsByChangeBILL(DynamicObject bill) {
        List<DynamicObject> trips = bill.getDynamicObjectCollection("tripentry").stream()
                .filter(trip -> !trip.getBoolean("tripcancel")).collect(Collectors.toList());
        Date start = trips.stream().map(trip -> trip.getDate("startdate")).filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).orElse(null);
        Date end = trips.stream().map(trip -> trip.getDate("enddate")).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
        bill.set("rstartdate", start);
        bill.set("renddate", end);
        bill.set("plandays", TripBillTravelerUtils.calPlanDaycount(bill));
    }
}
