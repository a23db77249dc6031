/*
 * Builds JSON text for sync log fields and saves sync log rows. genJsonStr cuts the full JSON from
 * genClobJsonStr to fit a 255-character text field. saveSyncLog fills a new er_tripsynclog row
 * from a TripSyncLogParam and saves it at once.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商旅同步日志、智能体记录中附加信息的文本：文本字段存前 255 个字符，大文本字段存全文
 */
public class TripSyncLogUtils {

    /** 文本字段的长度 */
    private static final int TEXT_LENGTH = 255;

    private TripSyncLogUtils() {
    }

    /**
     * 存入文本字段的 JSON：超过 255 个字符时截取前 255 个字符；对象为空时为空串
     */
    public static String genJsonStr(Object info) {
        String json = genClobJsonStr(info);
        // For example, a 300-character JSON keeps characters 0 to 254, while one of 255 characters
        // or fewer is returned unchanged.
        return json.length() > TEXT_LENGTH ? json.substring(0, TEXT_LENGTH) : json;
    }

    /**
     * 存入大文本字段的完整 JSON；对象为空时为空串
     */
    public static String genClobJsonStr(Object info) {
        // Circular reference detection is off, so an object met twice is written out in full each
        // time rather than as a reference.
        return info == null ? "" : JSON.toJSONString(info, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 记一条商旅同步日志（er_tripsynclog）：跟踪号、服务商、功能类型、状态、提示，以及请求和响应的全文
     *
     * @param server 服务商编码
     * @param log    同步日志参数
     */
    public static void saveSyncLog(String server, TripSyncLogParam log) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("er_tripsynclog"));
        row.set("traceid", log.getTraceid());
        row.set("server", server);
        row.set("functiontype", log.getFunctiontype());
        row.set("status", log.getStatus());
        row.set("message", log.getMessage());
        row.set("requestdata", clobText(log.getRequestdata()));
        row.set("responsedata", clobText(log.getResponsedata()));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String clobText(Object data) {
        // A String goes in unchanged and null stays null, unlike genClobJsonStr, which turns null
        // into an empty string.
        return data == null || data instanceof String ? (String) data : genClobJsonStr(data);
    }
}
