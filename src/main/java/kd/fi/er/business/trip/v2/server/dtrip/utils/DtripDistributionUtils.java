/*
 * Calls a DIDI interface by mapping number alone, passing no function, and wraps the first answer
 * under data; callers get an empty map when nothing usable comes back.
 */
package kd.fi.er.business.trip.v2.server.dtrip.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴接口的分发：按接口映射编码调用滴滴的接口
 */
public class DtripDistributionUtils {

    private DtripDistributionUtils() {
    }

    /**
     * 以 params 为请求调用滴滴接口映射编码 mappingNumber 的接口，结果为 {data: 滴滴的响应（JSON 对象）}；
     * 滴滴未启用、未配置地址或调用失败时为空 Map
     *
     * @param params        请求参数
     * @param mappingNumber 接口映射编码，如 D_Regulation
     */
    public static Map<String, Object> getFieldMapResult(Map<String, Object> params, String mappingNumber) {
        Map<String, Object> result = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> answers = (List<Map<String, Object>>) TripCommonUtil.invoke(Supplier.DIDI.getValue(),
                null, null, mappingNumber, params);
        // Only an explicit success of false counts as failure here; errno is not checked, so an
        // answer with a non-zero errno is still returned.
        if (answers.isEmpty() || Boolean.FALSE.equals(answers.get(0).get("success"))) {
            return result;
        }
        result.put("data", new JSONObject(answers.get(0)));
        return result;
    }
}
