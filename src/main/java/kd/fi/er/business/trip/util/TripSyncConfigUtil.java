/*
 * Reads trip-sync settings from the er_tripsyncconfig entity by number and turns the text into an
 * int or a boolean, with a fallback when the setting is missing or does not fit. Every public
 * getter goes through the private get method. That method loads one record and turns a missing
 * record or a blank value into null, so each getter only has to handle null or a trimmed string.
 */
package kd.fi.er.business.trip.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅同步配置：商旅同步配置（er_tripsyncconfig）中按编码（number）记录的取值（value）
 */
public class TripSyncConfigUtil {

    private static final String ENTITY = "er_tripsyncconfig";

    private TripSyncConfigUtil() {
    }

    /** 配置的取值，未配置或为空时为 null */
    private static String get(String key) {
        // Only the value field of the record whose number equals the key is loaded.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "value",
                new QFilter[]{new QFilter("number", "=", key)});
        String value = config == null ? null : config.getString("value");
        // Blank means empty or whitespace only, so "  " gives null and " 5 " gives "5".
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /**
     * 整数型的配置：未配置或不是整数时取默认值
     */
    public static int getIntValue(String key, int defaultValue) {
        return getIntValue(key, defaultValue, null);
    }

    /**
     * 整数型的配置：未配置、不是整数或不在可选值 values 中时取默认值
     */
    public static int getIntValue(String key, int defaultValue, List<Integer> values) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            int intValue = Integer.parseInt(value);
            // A null values list accepts any int. For example, "3" with values [1,2] gives the
            // default, and with values [1,3] it gives 3.
            return values == null || values.contains(intValue) ? intValue : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 开关型的配置：取值为 true 或 1 时为 true，未配置或其他取值为 false
     */
    public static Boolean getBoolean(String key) {
        String value = get(key);
        // Null from get fails both checks, so a missing setting gives false. "TRUE" matches
        // case-insensitively, but "1" must match exactly.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 开关型的配置：取值为 true 或 1 时为 true，为 false 或 0 时为 false，未配置或其他取值时取默认值
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        // Any other text, such as "yes" or "2", and a missing setting reach this line.
        return defaultValue;
    }
}
