package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用公共服务：人员、部门等信息
 */
public class CommonServiceHelper {

    /**
     * 人员信息：user 为人员，org 为主属部门（任职分录中非兼职的一行，没有时取第一行）
     */
    public static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> userMap = new HashMap<>();
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return userMap;
        }
        userMap.put("user", user);
        DynamicObject primary = null;
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (primary == null || !entry.getBoolean("ispartjob")) {
                primary = entry;
                if (!entry.getBoolean("ispartjob")) {
                    break;
                }
            }
        }
        if (primary != null) {
            userMap.put("org", primary.getDynamicObject("dpt"));
        }
        return userMap;
    }
}
