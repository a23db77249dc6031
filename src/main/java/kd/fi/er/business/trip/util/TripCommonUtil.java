package kd.fi.er.business.trip.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 商旅公共工具：商旅供应商对接时的日期等取值转换
 */
public class TripCommonUtil {

    private TripCommonUtil() {
    }

    /**
     * 按格式把日期转为文本，如 yyyy-MM 得到 2026-01；日期为空时返回 null
     *
     * @param date   日期
     * @param format 日期格式
     * @return 日期文本
     */
    public static String date2TimeStamp(Date date, String format) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(format).format(date);
    }
}
