/*
 * Reads people's reimbursement levels for the trip integration. getReimburseLevelNew makes two
 * queries. It first keeps the people that have an audited, enabled setting. It then reads all
 * level relations of those people and matches each request entry against them in memory.
 */
package kd.fi.er.business.trip.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅集成的人员数据读取
 */
public class UserDao {

    private UserDao() {
    }

    /**
     * 人员在指定公司下的报销级别名称。
     * <p>
     * 只取已审核（auditstatus = C）且启用的报销级别设置（er_reimbursesetting，id 即人员 id）中的人员，
     * 再按人员与公司在报销级别关系（er_reimbursesetting_rel）中取级别；同一人员同一公司有多行时取第一行。
     *
     * @param params 每项为 {id: 人员id, companyId: 公司id}
     * @return 人员id -> 报销级别名称；取不到级别的人员不在结果中
     */
    public static Map<Long, String> getReimburseLevelNew(List<Map<String, Object>> params) {
        Map<Long, String> levels = new HashMap<>();
        List<Object> userIds = new ArrayList<>();
        for (Map<String, Object> param : params) {
            userIds.add(param.get("id"));
        }
        List<Object> settled = new ArrayList<>();
        for (DynamicObject setting : QueryServiceHelper.query("er_reimbursesetting", "id",
                new QFilter[]{new QFilter("auditstatus", "=", "C"), new QFilter("enable", "=", "1"),
                        new QFilter("id", "in", userIds)})) {
            settled.add(setting.get("id"));
        }
        // If nobody has such a setting, the relation query is skipped and the map is empty.
        if (settled.isEmpty()) {
            return levels;
        }
        List<DynamicObject> rels = QueryServiceHelper.query("er_reimbursesetting_rel",
                "user,company,reimburselevel.name as levelname", new QFilter[]{new QFilter("user", "in", settled)});
        for (Map<String, Object> param : params) {
            // Each id must be a non-null Number or the cast fails, and an entry with a null
            // companyId finds no level.
            Long userId = ((Number) param.get("id")).longValue();
            Object companyId = param.get("companyId");
            for (DynamicObject rel : rels) {
                // Ids are compared as primitive longs, so equal Long values match. The first
                // matching relation row wins, and a later param for the same person overwrites the
                // earlier result.
                if (rel.getLong("user") == userId && companyId != null
                        && rel.getLong("company") == ((Number) companyId).longValue()) {
                    levels.put(userId, rel.getString("levelname"));
                    break;
                }
            }
        }
        return levels;
    }
}
