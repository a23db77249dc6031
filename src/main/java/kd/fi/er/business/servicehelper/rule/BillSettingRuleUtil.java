/*
 * Helpers around bill-setting rules. One resolves a field's display name from a data row's entity
 * type. The other regroups the must-input fields of a BillSettingRuleInfo by location into plain
 * maps.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 单据设置规则：单据字段的显示信息、规则中的必录字段
 */
public class BillSettingRuleUtil {

    private BillSettingRuleUtil() {
    }

    /**
     * 数据行所属实体中字段的显示名称；字段没有显示名称时为字段标识
     */
    public static String getDisplayName(DynamicObject row, String fieldKey) {
        // Every step tolerates null: a null row, an unknown property or a missing display name all
        // fall back to the field key.
        DynamicProperty property = row == null ? null : row.getDataEntityType().getProperty(fieldKey);
        LocaleString displayName = property == null ? null : property.getDisplayName();
        String name = displayName == null ? null : displayName.getLocaleValue();
        return name == null || name.trim().isEmpty() ? fieldKey : name;
    }

    /**
     * 规则中的必录字段，按字段所在位置（head 或分录标识）分组：每个字段为 fieldKey 字段标识、fieldName 规则中
     * 的字段标题（没有时为字段标识）
     */
    public static Map<String, List<Map<String, String>>> getMustInputFieldsAsMap(BillSettingRuleInfo ruleInfo) {
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : ruleInfo.getMustInputMultiMap().entries()) {
            Map<String, String> field = new LinkedHashMap<>(2);
            field.put("fieldKey", entry.getValue());
            ILocaleString caption = ruleInfo.getFieldCaption().get(entry.getValue());
            // A field with no rule caption is named by its own key, e.g. {fieldKey: amount,
            // fieldName: amount}.
            field.put("fieldName", caption == null ? entry.getValue() : caption.getLocaleValue());
            // Locations keep the order in which the multimap's entries() yields them, and each
            // location's list grows as its fields are met.
            result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(field);
        }
        return result;
    }
}
