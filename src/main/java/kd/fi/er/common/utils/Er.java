/*
 * Holds static helpers only; the private constructor prevents instances.
 */
package kd.fi.er.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * 费用公共小工具
 */
public class Er {

    private Er() {
    }

    /**
     * 对象的 JSON 文本（用于日志）；对象为空时为 "null"
     */
    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
