/*
 * Finds organisations in the structure view numbered 01 whose name contains a keyword, and turns
 * each match into a DeptDTO with its chain of ancestors and a has-children flag. Before the query
 * runs, it reads the user's first non-part-time position to get a main department and that
 * department's company. It then reads the company's cost-department scope parameter and turns it
 * into a set of allowed organisation IDs. A null allowed set means no filtering, while an empty
 * set rejects every match. Each call works only through platform helpers, and no state is kept
 * between calls.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.ai.service.dto.DeptDTO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 组织开放API服务类
 * 提供按名称模糊查询组织的核心业务逻辑
 */
public class DeptOpenApiService {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(DeptOpenApiService.class);

    /** 常量：查询字段列表  */
    private static final String SELECT_FIELDS = "id,number,name";
    /**  费用申请公用基本参数    */
    private static final String COSTDEPT_SCOPE_PARAM = "costdeptscope";

    /**
     * 根据名称模糊查询组织信息
     * 查询条件：名称模糊匹配+启用+审核状态+组织视图01
     *
     * @param name   组织名称关键字
     * @param userId 当前用户ID
     * @return 结构化的组织信息列表
     */
    public List<DeptDTO> queryOrgByName(String name, Long userId) {
        // This is null when the user or a qualifying position is missing; the department and
        // company below then stay null and no scope filtering is applied.
        long[] mainDeptAndCompany = getMainDeptAndCompanyId(userId);
        Long mainDeptId = (mainDeptAndCompany != null) ? mainDeptAndCompany[0] : null;
        // A company ID of 0 means the department had no company that could be resolved, and it is
        // treated as no company: the scope parameter is never read and every name match is
        // returned.
        Long applierCompanyId = (mainDeptAndCompany != null && mainDeptAndCompany[1] != 0) ? mainDeptAndCompany[1] : null;

        // 费用申请公用基本参数 成本部门范围
        Set<Long> allowedOrgIds = null;
        if (applierCompanyId != null) {
            // The parameter is read for the applier's company, so two users in different companies
            // can see different ranges for the same keyword.
            Object costdeptScopeParam = ErCommonUtils.getEMParameter(applierCompanyId, COSTDEPT_SCOPE_PARAM);
            allowedOrgIds = resolveAllowedOrgIds(costdeptScopeParam, applierCompanyId, mainDeptId, userId);
        }

        // The keyword is wrapped in % on both sides, so it may sit anywhere in the name; for
        // example, the keyword Sales matches North Sales Dept.
        QFilter qfilter = new QFilter("name", "like", "%" + name + "%");
        // Only organisations that are enabled, have status C and belong to view 01 qualify, and
        // all three conditions are ANDed onto the name filter.
        qfilter.and(QFilter.of("enable=? and status=?", "1", "C"));
        qfilter.and(new QFilter("structure.view.number", "=", "01"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_org", SELECT_FIELDS,
                qfilter.toArray());
        // When no name matches, the method returns null rather than an empty list, so callers must
        // handle both null and empty results.
        if (map == null || map.isEmpty()) {
            logger.info("未查询到名称包含[{}]的组织", name);
            return null;
        }
        List<DeptDTO> resultList = new ArrayList<>(map.size());
        for (DynamicObject org : map.values()) {
            long orgId = org.getLong("id");
            // Scope filtering happens in memory after the query, so every name match is still
            // loaded even when most of them are rejected.
            if (allowedOrgIds != null && !allowedOrgIds.contains(orgId)) {
                continue;
            }
            DeptDTO dto = new DeptDTO();
            dto.setId(String.valueOf(orgId));
            dto.setName(org.getString("name"));
            dto.setCode(org.getString("number"));
            // Each match that is kept costs one exists query here. buildAncestors then adds one
            // superior lookup, plus one load and one exists query per ancestor. For example, 5
            // matches with 3 ancestors each make 5 + 5 + 15×2 = 40 calls.
            dto.setHasChildren(checkHasChildren(orgId));
            List<DeptDTO> ancestors = buildAncestors(orgId);
            // An organisation with no superiors gets no ancestors set on its DTO, instead of an
            // empty list.
            if (!ancestors.isEmpty()) {
                dto.setAncestors(ancestors);
            }
            resultList.add(dto);
        }
        // An empty list here means names matched but none were in scope, which sets it apart from
        // the null returned when nothing matched at all.
        return resultList.isEmpty() ? Collections.emptyList() : resultList;
    }

    /**
     * 根据用户ID获取主任职的部门ID和对应的申请人公司ID
     * 主任职为：非兼职 且 dpt不为空，取第一条符合条件的记录
     * 返回 long[]{部门ID, 申请人公司ID}，若无匹配则返回null；
     * 申请人公司ID通过 initCompanyByDept 获取，若无法获取则为0
     * @param userId 用户ID
     * @return long[]{部门ID, 申请人公司ID}，无匹配时返回null
     */
    private long[] getMainDeptAndCompanyId(Long userId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user == null) {
            logger.info("未查询到用户信息, userId={}", userId);
            return null;
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
           return null;
        }
        // Entries are scanned in stored order, and the first non-part-time entry with a department
        // wins, so any later main position is ignored.
        for (DynamicObject entry : userEntrys) {
            // 过滤兼职
            if (entry.getBoolean("ispartjob")) {
                continue;
            }
            // 过滤 dpt 为空
            DynamicObject dept = entry.getDynamicObject("dpt");
            if (dept != null) {
                long deptId = dept.getLong("id");
                // A long[] cannot hold null, so a missing company is stored as 0, which the caller
                // reads as no company.
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                return new long[]{deptId, companyId != null ? companyId : 0L};
            }
        }
        // If every entry is part-time or has no department, the result is null, the same as for a
        // missing user.
        return null;
    }

