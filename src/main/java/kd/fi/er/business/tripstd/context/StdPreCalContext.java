/*
 * The constructor does all the bulk loading at once: users with their department entries, the
 * company of each department, special-standard records grouped by source bill type and user, and
 * the first reimbursement level for each user and company pair. It writes straight into the
 * private maps of the four nested holders, which the getters then expose. After that, lookups are
 * plain map reads, except that DepCompanyObj loads a department it has not seen before on the
 * first request for it.
 */
package kd.fi.er.business.tripstd.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 差旅标准预计算上下文：为一批人员一次性加载人员、部门所属公司、特殊标准人员和各公司下的报销级别，
 * 标准查询时从这里取数而不再逐人查询。放在 ThreadCache 的 "stdPreCalContext" 中供同一次操作使用。
 */
public class StdPreCalContext {

    private final UserDynamicObj userDynamicObj = new UserDynamicObj();

    private final DepCompanyObj depCompanyObj = new DepCompanyObj();

    private final IncludeEmployeeObj includeEmployeeObj = new IncludeEmployeeObj();

    private final UserComReimLevelObj userComReimLevelObj = new UserComReimLevelObj();

    /**
     * 为这些人员预先加载
     */
    public StdPreCalContext(Collection<Long> userIds) {
        // Copied into a list so it can serve both as the in filter and for the contains checks
        // below.
        List<Long> ids = new ArrayList<>(userIds);
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            Long userId = (Long) user.getPkValue();
            userDynamicObj.users.put(userId, user);
            for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
                // Called only to warm the department cache; the returned company is discarded
                // here.
                depCompanyObj.getComByOrgs(post.getLong("dpt_id"));
            }
        }
        for (DynamicObject include : BusinessDataServiceHelper.load("er_include_employee",
                "sourcebilltype,tripstandard,entryentity.user", new QFilter[]{new QFilter("entryentity.user", "in", ids)})) {
            Map<Long, List<DynamicObject>> byUser = includeEmployeeObj.byStand
                    .computeIfAbsent(include.getString("sourcebilltype"), k -> new HashMap<>());
            for (DynamicObject row : include.getDynamicObjectCollection("entryentity")) {
                long userId = row.getLong("user_id");
                // A record's entry can list users outside this batch; only users in the batch are
                // indexed.
                if (ids.contains(userId)) {
                    List<DynamicObject> includes = byUser.computeIfAbsent(userId, k -> new ArrayList<>());
                    // The same record can name a user on several rows, and this check keeps it
                    // only once in that user's list.
                    if (!includes.contains(include)) {
                        includes.add(include);
                    }
                }
            }
        }
        // 只取已审核、启用的报销级别设置的人员
        List<Object> settled = new ArrayList<>();
        // The ids collected here become the user filter of the relation query below.
        for (DynamicObject setting : QueryServiceHelper.query("er_reimbursesetting", "id",
                new QFilter[]{QFilter.of("auditstatus=? and enable=?", "C", "1"), new QFilter("id", "in", ids)})) {
            settled.add(setting.get("id"));
        }
        for (DynamicObject rel : QueryServiceHelper.query("er_reimbursesetting_rel", "user,company,reimburselevel",
                new QFilter[]{new QFilter("user", "in", settled)}, "user")) {
            // Results are ordered by user, and putIfAbsent keeps the first level met for each user
            // and company pair, ignoring later duplicates.
            userComReimLevelObj.levels.computeIfAbsent(rel.getLong("user"), k -> new HashMap<>())
                    .putIfAbsent(rel.getLong("company"), rel.get("reimburselevel"));
        }
    }

    public UserDynamicObj getUserDynamicObj() {
        return userDynamicObj;
    }

    public DepCompanyObj getDepCompanyObj() {
        return depCompanyObj;
    }

    public IncludeEmployeeObj getIncludeEmployeeObj() {
        return includeEmployeeObj;
    }

    public UserComReimLevelObj getUserComReimLevelObj() {
        return userComReimLevelObj;
    }

    /** 预加载的人员（含任职分录） */
    public static class UserDynamicObj {
        private final Map<Long, DynamicObject> users = new HashMap<>();

        /** 人员，不在这批人员中时为 null */
        public DynamicObject getUserObjByUserId(Long userId) {
            return users.get(userId);
        }
    }

    /** 部门所属公司 */
    public static class DepCompanyObj {
        private final Map<Long, Map<String, Object>> companies = new HashMap<>();

        /** 部门所属公司（id、name、number），没有时为空 Map；未预加载的部门在首次取时加载 */
        public Map<String, Object> getComByOrgs(Long orgId) {
            // HashMap.computeIfAbsent stores nothing when the loader returns null, so such a
            // department is queried again on each request.
            return companies.computeIfAbsent(orgId, OrgUnitServiceHelper::getCompanyfromOrg);
        }
    }

    /** 特殊标准人员 */
    public static class IncludeEmployeeObj {
        private final Map<String, Map<Long, List<DynamicObject>>> byStand = new HashMap<>();

        /** 某种标准（来源单据类型）下：人员 -> 列出该人员的特殊标准人员记录 */
        public Map<Long, List<DynamicObject>> getInCludeEmployeesByStand(String sourceBillType) {
            // An unknown type gets a fresh empty map each time, so anything put into it is not
            // kept.
            return byStand.getOrDefault(sourceBillType, new HashMap<>(0));
        }
    }

    /** 人员在各公司下的报销级别 */
    public static class UserComReimLevelObj {
        private final Map<Long, Map<Long, Object>> levels = new HashMap<>();

        /** 人员 -> (公司 -> 报销级别id) */
        public Map<Long, Map<Long, Object>> getUserComReimLevelMap() {
            // Returns the live map, so changes made by a caller are seen by every later reader of
            // this context.
            return levels;
        }
    }
}
