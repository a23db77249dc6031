/*
 * Selects a traveler's orders that are still unreimbursed past a configurable number of days. The
 * date cut-off is pushed into the query, and the reimbursed flag is filtered in memory afterwards,
 * keeping the orderdate sort of the load.
 */
package kd.fi.er.business.trip.overtime;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 商旅订单超期未报销提醒：出行人的商旅订单（er_allorderbill）下单日期（orderdate）已超过报销期限
 * （费用参数 er.trip.order.overtimedays 天，默认 30 天）仍未报销（isreimburse）的，需要提醒
 */
public class TripOrderBillOvertimeHelper {

    private static final String ALL_ORDER = "er_allorderbill";
    private static final int DEFAULT_OVERTIME_DAYS = 30;

    /**
     * 需要提醒的超期订单，按下单日期排列；没有时为空列表
     *
     * @param userId 出行人
     */
    public List<DynamicObject> getOrderToRemind(Long userId) {
        int days = ErStdConfig.getIntValue("er.trip.order.overtimedays", DEFAULT_OVERTIME_DAYS);
        // The cut-off is today minus the configured days, and the comparison is strict. With 30
        // days, only orders dated before the instant 30 days back qualify.
        QFilter[] filters = {new QFilter("traveler", "=", userId),
                new QFilter("orderdate", "<", ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusDays(days)))};
        List<DynamicObject> orders = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load(ALL_ORDER, "id,ordernum,orderformid,orderdate,isreimburse",
                filters, "orderdate")) {
            // Reimbursed orders are removed only here, so every order past the cut-off for this
            // traveler is loaded first.
            if (!order.getBoolean("isreimburse")) {
                orders.add(order);
            }
        }
        return orders;
    }
}
