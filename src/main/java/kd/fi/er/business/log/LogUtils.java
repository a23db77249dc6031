/*
 * Two static helpers: one reads the data log level from configuration with a default, the other
 * turns a stack trace into text.
 */
package kd.fi.er.business.log;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 费用业务数据日志的辅助方法
 */
public class LogUtils {

    /** 配置项：数据日志级别（debug 时记录计算过程的详细日志） */
    private static final String DATA_LOG_LEVEL = "datalog.level";
    /** 未配置时的数据日志级别 */
    private static final String DEFAULT_LEVEL = "info";

    private LogUtils() {
    }

    /**
     * 数据日志级别，取配置项 datalog.level，未配置时为 info
     */
    public static String getDataLogLevel() {
        String level = ErStdConfig.get(DATA_LOG_LEVEL);
        // Trimmed and lower-cased so " DEBUG " reads as "debug". Only null falls back to the
        // default; an empty value stays empty.
        return level == null ? DEFAULT_LEVEL : level.trim().toLowerCase();
    }

    /**
     * 调用栈的文本，一帧一行（跳过 Thread.getStackTrace 自身这一帧）
     */
    public static String LogStackTraceStr(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            // Frames of Thread.getStackTrace are skipped wherever they appear, so passing
            // Thread.currentThread().getStackTrace() starts the text at the caller.
            if ("java.lang.Thread".equals(element.getClassName()) && "getStackTrace".equals(element.getMethodName())) {
                continue;
            }
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
