/*
 * Formats a Date as yyyy-MM-dd HH:mm:ss text in the JVM default time zone, the text form used for
 * ticket times when building trips.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 构建行程用的日期文本：票据的起止时间统一为 yyyy-MM-dd HH:mm:ss（系统时区）
 */
public class BuildTripDateUtil {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all calls.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private BuildTripDateUtil() {
    }

    /**
     * 日期的 yyyy-MM-dd HH:mm:ss 文本，日期为空时为 null
     */
    public static String getDateStr(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).format(FORMATTER);
    }
}
