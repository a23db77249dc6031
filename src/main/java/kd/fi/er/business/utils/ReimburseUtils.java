/*
 * Sums the deductible tax over the expense detail rows of the bill held in the form model,
 * choosing the entry layout by which property the model defines.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 报销单的汇总计算
 */
public class ReimburseUtils {

    private ReimburseUtils() {
    }

    /**
     * 冲抵总额：各费用明细的可抵扣税额（deductibletax）之和。差旅报销单取各行程下费用明细（tripentry.entryentity），
     * 其他报销单取费用明细（expenseentryentity）
     */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        BigDecimal total = BigDecimal.ZERO;
        DynamicObject bill = model.getDataEntity(true);
        // The trip-entry layout is tested first, so a model defining both properties reads only
        // the nested rows; a model with neither returns ZERO.
        if (model.getProperty("tripentry") != null) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                    total = total.add(detail.getBigDecimal("deductibletax"));
                }
            }
        } else if (model.getProperty("expenseentryentity") != null) {
            for (DynamicObject detail : bill.getDynamicObjectCollection("expenseentryentity")) {
                total = total.add(detail.getBigDecimal("deductibletax"));
            }
        }
        // The scale of the result follows BigDecimal.add, which is the largest scale among the
        // summed rows.
        return total;
    }
}
