/*
 * Collects the expense items a user has claimed on reimbursement bills over the past year and maps
 * them to enabled reimbursement standard types. queryUserHabitMemory builds one filter set and
 * runs it against each bill type in EXPENSE_ITEM_FIELDS to gather distinct expense item ids. It
 * then looks up the standard types linked to those ids and wraps at most 20 of them in a nested
 * map. The JSON variants serialize that same map, and the no-argument variants use the logged-in
 * user from the request context.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 历史报销单据费用项目（报销标准）记忆服务。
 *
 * <p>按单据类型查询费用项目字段，在 Java 侧去重后输出用户习惯记忆。</p>
 */
public class HistoryReimburseBizitemService {

    // 单据类型 -> 费用项目字段
    private static final Map<String, String> EXPENSE_ITEM_FIELDS = new LinkedHashMap<>();

    static {
        // Insertion order fixes the query order, so daily bills are read first; the two trip bill
        // types share one entry path, and their ids merge into the same set.
        EXPENSE_ITEM_FIELDS.put("er_dailyreimbursebill", "expenseentryentity.expenseitem");
        EXPENSE_ITEM_FIELDS.put("er_tripreimburse_cardgrid", "tripentry.entryentity.expenseitem");
        EXPENSE_ITEM_FIELDS.put("er_tripreimbursebill", "tripentry.entryentity.expenseitem");
    }

    // 参与统计的单据状态范围
    private static final String[] BILL_STATUS_SCOPE = new String[]{"E", "F", "G", "I"};

    // 返回的候选项上限
    private static final int MAX_COMBINATIONS = 20;
    // 每类单据最多查询5000条
    private static final int MAX_QUERY_ROWS = 5000;

    /**
     * 校验用户是否存在。
     */
    public boolean isValidUser(long userId) {
        // A user counts as valid only when the lookup returns an object; no field of it is
        // checked.
        DynamicObject user = CommonServiceHelper.getUser(userId);
        return user != null;
    }

    /**
     * 获取当前登录用户历史报销的费用项目，经去重后返回
     *
     * @return {"user_habit_memory": {...}}
     */
    public Map<String, Object> queryUserHabitMemory() {
        return queryUserHabitMemory(RequestContext.get().getCurrUserId());
    }

    /**
     * 获取指定用户历史报销的费用项目，经去重后返回
     *
     * @param userId 用户ID
     * @return {"user_habit_memory": {...}}
     */
    public Map<String, Object> queryUserHabitMemory(long userId) {
        QFilter[] filters = buildQueryFilters(userId);
        Set<Long> expenseItemIds = collectExpenseItemIds(filters);
        return buildResult(userId, expenseItemIds);
    }

