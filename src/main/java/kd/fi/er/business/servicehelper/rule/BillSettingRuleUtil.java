package kd.fi.er.business.servicehelper.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 单据设置规则：单据字段的显示信息
 */
public class BillSettingRuleUtil {

    private BillSettingRuleUtil() {
    }

    /**
     * 数据行所属实体中字段的显示名称；字段没有显示名称时为字段标识
     */
    public static String getDisplayName(DynamicObject row, String fieldKey) {
        DynamicProperty property = row == null ? null : row.getDataEntityType().getProperty(fieldKey);
        LocaleString displayName = property == null ? null : property.getDisplayName();
        String name = displayName == null ? null : displayName.getLocaleValue();
        return name == null || name.trim().isEmpty() ? fieldKey : name;
    }
}
