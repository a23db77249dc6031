/*
 * Value converters for a trip sync, each reading inputs such as "billValue", "bill" and "params"
 * from the shared existParam map and returning the converted value. getSequence keeps a counter in
 * the nested params map, so calls sharing that map return 1, 2, 3 in turn.
 */
package kd.fi.er.business.trip.v2.plugin.cxtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.utils.OrgRootOrgUtil;

import org.apache.commons.lang.StringUtils;

public class CXTripPlugin {

    public Object getSequence(Map<String, Object> existParam, TripSyncLogParam logParam) {
        // The "params" map must already exist and any stored sequence must be an Integer, or this
        // throws.
        Map<String, Object> params = (Map<String, Object>) existParam.get("params");
        int sequence = 1;
        if(params.containsKey("sequence")) {
            sequence = (int)params.get("sequence");
            sequence++;
        }
        params.put("sequence", sequence);
        return sequence;
    }
    public Object getPositionLevelName(Map<String, Object> existParam, TripSyncLogParam logParam) {
        // 调用基础UserPlugin的方法来实现对应的功能。
        UserPlugin userPlugin = UserPlugin.getInstance();
        // The map is changed before delegating, so the setting stays in place for later users of
        // the same map.
        existParam.put("syncsetting", "chengxi_personnel_rank");
        return userPlugin.getPositionLevelName(existParam, logParam);
    }
    public Object getCXCountryCode(Map<String, Object> existParam, TripSyncLogParam logParam) {
        Object billValue = existParam.get("billValue");
        if(billValue == null || StringUtils.isEmpty(billValue.toString())) {
            return null;
        }
        // For example, "CN-Shanghai" gives "CN", while a value with no hyphen gives null.
        String[] split = billValue.toString().split("-");
        if(split.length > 1) {
            return split[0];
        }
        return null;
    }

    // 上级id为空时，如果单据的组织是默认根组织，那么上级id固定为0。
    public Object getParentId(Map<String, Object> existParam, TripSyncLogParam logParam) {
        Object billValue = existParam.get("billValue");
        if(billValue == null || StringUtils.isEmpty(billValue.toString())) {
            Object billObj = existParam.get("bill");
            if(!(billObj instanceof DynamicObject)) {
                return billValue;
            }
            DynamicObject bill = (DynamicObject)billObj;
            DynamicObject org = bill.getDynamicObject("org");
            if(org == null) {
                return billValue;
            }
            Object pkValue = org.getPkValue();
            // A pk that is not numeric throws NumberFormatException here.
            if(pkValue != null && Long.parseLong(String.valueOf(pkValue)) == OrgRootOrgUtil.getDefaultRootOrgId(15L)) {
                return "0";
            }
        } else {
            return billValue.toString();
        }
        // Reached only for an empty value whose org is not the default root, so the null or empty
        // value is returned unchanged.
        return billValue;
    }
}
