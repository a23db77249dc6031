/*
 * Builds the configuration an AI client needs to fill in an er_dailyapplybill: for each business
 * item listed in the company's scope parameter, it returns the item's name and the fields to ask
 * for. queryExpenseApplyConfig resolves the company and the scopes, and reads the bill's head and
 * entry metadata once. buildApplyType then loads the business item and its rules, and assembles
 * fields in three passes: common fields, dimension fields, then fields the rules make mandatory.
 * The passes share an addedFields set, so each key appears once and the first pass to add it wins.
 * Every result carries a success flag, with a message on failure.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.ArrayListMultimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Holds no instance state; every call rebuilds the configuration from metadata, parameters and
 * rules.
 */
public class ExpenseApplyConfigOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(ExpenseApplyConfigOpenApiService.class);

    private static final String PARAM_EXPENSE_APPLY_SCOPE = "expenseapplyscope";
    private static final String BILL_TYPE = "er_dailyapplybill";
    private static final String DEFAULT_SCOPE = "expense";
    /** ai默认提供的字段 [字段标识, 字段所在位置(head/entry)] */
    private static final String[][] COMMON_FIELDS = {
            {"description", "head"},
            {"expenseitem", "entry"},
            {"expenseamount", "entry"},
            {"happendate", "entry"}
    };

    /**
     * Returns an ordered map: on success, applyTypes followed by success=true; on failure,
     * success=false followed by message. A user without a company fails before any metadata is
     * read.
     */
    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        Map<String, Object> result = new LinkedHashMap<>();

        Long companyId = resolveCompanyId(userId);
        if (companyId == null) {
            logger.warn("queryExpenseApplyConfig: 无法获取用户公司, userId={}", userId);
            result.put("success", false);
            result.put("message", "companyid is null");
            return result;
        }

        List<String> scopes = resolveExpenseApplyScopes(companyId);
        // The metadata is read once and shared by every scope.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(BILL_TYPE);
        DataEntityPropertyCollection headProps = entityType.getProperties();
        // entryProps stays null when expenseentryentity is absent or is not an entry property, and
        // every entry-located field is then skipped in the passes below.
        DataEntityPropertyCollection entryProps = null;
        DynamicProperty property = entityType.getProperty("expenseentryentity");
        if (property instanceof EntryProp) {
            entryProps = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
        }

        List<Map<String, Object>> applyTypes = new ArrayList<>(scopes.size());
        // Scopes keep the parameter's order. A scope whose business item cannot be found is
        // dropped with a warning instead of failing the whole call.
        for (String scope : scopes) {
            Map<String, Object> applyType = buildApplyType(scope, companyId, headProps, entryProps);
            if (applyType != null) {
                applyTypes.add(applyType);
            }
        }

        // The call fails only when no scope produced a configuration.
        if (applyTypes.isEmpty()) {
            result.put("success", false);
            result.put("message", "config is null");
            return result;
        }

        result.put("applyTypes", applyTypes);
        result.put("success", true);
        return result;
    }

    // ==================== 申请类型配置构建 ====================

    private Map<String, Object> buildApplyType(String scope, Long companyId,
                                               DataEntityPropertyCollection headProps,
                                               DataEntityPropertyCollection entryProps) {
        DynamicObject bizitemObj = queryBizitem(scope);
        if (bizitemObj == null) {
            logger.warn("buildApplyType: 未找到业务事项, scope={}", scope);
            return null;
        }

        Map<String, Object> applyType = new LinkedHashMap<>();
        applyType.put("name", bizitemObj.getString("name"));
        // The bizitem key echoes the scope number, not the record id.
        applyType.put("bizitem", scope);

        // 收集维度字段标识
        Set<String> dimensionFieldKeys = new HashSet<>();
        DynamicObjectCollection dimCollection = bizitemObj.getDynamicObjectCollection("dimension");
        if (dimCollection != null) {
            for (DynamicObject dim : dimCollection) {
                DynamicObject basedataObj = dim.getDynamicObject("fbasedataid");
                if (basedataObj != null) {
                    dimensionFieldKeys.add(basedataObj.getString("number"));
                }
            }
        }

        // 加载字段规则
        Set<String> hiddenFieldKeys = new HashSet<>();
        Set<String> settingMustInputKeys = new HashSet<>();
        Map<String, String> fieldCaptions = new HashMap<>(8);
        // The rules fill three collections in place. If rule loading fails, they stay empty or
        // partly filled, and the common and dimension passes still run.
        loadFieldRules(companyId, bizitemObj, hiddenFieldKeys, settingMustInputKeys, fieldCaptions);

        // 构建字段列表
        List<Map<String, Object>> fields = new ArrayList<>();
        Set<String> addedFields = new HashSet<>();

        // The call order sets precedence. For example, a dimension whose number is expenseitem is
        // emitted by the common pass with location entry and a rule or metadata caption, not the
        // dimension's own name.
        collectCommonFields(headProps, entryProps, fieldCaptions, fields, addedFields);
        collectDimensionFields(dimCollection, headProps, entryProps, fieldCaptions, fields, addedFields);
        collectSettingMustInputFields(settingMustInputKeys, headProps, entryProps, hiddenFieldKeys, dimensionFieldKeys, fieldCaptions, fields, addedFields);

        applyType.put("fields", fields);
        return applyType;
    }

    /** 收集 COMMON_FIELDS 中定义的公共字段 */
    private void collectCommonFields(DataEntityPropertyCollection headProps,
                                     DataEntityPropertyCollection entryProps,
                                     Map<String, String> fieldCaptions,
                                     List<Map<String, Object>> fields,
                                     Set<String> addedFields) {
        for (String[] fieldDef : COMMON_FIELDS) {
            String fieldKey = fieldDef[0];
            String location = fieldDef[1];
            if (addedFields.contains(fieldKey)) {
                continue;
            }
            // A key is looked up only in the collection its location names, and a property that is
            // not found is skipped without error.
            DataEntityPropertyCollection props = "head".equals(location) ? headProps : entryProps;
            if (props == null) {
                continue;
            }
            IDataEntityProperty prop = props.get(fieldKey);
            if (prop == null) {
                continue;
            }
            fields.add(buildFieldInfo(fieldKey, prop, location, fieldCaptions));
            addedFields.add(fieldKey);
        }
    }

    /** 收集业务事项维度字段 */
    private void collectDimensionFields(DynamicObjectCollection dimCollection,
                                        DataEntityPropertyCollection headProps,
                                        DataEntityPropertyCollection entryProps,
                                        Map<String, String> fieldCaptions,
                                        List<Map<String, Object>> fields,
                                        Set<String> addedFields) {
        if (dimCollection == null || dimCollection.isEmpty()) {
            return;
        }
        for (DynamicObject dim : dimCollection) {
            DynamicObject basedataObj = dim.getDynamicObject("fbasedataid");
            if (basedataObj == null) {
                continue;
            }
            String fieldKey = basedataObj.getString("number");
            if (addedFields.contains(fieldKey)) {
                continue;
            }

            // The head collection is checked first, so a key present in both collections is
            // reported as head.
            IDataEntityProperty prop = headProps.get(fieldKey);
            String location = "head";
            if (prop == null && entryProps != null) {
                prop = entryProps.get(fieldKey);
                location = "entry";
            }
            if (prop == null) {
                continue;
            }

            Map<String, Object> fieldInfo = buildFieldInfo(fieldKey, prop, location, fieldCaptions);
            // 维度字段优先用业务事项维度自身的名称
            String dimName = basedataObj.getString("name");
            if (dimName != null && !dimName.isEmpty()) {
                fieldInfo.put("name", dimName);
            }
            fields.add(fieldInfo);
            addedFields.add(fieldKey);
        }
    }

    /** 收集规则中设置为必填的字段 */
    private void collectSettingMustInputFields(Set<String> settingMustInputKeys,
                                               DataEntityPropertyCollection headProps,
                                               DataEntityPropertyCollection entryProps,
                                               Set<String> hiddenFieldKeys,
                                               Set<String> dimensionFieldKeys,
                                               Map<String, String> fieldCaptions,
                                               List<Map<String, Object>> fields,
                                               Set<String> addedFields) {
        // This iterates a HashSet, so these fields follow the common and dimension fields in no
        // defined order.
        for (String fieldKey : settingMustInputKeys) {
            if (addedFields.contains(fieldKey)) {
                continue;
            }
            // Hidden rule fields are dropped unless they are also dimension keys of this business
            // item.
            if (hiddenFieldKeys.contains(fieldKey) && !dimensionFieldKeys.contains(fieldKey)) {
                continue;
            }

            IDataEntityProperty prop = headProps.get(fieldKey);
            String location = "head";
            if (prop == null && entryProps != null) {
                prop = entryProps.get(fieldKey);
                location = "entry";
            }
            if (prop == null) {
                continue;
            }

            fields.add(buildFieldInfo(fieldKey, prop, location, fieldCaptions));
            addedFields.add(fieldKey);
        }
    }

    /** 构建单个字段信息 */
    private Map<String, Object> buildFieldInfo(String fieldKey, IDataEntityProperty prop,
                                               String location, Map<String, String> fieldCaptions) {
        Map<String, Object> info = new LinkedHashMap<>(5);
        info.put("fieldKey", fieldKey);
        // 优先使用规则中的字段标题，否则用元数据显示名
        String caption = fieldCaptions.get(fieldKey);
        // The caption is chosen in this order: a non-empty rule caption, then the metadata display
        // name in the current locale, then the raw key.
        if (caption != null && !caption.isEmpty()) {
            info.put("name", caption);
        } else {
            ILocaleString displayName = prop.getDisplayName();
            info.put("name", displayName != null ? displayName.getLocaleValue() : fieldKey);
        }
        info.put("inputType", resolveFieldType(prop));
        info.put("location", location);
        // Every field emitted is marked required, including common fields that no rule makes
        // mandatory.
        info.put("required", true);
        return info;
    }

    // ==================== 字段规则 ====================

    /** 通过 getInstance 加载字段规则：隐藏字段、必填字段、字段标题 */
    private void loadFieldRules(Long companyId, DynamicObject bizitemObj,
                                Set<String> hiddenFieldKeys, Set<String> mustInputKeys,
                                Map<String, String> fieldCaptions) {
        try {
            // Rule info is resolved by the bizitem dimension for this company and bill type. A
            // null result means no rules, and the collections stay empty.
            BillSettingRuleInfo ruleInfo = BillSettingRuleInfo.getInstance("bizitem", bizitemObj, companyId, BILL_TYPE);
            if (ruleInfo == null) {
                return;
            }

            ArrayListMultimap<String, String> hiddenMap = ruleInfo.getHiddenMultiMap();
            if (hiddenMap != null) {
                // All hidden keys are merged, whatever multimap key they were grouped under.
                hiddenFieldKeys.addAll(hiddenMap.values());
            }

            Map<String, List<Map<String, String>>> mustInputMap =
                    BillSettingRuleUtil.getMustInputFieldsAsMap(ruleInfo);
            // Must-input keys are flattened across groups in the same way, taking the fieldKey
            // value of each entry.
            for (List<Map<String, String>> fieldList : mustInputMap.values()) {
                for (Map<String, String> field : fieldList) {
                    mustInputKeys.add(field.get("fieldKey"));
                }
            }

            // 字段标题：key=字段标识，value=规则中的字段标题
            Map<String, ILocaleString> captionMap = ruleInfo.getFieldCaption();
            if (captionMap != null) {
                for (Map.Entry<String, ILocaleString> entry : captionMap.entrySet()) {
                    // Each caption is a locale string that is resolved here to text in the current
                    // locale.
                    fieldCaptions.put(entry.getKey(), entry.getValue().getLocaleValue());
                }
            }
        } catch (Exception e) {
            logger.error("加载字段规则异常, companyId={}, bizitem={}", companyId, bizitemObj.getString("number"), e);
        }
    }

    // ==================== 工具方法 ====================

    /** 根据属性类型判断字段输入类型 */
    private String resolveFieldType(IDataEntityProperty prop) {
        // The checks run in this order and the first match wins; property kinds not listed map to
        // other.
        if (prop instanceof BasedataProp) {
            return "basedata";
        }
        if (prop instanceof ComboProp) {
            return "combo";
        }
        if (prop instanceof TextProp) {
            return "text";
        }
        if (prop instanceof DateTimeProp) {
            return "date";
        }
        if (prop instanceof DecimalProp) {
            return "decimal";
        }
        if (prop instanceof IntegerProp) {
            return "integer";
        }
        return "other";
    }

    private Long resolveCompanyId(Long userId) {
        // May give null, which queryExpenseApplyConfig turns into a failure result.
        return CommonServiceHelper.getCompanyIdByUserId(userId);
    }

    private List<String> resolveExpenseApplyScopes(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, PARAM_EXPENSE_APPLY_SCOPE);
        // A null or blank value falls back to the single default scope, expense.
        if (value == null || value.toString().trim().isEmpty()) {
            return Collections.singletonList(DEFAULT_SCOPE);
        }
        // The value is split on ASCII or full-width commas and each part is trimmed: "a, b，,c"
        // gives [a, b, c]. A value made only of separators, such as ",，", yields nothing and so
        // falls back to the default.
        String[] parts = value.toString().split("[,，]");
        List<String> scopes = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                scopes.add(trimmed);
            }
        }
        return scopes.isEmpty() ? Collections.singletonList(DEFAULT_SCOPE) : scopes;
    }

    private DynamicObject queryBizitem(String bizitemNumber) {
        // Works in two steps: a light query finds the id by number, then loadSingle fetches the
        // full object, including the dimension entries that buildApplyType reads.
        QFilter filter = new QFilter("number", "=", bizitemNumber);
        DynamicObject simple = QueryServiceHelper.queryOne("er_standard_type", "id", new QFilter[]{filter});
        if (simple == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(simple.getLong("id"), "er_standard_type");
    }

}
