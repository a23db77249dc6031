/*
 * Finds the enabled bill-setting rule for one dimension value, company and bill type, and turns
 * its field rows into three lookups. These are hidden field keys and must-input field keys grouped
 * by location, plus non-blank captions by field key. getInstance is the only way to build an
 * instance: it queries er_billsettingrule, picks one rule and fills the maps. The getters then
 * hand out those live collections.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据设置规则信息：某一维度值（如业务事项）在公司、单据类型下生效的单据设置规则中的字段设置——隐藏字段、
 * 必录字段与字段标题。
 *
 * <p>规则（er_billsettingrule）：billtype 单据类型，dimension 维度（如 bizitem），dimvalue 维度值，
 * org 适用公司（为空时适用于所有公司），enable 为 "1" 时启用；字段分录 fieldentry 每行一个字段：
 * location 字段所在位置（head 为单头，其余为分录标识），fieldkey 字段标识，ishidden 隐藏，ismustinput 必录，
 * fieldcaption 字段标题（为空时不改标题）。同一维度值既有本公司的规则又有通用规则时取本公司的规则。</p>
 */
public class BillSettingRuleInfo {

    private static final String RULE_ENTITY = "er_billsettingrule";

    /** 字段所在位置 -> 隐藏的字段标识 */
    private final ArrayListMultimap<String, String> hiddenMultiMap = ArrayListMultimap.create();
    /** 字段所在位置 -> 必录的字段标识 */
    private final ArrayListMultimap<String, String> mustInputMultiMap = ArrayListMultimap.create();
    /** 字段标识 -> 规则中的字段标题 */
    private final Map<String, ILocaleString> fieldCaption = new LinkedHashMap<>();

    private BillSettingRuleInfo() {
    }

    /**
     * 取维度值在公司、单据类型下生效的规则；没有启用的规则时为 null
     *
     * @param dimension      维度，如 bizitem
     * @param dimensionValue 维度值（如业务事项）
     * @param companyId      公司
     * @param billType       单据类型标识
     */
    public static BillSettingRuleInfo getInstance(String dimension, DynamicObject dimensionValue, Long companyId,
            String billType) {
        // Without a dimension value there is no rule, and no query is run.
        if (dimensionValue == null) {
            return null;
        }
        // The query matches bill type, dimension, the dimension value's primary key and enable =
        // "1". The company is not part of the filter; it is chosen in the loop below.
        QFilter filter = new QFilter("billtype", "=", billType).and("dimension", "=", dimension)
                .and("dimvalue", "=", dimensionValue.getPkValue()).and("enable", "=", "1");
        DynamicObject rule = null;
        for (DynamicObject candidate : BusinessDataServiceHelper.load(RULE_ENTITY,
                "id,org,fieldentry.location,fieldentry.fieldkey,fieldentry.ishidden,fieldentry.ismustinput,"
                        + "fieldentry.fieldcaption", filter.toArray())) {
            Long orgId = ErCommonUtils.getPk(candidate.get("org"));
            // A rule whose org equals companyId wins at once and ends the loop, even if a
            // company-neutral rule was seen earlier.
            if (orgId != null && orgId != 0L && orgId.equals(companyId)) {
                rule = candidate;
                break;
            }
            // A rule without an org (null or 0) is kept only as the first fallback; later neutral
            // rules are ignored. Rules for other companies are never picked. For example,
            // candidates [org 0, org 7] with companyId 7 give the org-7 rule, while [org 0, org 9]
            // give the org-0 rule.
            if ((orgId == null || orgId == 0L) && rule == null) {
                rule = candidate;
            }
        }
        if (rule == null) {
            return null;
        }
        BillSettingRuleInfo info = new BillSettingRuleInfo();
        // One field row can land in both the hidden and the must-input map. A field key repeated
        // across rows keeps the last non-blank caption.
        for (DynamicObject row : rule.getDynamicObjectCollection("fieldentry")) {
            String location = row.getString("location");
            String fieldKey = row.getString("fieldkey");
            if (row.getBoolean("ishidden")) {
                info.hiddenMultiMap.put(location, fieldKey);
            }
            if (row.getBoolean("ismustinput")) {
                info.mustInputMultiMap.put(location, fieldKey);
            }
            String caption = row.getString("fieldcaption");
            // Blank captions are skipped so the field keeps its own title.
            if (caption != null && !caption.trim().isEmpty()) {
                info.fieldCaption.put(fieldKey, new LocaleString(caption));
            }
        }
        return info;
    }

    /**
     * 隐藏的字段：字段所在位置 -> 字段标识
     */
    public ArrayListMultimap<String, String> getHiddenMultiMap() {
        return hiddenMultiMap;
    }

    /**
     * 必录的字段：字段所在位置 -> 字段标识
     */
    ArrayListMultimap<String, String> getMustInputMultiMap() {
        return mustInputMultiMap;
    }

    /**
     * 规则中设置了标题的字段：字段标识 -> 标题
     */
    public Map<String, ILocaleString> getFieldCaption() {
        return fieldCaption;
    }
}
