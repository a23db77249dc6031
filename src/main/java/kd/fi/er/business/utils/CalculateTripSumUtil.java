/*
 * Writes amounts of one trip row into summary labels on the trip reimbursement form. Each public
 * method pairs one label with one field of the tripentry row at tripIndex. The shared helper reads
 * that field, builds the bill's currency and formats the amount for the current user before
 * setting the label text.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.bos.context.RequestContext;

/**
 * 差旅报销行程卡片上的合计标签：按单据本位币格式显示行程的金额字段
 */
public class CalculateTripSumUtil {

    /** 行程不含税金额合计的标签 */
    private static final String TRIP_APP_NOT_TAX_LABEL = "tripappnottaxamountlabel";
    /** 行程可抵扣税额合计的标签 */
    private static final String TRIP_DEDUCTIBLE_TAX_LABEL = "tripdeductibletaxlabel";

    /**
     * Static helpers only; no instances.
     */
    private CalculateTripSumUtil() {
    }

    /**
     * 行程的不含税金额（tripappnottaxamount）标签
     */
    public static void setLabelTripappnottaxamount(IFormView view, int tripIndex) {
        setLabel(view, TRIP_APP_NOT_TAX_LABEL, "tripappnottaxamount", tripIndex);
    }

    /**
     * 行程的可抵扣税额（tripdeductibletax）标签
     */
    public static void setLabelTripdeductibletax(IFormView view, int tripIndex) {
        setLabel(view, TRIP_DEDUCTIBLE_TAX_LABEL, "tripdeductibletax", tripIndex);
    }

    /** 界面上有该标签且行程行存在时，写入格式化后的金额 */
    private static void setLabel(IFormView view, String labelKey, String field, int tripIndex) {
        Label label = view.getControl(labelKey);
        DynamicObject trip = view.getModel().getEntryRowEntity("tripentry", tripIndex);
        // If the form has no such label, or no row comes back for the index, the label is left as
        // it was.
        if (label == null || trip == null) {
            return;
        }
        BigDecimal amount = trip.getBigDecimal(field);
        // The currency comes from the bill header's currency field, not from the trip row, so
        // every trip is shown in the bill's currency format.
        CurrencyBO currency = new CurrencyBO(ErCommonUtils.getPk(view.getModel().getValue("currency")));
        // Formatting follows the current request user's amount format settings, so the same amount
        // can read differently for different users.
        label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, amount));
    }
}
