/*
 * Counts rest days and holidays from a company's work calendar over a date range, for deducting
 * them from allowance days. countHoliday formats both bounds and every calendar date with
 * formatDate and compares them as yyyy-MM-dd text, so only whole days matter.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * 工作日历：按公司的工作日历（bd_workcalendar，分录为日期及日期类型）统计节假日，用于补贴扣除节假日
 */
public class WorkCalendarHolidayUtils {

    /** 工作日历 */
    private static final String WORK_CALENDAR = "bd_workcalendar";

    /** 日期类型：休息日、节假日 */
    private static final String[] HOLIDAY_TYPES = {"2", "3"};

    private WorkCalendarHolidayUtils() {
    }

    /**
     * 日期加减天数；日期为空时为 null
     */
    public static Date plusDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add rolls over month and year boundaries, and a negative count moves backward.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期格式化为 yyyy-MM-dd；日期为空时为空串
     */
    public static String formatDate(Date date) {
        // A new SimpleDateFormat is built per call in the JVM default time zone; the time of day
        // is dropped.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 公司工作日历中 [startDate, endDate] 内（按自然日）的休息日和节假日天数。
     * 补贴天数按加半天计算时，结束日当天只补了半天，落在结束日的节假日只扣半天。
     */
    public static double countHoliday(Long companyId, int subsidiesDayControl, Date startDate, Date endDate) {
        // Any missing argument yields 0 rather than an exception.
        if (companyId == null || startDate == null || endDate == null) {
            return 0d;
        }
        String start = formatDate(startDate);
        String end = formatDate(endDate);
        QFilter filter = new QFilter("org", "=", companyId)
                .and(new QFilter("entryentity.datetype", "in", HOLIDAY_TYPES));
        Set<String> holidays = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(WORK_CALENDAR, "entryentity.date as date",
                new QFilter[]{filter})) {
            String day = formatDate(row.getDate("date"));
            // Zero-padded yyyy-MM-dd text sorts in date order, so string comparison gives an
            // inclusive check on whole days.
            if (day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
                // The set drops duplicates, so a day listed twice or under both holiday types
                // counts once.
                holidays.add(day);
            }
        }
        double count = holidays.size();
        // Example: three holidays in range, one of them the end day, give 2.5 under
        // ADD_HALF_CONTROL and 3 under any other mode.
        if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue() && holidays.contains(end)) {
            count -= 0.5d;
        }
        return count;
    }
}
