/*
 * Groups expense entries so a claim's count toward a per-period limit can be read back:
 * groupByCtlMethod builds the map and getGroupBySize looks an entry up in it. Both build keys
 * through the same groupKey, so a lookup hits only when its method, date period, expense item and
 * target id match those used while grouping.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日常/对公报销单费用明细按额度控制周期分组：同一费用项目、同一管控对象、同一控制期间的明细为一组，
 * 组内明细数即本单在该期间占用的报销次数
 */
public class ExpenseGroupKeyBuilder {

    /**
     * 只对费用项目控制周期为 ctlMethod 的明细分组；管控对象取明细上 groupByKey 字段，明细没有该字段时取单据头；
     * 额度日期为单据业务日期（bizDateQuotaDate）或明细发生日期，没有日期的明细不分组
     */
    public static Map<Object, List<DynamicObject>> groupByCtlMethod(DynamicObject dataEntity,
            DynamicObjectCollection expenseEntrys, boolean bizDateQuotaDate, String groupByKey, String ctlMethod,
            Map<DynamicObject, Date> entryBizDates) {
        Map<Object, List<DynamicObject>> groups = new HashMap<>();
        Date bizDate = dataEntity.getDate("bizdate");
        for (DynamicObject entry : expenseEntrys) {
            DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
            // ctlMethod must be non-null; entries with no expense item, or under another method,
            // are left out.
            if (expenseItem == null || !ctlMethod.equals(expenseItem.getString("reimburseamountctlmethod"))) {
                continue;
            }
            // When bill dates are in use, a per-entry date from entryBizDates takes precedence
            // over the header bizdate.
            LocalDate quotaDate = ErCommonUtils.getLocalDateFromDate(bizDateQuotaDate
                    ? entryBizDates.getOrDefault(entry, bizDate) : entry.getDate("happendate"));
            if (quotaDate == null) {
                continue;
            }
            // The target is read from the entry first, and from the header only when the entry
            // value is null.
            Object target = entry.get(groupByKey);
            if (target == null) {
                target = dataEntity.get(groupByKey);
            }
            Object key = groupKey(ctlMethod, quotaDate, ErCommonUtils.getPk(expenseItem), ErCommonUtils.getPk(target));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }
        return groups;
    }

    /**
     * 明细所在分组的明细数；没有分组（控制周期未分组、或未找到）时为 1
     */
    public static int getGroupBySize(Map<Object, List<DynamicObject>> groups, String ctlMethod, LocalDate quotaDate,
            DynamicObject expenseEntry, Long targetId) {
        // A null map means no grouping was done, so the entry counts alone.
        if (groups == null) {
            return 1;
        }
        Object key = groupKey(ctlMethod, quotaDate, ErCommonUtils.getPk(expenseEntry.getDynamicObject("expenseitem")),
                targetId);
        List<DynamicObject> group = groups.get(key);
        // An absent or empty group also counts as 1, the entry itself.
        return group == null || group.isEmpty() ? 1 : group.size();
    }

    private static Object groupKey(String ctlMethod, LocalDate quotaDate, Long expItemId, Long targetId) {
        YearMonth[] period = QuotaCtrlMode.getPeriod(ctlMethod, YearMonth.from(quotaDate));
        // The key is a List, compared by element values: item 5, target 9 and dates in February
        // and March under method E both give [5, 9, first month of that quarter] and land in one
        // group. An unknown method gives a null period, which puts every date in one group.
        return Arrays.asList(expItemId, targetId, period == null ? null : period[0]);
    }
}
