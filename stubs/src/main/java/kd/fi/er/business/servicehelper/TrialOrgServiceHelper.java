/* Stand-in for the host platform's trial/purchase service: every trial-controlled function answers not purchased. */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 试用功能控制：商旅工作台的功能（以控件标识 controlkey 区分，如 didi_car）可以按试用设置（er_trialorg）管控。
 * 试用功能未购买，对任何人员都不开放；没有试用设置的功能不受此控制
 */
public class TrialOrgServiceHelper {

    private static final String TRIAL_ORG = "er_trialorg";

    private TrialOrgServiceHelper() {
    }

    /**
     * 人员可用的试用功能：试用设置中的每个功能均为 false（未购买，不开放）；没有试用设置的功能不在结果中
     *
     * @param userId    人员
     * @param fromCache 是否从缓存读取试用设置
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, boolean fromCache) {
        DynamicObject[] trials = fromCache
                ? BusinessDataServiceHelper.loadFromCache(TRIAL_ORG, "controlkey", null).values()
                        .toArray(new DynamicObject[0])
                : BusinessDataServiceHelper.load(TRIAL_ORG, "controlkey", null);
        Map<String, Boolean> permissions = new HashMap<>();
        for (DynamicObject trial : trials) {
            String key = trial.getString("controlkey");
            if (key != null && !key.isEmpty()) {
                permissions.put(key, Boolean.FALSE);
            }
        }
        return permissions;
    }
}
