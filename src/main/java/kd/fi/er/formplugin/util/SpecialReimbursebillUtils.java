/*
 * Rewrites the bill's description from a localized template, filling in the expense item name
 * after expense rows change.
 */
package kd.fi.er.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 专项报销单（话费、交通费等按月报销的单据）的表头处理
 */
public class SpecialReimbursebillUtils {

    private SpecialReimbursebillUtils() {
    }

    /**
     * 费用明细行变化（拆分、合并）后，按费用项目名称重写单据的事由（description）：报销{费用项目}
     *
     * @param expenseItemName 费用项目名称
     * @param model           单据数据模型
     */
    public static void setDescriptionAfterChangeRow(String expenseItemName, IDataModel model) {
        // The template is loaded by resource key, so a translation can move the placeholder; %1$s
        // inserts the name, and a null name prints as "null".
        String fmt = ResManager.loadKDString("报销%1$s", "SpecialReimbursebillUtils_0", "fi-er-formplugin");
        model.setValue("description", String.format(fmt, expenseItemName));
    }
}
