/*
 * Recomputes a travel-reimbursement bill's amounts from its expense details in one pass. For each
 * trip row it sums four detail amounts into the trip's totals. It then adds that trip's entry and
 * approved totals into the bill head, and sums the approved amounts of monthly-settled details
 * separately. It only sets fields on the objects it is given.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;

/**
 * 差旅报销单的金额汇总
 */
public class TripReimburseServiceHelper {

    private TripReimburseServiceHelper() {
    }

    /**
     * 按费用明细重算各行程的金额与单据头的报销金额：行程的 triporiamount、tripamount、tripapporiamount、tripappamount
     * 分别为其明细 orientryamount、entryamount、orientryappamount、entryappamount 之和；单据头 amount、approveamount
     * 为全部明细 entryamount、entryappamount 之和，monthsettleamount 为月结明细的 entryappamount 之和
     */
    public static void updateBillHeadAmount(DynamicObject bill) {
        // The head totals start at zero, so a bill with no trip rows gets amount, approveamount
        // and monthsettleamount of zero.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal approveAmount = BigDecimal.ZERO;
        BigDecimal monthSettleAmount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            BigDecimal oriAmount = BigDecimal.ZERO;
            BigDecimal tripAmount = BigDecimal.ZERO;
            BigDecimal appOriAmount = BigDecimal.ZERO;
            BigDecimal appAmount = BigDecimal.ZERO;
            // The trip sums restart for each trip, so a trip with no details has all four trip
            // amounts set to zero.
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                oriAmount = oriAmount.add(detail.getBigDecimal("orientryamount"));
                tripAmount = tripAmount.add(detail.getBigDecimal("entryamount"));
                appOriAmount = appOriAmount.add(detail.getBigDecimal("orientryappamount"));
                appAmount = appAmount.add(detail.getBigDecimal("entryappamount"));
                // A monthly-settled detail counts toward monthsettleamount as well as
                // approveamount. For example, approved details of 100 (monthly) and 50 (other)
                // give approveamount 150 and monthsettleamount 100.
                if (ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(detail.getString("settlementtype"))) {
                    monthSettleAmount = monthSettleAmount.add(detail.getBigDecimal("entryappamount"));
                }
            }
            trip.set("triporiamount", oriAmount);
            trip.set("tripamount", tripAmount);
            trip.set("tripapporiamount", appOriAmount);
            trip.set("tripappamount", appAmount);
            // The head adds the trip sums just written instead of re-reading the details, so head
            // and trip fields always agree.
            amount = amount.add(tripAmount);
            approveAmount = approveAmount.add(appAmount);
        }
        bill.set("amount", amount);
        bill.set("approveamount", approveAmount);
        bill.set("monthsettleamount", monthSettleAmount);
    }
}