    /**
     * 根据字段清单收集历史报销过的费用项目ID
     *
     */
    private Set<Long> collectExpenseItemIds(QFilter[] filters) {
        Set<Long> expenseItemIds = new LinkedHashSet<>();
        // 确定费用项目字段，合并去重
        for (Map.Entry<String, String> entry : EXPENSE_ITEM_FIELDS.entrySet()) {
            String billType = entry.getKey();
            // The ".id" suffix both selects the column and is the key read back from each row, so
            // the two must stay identical.
            String expenseItemIdField = entry.getValue() + ".id";

            // Each bill type is capped at MAX_QUERY_ROWS (5000) rows with no sort given, so which
            // rows are read beyond that cap is not fixed here; try-with-resources closes the
            // DataSet even when iteration throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet("HistoryReimburseBizitemService", billType, expenseItemIdField, filters, null, MAX_QUERY_ROWS)) {
                for (Row row : ds) {
                    Long expenseItemId = row.getLong(expenseItemIdField);
                    // Null or 0 ids mark rows without an expense item and are dropped; the
                    // LinkedHashSet keeps first-seen order and ignores repeats across bill types.
                    if (expenseItemId != null && expenseItemId != 0L) {
                        expenseItemIds.add(expenseItemId);
                    }
                }
            } catch (Exception ex) {
                // A failure on one bill type aborts the whole lookup with that bill type in the
                // message, so a partial set is never returned.
                throw new RuntimeException(String.format(ResManager.loadKDString("\u67e5\u8be2\u5355\u636e[%1$s]\u5386\u53f2\u62a5\u9500\u6570\u636e\u5f02\u5e38\u3002", "ER-D-060577", "fi-er-business", new Object[0]), billType), ex);
            }
        }
        return expenseItemIds;
    }

    /**
     * 构建查询条件：applier + 报销单据状态 + 最近1年内的单据
     *
     * @param userId 当前用户ID
     * @return 查询条件数组
     */
    private QFilter[] buildQueryFilters(long userId) {
        QFilter userFilter = new QFilter("applier", QCP.equals, userId);
        QFilter statusFilter = new QFilter("billstatus", QCP.in, BILL_STATUS_SCOPE);
        // 限定最近1年内的单据
        Calendar calendar = Calendar.getInstance();
        // Going back one year and then zeroing the time fields gives midnight of the same calendar
        // day a year earlier, so a call at 15:30 includes bills from 00:00 of that day onward.
        calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The filters combine as this user's bills, in status E, F, G or I, with bizdate on or
        // after that midnight.
        QFilter dateFilter = new QFilter("bizdate", QCP.large_than_or_equals, calendar.getTime());
        return new QFilter[]{userFilter, statusFilter, dateFilter};
    }

    /**
     * 获取用户历史报销的费用项目，经去重后返回 JSON 格式
     *
     * @return JSON 字符串
     */
    public String queryUserHabitMemoryAsJson() {
        Map<String, Object> result = queryUserHabitMemory();
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 获取指定用户历史报销的费用项目，经去重后返回 JSON 格式
     *
     * @param userId 用户ID
     * @return JSON 字符串
     */
    public String queryUserHabitMemoryAsJson(long userId) {
        Map<String, Object> result = queryUserHabitMemory(userId);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 将费用项目ID解析为 bizitem 复选框所需的数据结构：
     * {"user_habit_memory": {"frequent_combinations": [{"biz_item": "差旅费", "biz_item_number": "TRAVEL001", "biz_item_id": "1000001"}]}}
     */
    private Map<String, Object> buildResult(long userId, Set<Long> expenseItemIds) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> userHabitMemory = new LinkedHashMap<>();
        // submitter_id is always set, so with no items found the result still holds it plus an
        // empty frequent_combinations list.
        userHabitMemory.put("submitter_id", String.valueOf(userId));

        List<Map<String, Object>> frequentCombinations = new ArrayList<>();
        // expenseItemIds 里是费用项目的 id 集合，
        // 但 biz_item_id 返回报销标准 er_standard_type 的 id。
        if (!expenseItemIds.isEmpty()) {
            // A type matches when any entry row references a collected expense item, status is "C"
            // and enable is "1"; the map is keyed by primary key, so a type linked to several
            // items appears once.
            Map<Object, DynamicObject> standardTypes = BusinessDataServiceHelper.loadFromCache("er_standard_type", "id,number,name",
                    new QFilter[]{new QFilter("entryentity.expenseitem.id", QCP.in, expenseItemIds), new QFilter("status", QCP.equals, "C"),
                            new QFilter("enable", QCP.equals, "1")});
            for (DynamicObject st : standardTypes.values()) {
                Map<String, Object> combination = new LinkedHashMap<>();
                combination.put("biz_item", st.getString("name"));
                combination.put("biz_item_number", st.getString("number"));
                combination.put("biz_item_id", String.valueOf(st.getPkValue()));
                frequentCombinations.add(combination);
                // Checked after adding, so the list stops at exactly MAX_COMBINATIONS (20) entries
                // when more types match.
                if (frequentCombinations.size() >= MAX_COMBINATIONS) {
                    break;
                }
            }
        }

        userHabitMemory.put("frequent_combinations", frequentCombinations);
        result.put("user_habit_memory", userHabitMemory);
        return result;
    }

}
