/*
 * Groups travel rows into quota periods and counts how many trips each group covers.
 * groupByCtlMethod builds the groups once for a control method, keyed by expense item, control
 * target, currency and period start. getGroupBySize then rebuilds the same key for a date and
 * looks the group up, so both methods must be given matching arguments. The private groupKey is
 * the single place where the key shape is defined, which keeps the two methods in step.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅明细按额度控制周期分组：同一费用项目、管控对象、管控币别、控制期间的差旅明细为一组；
 * 组内涉及的行程数即本单在该期间占用的报销次数
 */
public class TripGroupKeyBuilder {

    /**
     * 只对行程费用项目控制周期为 ctlMethod 的差旅明细分组；币别按管控币别取明细原币或本位币，
     * 管控对象由 targetIdExtractor 取得，额度日期为业务日期（bizDateQuotaDate）或差旅发生日期
     */
    public static Map<Object, List<DynamicObject>> groupByCtlMethod(DynamicObjectCollection travelEntries,
            Map<DynamicObject, DynamicObject> travelToTripExpItemMap, String ctlMethod, String ctrlCurrency,
            Long baseCurrencyId, Function<DynamicObject, Long> targetIdExtractor, boolean bizDateQuotaDate,
            Map<DynamicObject, Date> travelBizDates) {
        Map<Object, List<DynamicObject>> groups = new HashMap<>();
        for (DynamicObject travel : travelEntries) {
            DynamicObject expenseItem = travelToTripExpItemMap.get(travel);
            // Travel rows that have no mapped expense item, or whose item uses another control
            // method, are left out of every group.
            if (expenseItem == null || !ctlMethod.equals(expenseItem.getString("reimburseamountctlmethod"))) {
                continue;
            }
            // When bizDateQuotaDate is set, the date comes from travelBizDates instead of the
            // row's happen date. A row that ends up with no date is skipped.
            LocalDate quotaDate = ErCommonUtils.getLocalDateFromDate(
                    bizDateQuotaDate ? travelBizDates.get(travel) : travel.getDate("travelhappendate"));
            if (quotaDate == null) {
                continue;
            }
            // Same currency rule as QuotaCtrlUtil.genQuotaCurrency: the row's own entry currency
            // when the control currency is "0", otherwise the bill's base currency.
            Long currencyId = "0".equals(ctrlCurrency)
                    ? ErCommonUtils.getPk(travel.getDynamicObject("entrycurrency")) : baseCurrencyId;
            Object key = groupKey(ctlMethod, quotaDate, expenseItem.getPkValue(), targetIdExtractor.apply(travel),
                    currencyId);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(travel);
        }
        return groups;
    }

    /**
     * 分组内差旅明细所属的不同行程数；没有分组时为 0
     */
    public static int getGroupBySize(Map<Object, List<DynamicObject>> groups, String ctlMethod, LocalDate happenDate,
            Object expItemId, Long targetId, Long currencyId, Map<DynamicObject, DynamicObject> travelToTripEntryMap) {
        if (groups == null) {
            return 0;
        }
        // The key is rebuilt from the arguments. Callers must pass the same ctlMethod, the same
        // currency rule, and an expItemId equal to the primary key object used while grouping;
        // otherwise the lookup misses and 0 is returned.
        List<DynamicObject> group = groups.get(groupKey(ctlMethod, happenDate, expItemId, targetId, currencyId));
        if (group == null) {
            return 0;
        }
        // Trips are counted by reference. For example, a group of three travel rows, two pointing
        // at trip A and one at trip B, gives 2. A row missing from the map adds null, which counts
        // as one element.
        Set<DynamicObject> trips = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DynamicObject travel : group) {
            trips.add(travelToTripEntryMap.get(travel));
        }
        return trips.size();
    }

    private static Object groupKey(String ctlMethod, LocalDate quotaDate, Object expItemId, Long targetId,
            Long currencyId) {
        YearMonth[] period = QuotaCtrlMode.getPeriod(ctlMethod, YearMonth.from(quotaDate));
        // Arrays.asList compares element by element, so a key rebuilt later matches the stored
        // one. Two dates share a key exactly when the first elements of their periods are equal,
        // or when both periods are null.
        return Arrays.asList(expItemId, targetId, currencyId, period == null ? null : period[0]);
    }
}
