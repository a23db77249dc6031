/* Stand-in for the host platform: JSON (de)serialization of plain objects. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        if (obj instanceof Object[]) {
            // An array of data objects is written as a list of their plain forms.
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (Object item : (Object[]) obj) {
                items.add(kd.bos.runner.Runner.plain(item));
            }
            return JSON.toJSONString(items, SerializerFeature.DisableCircularReferenceDetect);
        }
        if (obj instanceof java.util.List && !(obj instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
            // A list of data objects likewise.
            return toJsonString(((java.util.List<?>) obj).toArray());
        }
        return JSON.toJSONString(kd.bos.runner.Runner.plain(obj), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
