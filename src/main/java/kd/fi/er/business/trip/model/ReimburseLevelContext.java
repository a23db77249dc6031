/*
 * Holds one bill's company, traveler ids and their reimbursement level names. setCompanyId must be
 * called before buildReimburseLevelMap, because each lookup entry takes the company id at build
 * time. Each build replaces the earlier result map.
 */
package kd.fi.er.business.trip.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.trip.dao.UserDao;

/**
 * 出差人职级上下文：一张申请单的公司（编码、id）、出差人 id，以及出差人在该公司下的报销级别名称。
 * <p>
 * 推送申请单给商旅服务商时按单据构建一次，各出行人员取值共用，由参数决定职级文本的格式。
 */
public class ReimburseLevelContext {

    /** 单据公司的编码 */
    private String companyNumber;

    /** 单据公司的 id，报销级别按此公司取 */
    private Long companyId;

    /** 出差人 id */
    private Set<Long> userIdSet = Collections.emptySet();

    /** 人员 id -> 报销级别名称；取不到级别的人员不在其中 */
    private Map<Long, String> userAndReimburseLevelNameMap = Collections.emptyMap();

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Map<Long, String> getUserAndReimburseLevelNameMap() {
        return userAndReimburseLevelNameMap;
    }

    /**
     * 取人员在单据公司下的报销级别名称（UserDao.getReimburseLevelNew），放入人员-级别对照；
     * 人员为空时对照为空
     *
     * @param userIds 人员 id
     */
    public void buildReimburseLevelMap(Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            userAndReimburseLevelNameMap = Collections.emptyMap();
            return;
        }
        List<Map<String, Object>> params = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            // Null ids are dropped, so a set that holds only null still calls UserDao with an
            // empty list.
            if (userId == null) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("id", userId);
            param.put("companyId", companyId);
            params.add(param);
        }
        // People without a level are absent from the map, so a lookup for them returns null.
        userAndReimburseLevelNameMap = UserDao.getReimburseLevelNew(params);
    }
}