    /**
     * 获取用户所有任职的部门ID集合
     * 排除部门(dpt)为空的任职记录，其余部门均为申请人部门。
     * @param userId 用户ID
     * @return 申请人部门ID集合，无有效任职时返回空集合
     */
    private Set<Long> getApplierDeptIds(Long userId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> deptIds = new HashSet<>();
        // Unlike getMainDeptAndCompanyId, this includes part-time positions, so scopes 4 and 6
        // cover every department the user holds. A department that appears twice is stored once in
        // the set.
        for (DynamicObject entry : userEntrys) {
            DynamicObject dept = entry.getDynamicObject("dpt");
            if (dept != null) {
                deptIds.add(dept.getLong("id"));
            }
        }
        return deptIds;
    }

    /**
     * 解析成本部门可见范围，计算允许查询的组织ID集合
     * - 2：申请人公司及下属组织
     * - 4：申请人任职部门所属公司及下属组织
     * - 6：申请人任职部门
     * - 8：主任职归属公司关联的行政组织
     * - 10：申请人公司及一级下级组织
     * - 其他：返回null，不过滤
     *
     * @param costdeptScopeParam 费用申请参数配置
     * @param applierCompanyId   申请人公司ID
     * @param mainDeptId         主任职部门ID
     * @param userId             用户ID（用于查询任职信息）
     * @return 允许查询的组织ID集合，null表示不过滤
     */
    private Set<Long> resolveAllowedOrgIds(Object costdeptScopeParam, Long applierCompanyId,
                                           Long mainDeptId, Long userId) {
        // A missing parameter means no restriction.
        if (costdeptScopeParam == null) {
            return null;
        }
        // String.valueOf lets numeric and string parameter values match the same case labels; for
        // example, Integer 6 becomes "6". Any value not listed falls to default.
        String costdeptScope = String.valueOf(costdeptScopeParam);
        switch (costdeptScope) {
            // 申请人公司及下属组织
            case "2": {

                // The subordinates of the applier company in view 01 become the allowed set. A
                // null reply from the helper turns filtering off rather than blocking everything.
                List<Long> allSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                        Lists.newArrayList(applierCompanyId), true);
                return allSubOrgs != null ? new HashSet<>(allSubOrgs) : null;
            }
            // 申请人任职部门所属公司及下属组织
            case "4": {
                Set<Long> deptIds = getApplierDeptIds(userId);
                // A user with no department positions sees nothing under this scope.
                if (deptIds.isEmpty()) {
                    return Collections.emptySet();
                }
                // Each department is mapped to its company, so departments under the same company
                // put repeated IDs into the list passed to the helper.
                List<Long> companyIds = deptIds.stream()
                        .map(CoreBaseBillServiceHelper::initCompanyByDept)
                        .collect(Collectors.toList());
                List<Long> allSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", companyIds, true);
                return allSubOrgs != null ? new HashSet<>(allSubOrgs) : null;
            }
            // 申请人任职部门
            case "6":
                // Only the departments themselves are allowed, not their subordinates, and the set
                // is empty when the user holds no positions.
                return getApplierDeptIds(userId);
            // 主任职归属公司关联的行政组织
            case "8": {
                // Scope 8 starts from the main department's accounting organisation, found with
                // getAccountOrgId, not from the applier company. A missing or 0 value gives an
                // empty set, which hides every match.
                Long costCompanyId = mainDeptId != null ? CoreBaseBillServiceHelper.getAccountOrgId(mainDeptId) : null;
                if (costCompanyId == null || costCompanyId == 0) {
                    return Collections.emptySet();
                }

                List<Long> orgIds = Collections.singletonList(costCompanyId);
                Set<Long> useOrgSet = new HashSet<>();
                // 1. 公司架构 01 树: 本级及下级
                QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
                QFilter orgFilter = new QFilter("org.id", "=", costCompanyId);
                // The subordinate lookup runs only when the accounting organisation appears in a
                // structure whose tree type is 01.
                DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org",
                        new QFilter[]{treeTypeFilter, orgFilter});
                if (orgInfo != null) {
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), orgIds, true);
                    if (allOrgList != null) {
                        useOrgSet.addAll(allOrgList);
                    }
                }
                // 2. 获取组织的关联行政组织: 本级及下级
                List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
                if (relationOrgList != null) {
                    useOrgSet.addAll(relationOrgList);
                }

                return useOrgSet.isEmpty() ? Collections.emptySet() : useOrgSet;
            }
            // 申请人公司及一级下级组织
            case "10": {
                // Only one level below the applier company is fetched, and an empty reply blocks
                // every match.
                List<Long> subOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(
                        Lists.newArrayList(applierCompanyId), 1, true);
                if (subOrgs == null || subOrgs.isEmpty()) {
                    return Collections.emptySet();
                }
                Set<Long> rangeOrgs = new HashSet<>(subOrgs.size());
                List<String> excludePattern = Lists.newArrayList("1", "2");
                // The subordinate organisations are loaded as full objects so that their pattern
                // type can be read.
                Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(subOrgs.toArray(), "bos_org");
                if (orgObjMap != null) {
                    for (Map.Entry<Object, DynamicObject> e : orgObjMap.entrySet()) {
                        DynamicObject orgObj = e.getValue();
                        if (orgObj == null) {
                            continue;
                        }
                        Long orgPk = ErCommonUtils.getPk(orgObj);
                        if (orgPk == null || orgPk == 0) {
                            continue;
                        }
                        // 申请人公司始终纳入范围
                        if (orgPk.compareTo(applierCompanyId) == 0) {
                            rangeOrgs.add(orgPk);
                            continue;
                        }
                        DynamicObject orgpattern = orgObj.getDynamicObject("orgpattern");
                        // Organisations without a pattern, or whose patterntype is "1" or "2", are
                        // left out of the range.
                        if (orgpattern != null) {
                            String patterntype = orgpattern.getString("patterntype");
                            if (!excludePattern.contains(patterntype)) {
                                rangeOrgs.add(orgPk);
                            }
                        }
                    }
                }
                return rangeOrgs;
            }
            // 其他：不过滤
            default:
                // Scope values that are not recognised leave the results unfiltered.
                return null;
        }
    }

    /**
     * 判断组织是否有下级
     *
     * @param orgId 组织ID
     * @return true=有下级，false=无下级
     */
    private boolean checkHasChildren(long orgId) {
        // Returns true when any structure row in view 01 names this organisation as its parent;
        // rows from other views do not count.
        QFilter parentFilter = new QFilter("parent", "=", orgId);
        parentFilter.and(new QFilter("view.number", "=", "01"));
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{parentFilter});
    }

    /**
     * 构建上级组织链
     * 通过组织单元服务检索所有上级组织，然后逐个加载上级组织的基本信息。
     *
     * @param orgId 组织ID
     * @return 上级组织列表，若无则返回空列表
     */
    private List<DeptDTO> buildAncestors(long orgId) {
        // Superiors are taken from view 01, and the ancestor list keeps the order the helper
        // returns them in.
        List<Long> superiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        if (superiorOrgIds == null || superiorOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<DeptDTO> ancestors = new ArrayList<>(superiorOrgIds.size());
        for (Long superiorOrgId : superiorOrgIds) {
            // 查询上级组织基本信息
            DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org", SELECT_FIELDS,
                    new QFilter[]{new QFilter("id", "=", superiorOrgId)});
            if (parentOrg == null) {
                continue;
            }
            DeptDTO ancestorDTO = new DeptDTO();
            ancestorDTO.setId(String.valueOf(parentOrg.getLong("id")));
            ancestorDTO.setName(parentOrg.getString("name"));
            ancestorDTO.setCode(parentOrg.getString("number"));
            ancestorDTO.setHasChildren(checkHasChildren(superiorOrgId));
            ancestors.add(ancestorDTO);
        }
        return ancestors;
    }
}
