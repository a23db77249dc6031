/*
 * Stand-in for the host platform: micro-service calls. A call is answered from the run's input,
 * "services": {"<cloud>/<app>/<service>/<method>": answer}; one the input does not give answers null.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        JSONObject services = MemStore.get().input().getJSONObject("services");
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        java.util.Map<String, Object> call = new java.util.LinkedHashMap<>();
        call.put("service", key);
        call.put("params", params);
        MemStore.get().record("service", call);
        if (services == null || !services.containsKey(key)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        T answer = (T) JSON.parse(JSON.toJSONString(services.get(key)));
        return answer;
    }

    /**
     * A call of a platform (BOS) service of an application, e.g. OperationWebApi.save; answered
     * like the other calls, from "services" under "bos/<app>/<service>/<method>".
     */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("bos", appId, serviceName, methodName, params);
    }
}
