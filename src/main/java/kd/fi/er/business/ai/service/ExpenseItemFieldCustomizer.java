/*
 * Customizer for the expenseitem F7 field. It matches only that exact key and copies the item's
 * description and its parent item's name into the DTO's extra fields.
 */
package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

/**
 * 费用项目（expenseitem，er_expenseitemedit）F7 定制：名称相近的费用项目靠说明和上级区分，补充费用项目的
 * 说明（description）与上级费用项目名称（parent）
 */
public class ExpenseItemFieldCustomizer implements BaseDataFieldCustomizer {

    private static final String FIELD = "expenseitem";

    @Override
    public boolean supports(String f7FieldName) {
        return FIELD.equals(f7FieldName);
    }

    @Override
    public void fillExtFields(DynamicObject baseData, BaseDataDTO dto) {
        String description = baseData.getString("description");
        // Descriptions that are blank or only whitespace are skipped, so no empty description
        // entry is added.
        if (description != null && !description.trim().isEmpty()) {
            dto.putExtField("description", description);
        }
        DynamicObject parent = baseData.getDynamicObject("parent");
        // When parent is null, no parent key is added.
        if (parent != null) {
            dto.putExtField("parent", parent.getString("name"));
        }
    }
}
