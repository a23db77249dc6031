/*
 * Resolves root organisation ids for an organisation view and falls back to the platform's single
 * root id whenever the setup is not multi-root, a lookup returns nothing or any call throws.
 * getDefaultRootOrgId picks one root for the current request: for view 1 it starts from the user's
 * primary department, otherwise from the request's org id, and it then asks OrgUnitServiceHelper
 * for that org's roots. getAllRootOrgIds lists every root of a view, isRootOrg tests a single id,
 * and getAllSubordinateOrgsOfAllRoots expands all roots into their subordinate orgs. No state is
 * kept, so every call reads RequestContext and the org service afresh.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.RootOrgQuery;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 组织根机构工具类
 */
public final class OrgRootOrgUtil {

    private OrgRootOrgUtil() {
    }

    /**
     * 获取默认根机构id
     * 判断多根机构
     * 获取当前用户组织或主属部门，再获取根机构
     *
     * @param viewId 组织视图id
     * @return 默认根机构id
     */
    public static long getDefaultRootOrgId(long viewId) {
        // Single-root setups, and any failure while reading the org config, skip the context
        // lookup entirely.
        if (!isMultiRoot()) {
            return OrgUnitServiceHelper.getRootOrgId();
        }
        return getCurrentRootOrgIdFromContext(viewId);
    }

    /**
     * 获取当前组织上下文下的根机构ID
     * 当 viewId=1 时：以用户主属部门作为当前组织，否则取RequestContext中的orgId
     */
    private static long getCurrentRootOrgIdFromContext(long viewId) {
        long currentOrgId;
        if (viewId == 1) {
            // 组织ID取人员的主属部门
            currentOrgId = getPrimaryDeptId();
        } else {
            currentOrgId = RequestContext.get().getOrgId();
        }
        // Zero or a negative value means there is no usable current org, and getPrimaryDeptId
        // returns 0 on any problem, so the single root id is used.
        if (currentOrgId <= 0) {
            return OrgUnitServiceHelper.getRootOrgId();
        }
        try {
            RootOrgQuery rootOrgQuery = new RootOrgQuery(viewId, currentOrgId);
            Map<Long, Map<Long, Set<Long>>> rootOrgMap = OrgUnitServiceHelper.getRootOrgIds(rootOrgQuery);
            if (rootOrgMap == null) {
                return OrgUnitServiceHelper.getRootOrgId();
            }
            // The result is keyed first by view id and then by org id. Missing levels become empty
            // collections, so a partial map falls through to the default instead of throwing.
            Set<Long> rootOrgIds = rootOrgMap
                    .getOrDefault(viewId, Collections.emptyMap())
                    .getOrDefault(currentOrgId, Collections.emptySet());
            if (!rootOrgIds.isEmpty()) {
                // When the org has several roots, the first one the set's iterator yields is
                // taken.
                return rootOrgIds.iterator().next();
            }
        } catch (Throwable ignore) {
        }
        // Reached when the set is empty or the query threw; every Throwable is swallowed and
        // mapped to the platform root.
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /**
     * 获取当前用户主属部门id，取不到时返回0
     */
    private static long getPrimaryDeptId() {
        try {
            long userId = RequestContext.get().getCurrUserId();
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
            // The user map's "org" value is cast to DynamicObject and its primary key to Long. A
            // type mismatch throws ClassCastException, which the catch turns into 0.
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept == null) {
                return 0;
            }
            Long deptId = (Long) dept.getPkValue();
            if (deptId == null || deptId <= 0) {
                return 0;
            }
            return deptId;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * 是否多根机构
     */
    public static boolean isMultiRoot() {
        try {
            return OrgUnitServiceHelper.getOrgConfig() != null
                    && OrgUnitServiceHelper.getOrgConfig().isMultiRoot();
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 获取启用状态的根机构列表 (提供默认项)
     */
    public static List<Long> getAllRootOrgIds(long viewId) {
        return getAllRootOrgIds(viewId, false, false);
    }

    /**
     * 获取根机构列表 (提供默认项)
     */
    public static List<Long> getAllRootOrgIds(long viewId, boolean includeDisabled, boolean includeFrozen) {
        try {
            RootOrgQuery rootOrgQuery = new RootOrgQuery(viewId);
            rootOrgQuery.setIncludeDisabled(includeDisabled);
            rootOrgQuery.setIncludeFrozen(includeFrozen);
            Map<Long, Map<Long, Set<Long>>> rootOrgMap = OrgUnitServiceHelper.getRootOrgIds(rootOrgQuery);
            if (rootOrgMap == null || rootOrgMap.isEmpty()) {
                return fallbackSingleRoot(viewId);
            }
            Map<Long, Set<Long>> rootMap = rootOrgMap.get(viewId);
            if (rootMap == null || rootMap.isEmpty()) {
                return fallbackSingleRoot(viewId);
            }
            // The query is made by view only, so the roots are read from the entry under key 0L of
            // the view's map rather than from the entry of a specific org id.
            Set<Long> rootSet = rootMap.get(0L);
            if (rootSet == null || rootSet.isEmpty()) {
                return fallbackSingleRoot(viewId);
            }
            return new ArrayList<Long>(rootSet);
        } catch (Throwable ignore) {
            return fallbackSingleRoot(viewId);
        }
    }

    private static List<Long> fallbackSingleRoot(long viewId) {
        List<Long> list = new ArrayList<Long>(1);
        // The fallback always yields exactly one id, so getAllRootOrgIds always returns a
        // non-empty list.
        list.add(getDefaultRootOrgId(viewId));
        return list;
    }

    /**
     * 判断某机构是否为根机构
     */
    public static boolean isRootOrg(long viewId, long orgId) {
        if (orgId <= 0) {
            return false;
        }
        try {
            return OrgUnitServiceHelper.isRootOrg(viewId, orgId);
        } catch (Throwable ignore) {
            // If the org service throws, the answer degrades to a comparison with the default root
            // for the current context.
            return orgId == getDefaultRootOrgId(viewId);
        }
    }

    /**
     * 获取所有根机构下的全部组织
     */
    public static List<Long> getAllSubordinateOrgsOfAllRoots(long viewId, boolean includeDisable) {
        List<Long> rootOrgIds = getAllRootOrgIds(viewId, includeDisable, false);
        if (rootOrgIds.isEmpty()) {
            return Collections.emptyList();
        }
        // includeDisable governs both the root lookup and the subordinate expansion, while frozen
        // roots are always excluded.
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, rootOrgIds, includeDisable);
    }
}
