package kd.fi.er.formplugin.daily.web.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具：月末日期与日期格式化
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 某年某月最后一天（零点）
     *
     * @param year  年
     * @param month 月（1-12）
     */
    public static Date getLastDayOfMonth(int year, int month) {
        LocalDate lastDay = YearMonth.of(year, month).atEndOfMonth();
        return Date.from(lastDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 按格式输出日期；日期为空时为 null
     *
     * @param date    日期
     * @param pattern 格式，如 yyyyMM
     */
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
