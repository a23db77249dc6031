/*
 * Holds two helpers for reimbursement bills generated by AI. One reads a custom parameter from the
 * form's show parameter to tell whether the form was opened by that flow. The other builds the
 * expense part of a trip reimbursement's reason from the expense item names found across all trip
 * rows.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * AI 生成报销单（智能报销）的公共判断与取值
 */
public class ErGenerateBillByAiUtil {

    /** AI 生成报销单时打开单据界面带的自定义参数（值为 "true"） */
    private static final String FROM_AI_REIMBURSE = "fromAiReimburse";

    /**
     * Static helpers only; no instances.
     */
    private ErGenerateBillByAiUtil() {
    }

    /**
     * 单据界面是否由 AI 生成报销单打开：界面的自定义参数 fromAiReimburse 为 true
     */
    public static boolean fromAiReimburse(IFormView view) {
        // A missing view or show parameter means the form did not come from AI reimbursement.
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        Object flag = view.getFormShowParameter().getCustomParam(FROM_AI_REIMBURSE);
        // Either a Boolean true or the text "true" in any letter case counts. Values such as "1"
        // or "yes" do not.
        return flag != null && Boolean.parseBoolean(String.valueOf(flag));
    }

    /**
     * 差旅报销单事由中的费用部分：各行程费用明细的费用项目名称，去重后按出现顺序以顿号连接并加方括号，
     * 如 [补助、住宿费]；没有费用项目时为空串
     */
    public static String buildTripReimbrseBillDescription(IDataModel model) {
        // Keeps names in the order first seen and drops repeats. Example: detail rows hotel,
        // subsidy, hotel produce "[hotel、subsidy]".
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                DynamicObject expenseItem = detail.getDynamicObject("expenseitem");
                String name = expenseItem == null ? null : expenseItem.getString("name");
                // Details without an expense item, or whose item name is blank, are skipped. Names
                // are trimmed so that " hotel" and "hotel" merge.
                if (name != null && !name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        // With no usable name, the result is an empty string rather than "[]".
        return names.isEmpty() ? "" : "[" + String.join("、", names) + "]";
    }
}
