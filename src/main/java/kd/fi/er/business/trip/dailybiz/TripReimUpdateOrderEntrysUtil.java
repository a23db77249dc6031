/*
 * Pushes updated trip order values into the order entries of draft reimbursement bills.
 * updateOrderEntrys indexes the orders by order number. For each of the four bill entities it then
 * loads the draft bills that have an entry with one of those numbers. It rewrites each matching
 * entry's amount, local-currency amount and status name, and saves that entity's bills in one
 * call.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.AmountUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅订单同步更新后，刷新报销单上引用这些订单的订单分录（orderentry，按订单号 ordernumber 对应）：订单金额、
 * 本位币订单金额、订单状态。只刷新暂存（billstatus 为 A）的报销单，已提交的单据不再改动
 */
public class TripReimUpdateOrderEntrysUtil {

    private static final Log logger = LogFactory.getLog(TripReimUpdateOrderEntrysUtil.class);

    /** 带订单分录的报销单 */
    private static final String[] REIMBURSE_BILLS = {"er_tripreimbursebill", "er_tripreimburse_cardgrid",
            "er_dailyreimbursebill", "er_publicreimbursebill"};

    private TripReimUpdateOrderEntrysUtil() {
    }

    public static void updateOrderEntrys(DynamicObject[] orderBills) {
        Map<String, DynamicObject> orders = new HashMap<>(orderBills.length);
        for (DynamicObject order : orderBills) {
            // Orders with a blank order number are skipped; if two orders share a number, the
            // later one in the array wins.
            if (StringUtils.isNotBlank(order.getString("ordernum"))) {
                orders.put(order.getString("ordernum"), order);
            }
        }
        // With no usable number there is nothing to match, so no bill is loaded.
        if (orders.isEmpty()) {
            return;
        }
        for (String entity : REIMBURSE_BILLS) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billno,billstatus,currency,orderentry",
                    new QFilter[]{new QFilter("orderentry.ordernumber", "in", orders.keySet()),
                            new QFilter("billstatus", "=", "A")});
            List<DynamicObject> changed = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                // The bill currency's precision is read once per bill and used for every entry's
                // local amount; a bill without a currency passes null.
                int precision = AmountUtils.getCurrencyPrecision(bill.getDynamicObject("currency") == null ? null
                        : bill.getDynamicObject("currency").getPkValue());
                for (DynamicObject row : bill.getDynamicObjectCollection("orderentry")) {
                    DynamicObject order = orders.get(row.getString("ordernumber"));
                    if (order == null) {
                        continue;
                    }
                    BigDecimal amount = order.getBigDecimal("totalamount");
                    // A total equal to ConvertUtil's initial order amount is written as 0, the
                    // same rule TripReimCreateOrderEntrysUtil applies before computing tax.
                    if (amount == null || amount.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                        amount = BigDecimal.ZERO;
                    }
                    String formId = order.getDataEntityType().getName();
                    row.set("ordertotalamount", amount);
                    // The local amount is derived from the new amount with the entry's own
                    // exchange rate and quote type, so it follows each change of the order amount.
                    row.set("accordertotalamount", AmountUtils.getCurrencyAmount(amount,
                            row.getBigDecimal("oaccexchangerate"), precision, row.getString("oaccquotetype")));
                    row.set("orderstatusstr", DailyReimCreateOrderEntrysUtil.getCombofieldName(
                            order.getString("orderstatus"), formId, "orderstatus"));
                    row.set("omodifytime", new Date());
                }
                // Every loaded bill is saved, because the load filter already required an entry
                // with one of the order numbers.
                changed.add(bill);
            }
            if (!changed.isEmpty()) {
                logger.info("商旅集成,订单更新,刷新报销单订单分录:" + entity + " " + changed.size());
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
