package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 试点组织：商旅工作台的功能（以控件标识 controlkey 区分，如 didi_car）可以只对试点组织开放。
 * 试点设置（er_trialorg）每行为一个功能开放给的一个组织（org）；没有试点设置的功能不受限制
 */
public class TrialOrgServiceHelper {

    private static final String TRIAL_ORG = "er_trialorg";

    private TrialOrgServiceHelper() {
    }

    /**
     * 人员可用的试点功能：有试点设置的每个功能，人员的主属部门或其所属公司是该功能的试点组织时为 true，否则为 false；
     * 没有试点设置的功能不在结果中
     *
     * @param userId    人员
     * @param fromCache 是否从缓存读取试点设置
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, boolean fromCache) {
        Object dept = CommonServiceHelper.getUserMap(userId).get("org");
        Long deptId = ErCommonUtils.getPk(dept);
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        Map<Object, DynamicObject> trials = fromCache
                ? BusinessDataServiceHelper.loadFromCache(TRIAL_ORG, "controlkey,org", null)
                : toMap(BusinessDataServiceHelper.load(TRIAL_ORG, "controlkey,org", null));
        Map<String, Boolean> permissions = new HashMap<>();
        for (DynamicObject trial : trials.values()) {
            String key = trial.getString("controlkey");
            if (key == null || key.isEmpty()) {
                continue;
            }
            Long orgId = ErCommonUtils.getPk(trial.get("org"));
            boolean mine = orgId != null && (orgId.equals(deptId) || orgId.equals(companyId));
            permissions.merge(key, mine, Boolean::logicalOr);
        }
        return permissions;
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] rows) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
