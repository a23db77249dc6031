/*
 * Finds the system currency for a supplier's currency value with a single query on the setting
 * entity.
 */
package kd.fi.er.business.trip.v2.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅币种配置：服务商报文中的币种值（如 CNY、USD）与系统币种（bd_currency）的对照，按服务商维护在
 * 商旅币种配置（er_tripcurrencysetting：server 服务商编码，tripcurrency 服务商币种，currency 币种）中
 */
public class TripCurrencySettingUtils {

    private static final String ENTITY = "er_tripcurrencysetting";

    private TripCurrencySettingUtils() {
    }

    /**
     * 服务商币种值对应的系统币种 id；值为空或没有对照时为 null
     *
     * @param tripCurrency 服务商报文中的币种值
     * @param server       服务商编码
     */
    public static Long getCurrencyId(String tripCurrency, String server) {
        if (StringUtils.isBlank(tripCurrency)) {
            return null;
        }
        // Only the supplier value is trimmed before matching; the server code is compared as
        // given.
        DynamicObject setting = QueryServiceHelper.queryOne(ENTITY, "currency",
                new QFilter[]{new QFilter("server", "=", server), new QFilter("tripcurrency", "=", tripCurrency.trim())});
        // A setting whose currency is 0 is treated like no setting, so callers get either a real
        // id or null.
        if (setting == null || setting.getLong("currency") == 0L) {
            return null;
        }
        return setting.getLong("currency");
    }
}
