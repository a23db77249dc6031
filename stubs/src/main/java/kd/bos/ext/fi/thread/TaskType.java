/* Stand-in for the host platform: the kinds of background task of the finance thread service. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    /** 商旅集成的后台任务 */
    ER_TRIP_TASK,
    /** 发票云集成的后台任务 */
    ER_INVOICE_TASK,
    /** 报表与聚合查询的后台任务 */
    ER_REPORT_QUERY
}
