package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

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
        return json.length() > TEXT_LENGTH ? json.substring(0, TEXT_LENGTH) : json;
    }

    /**
     * 存入大文本字段的完整 JSON；对象为空时为空串
     */
    public static String genClobJsonStr(Object info) {
        return info == null ? "" : JSON.toJSONString(info, SerializerFeature.DisableCircularReferenceDetect);
    }
}
