/*
 * Stand-in for the host platform: application parameters per org, from the run's input
 * ("parameters": {"<appId>/<orgId>" or "<orgId>": {name: value}}), saved back in memory.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.host.MemStore;

public class SystemParamServiceHelper {

    private static JSONObject all() {
        JSONObject p = MemStore.get().input().getJSONObject("parameters");
        if (p == null) {
            p = new JSONObject();
            MemStore.get().input().put("parameters", p);
        }
        return p;
    }

    private static Map<String, Object> forOrg(String appId, Object orgId, boolean create) {
        JSONObject p = all();
        JSONObject found = p.getJSONObject(appId + "/" + orgId);
        if (found == null) {
            found = p.getJSONObject(String.valueOf(orgId));
        }
        if (found == null && create) {
            found = new JSONObject();
            p.put(appId + "/" + orgId, found);
        }
        return found;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = forOrg(param.getAppId(), param.getOrgId(), false);
        Map<String, Object> out = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.put(e.getKey().toLowerCase(), e.getValue());
            }
        }
        return out;
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        for (Long orgId : orgIds) {
            AppParam p = new AppParam(param.getAppId(), param.getViewType(), orgId, param.getActBookId());
            out.put(String.valueOf(orgId), loadAppParameterFromCache(p));
        }
        return out;
    }

    public static void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId,
            Map<String, Object> values) {
        Map<String, Object> stored = forOrg(appId, orgId, true);
        stored.clear();
        stored.putAll(values);
    }

    /** The bill parameters of an entity, from the run's "parameters" under the entity number; empty when none. */
    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        JSONObject values = all().getJSONObject(entityNumber);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
