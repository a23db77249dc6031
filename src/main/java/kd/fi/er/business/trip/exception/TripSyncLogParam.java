/*
 * Serializable holder for one trip integration call's trace id, status, message, function type,
 * and request and response data, all set and read through plain accessors.
 * TripSyncLogUtils.saveSyncLog copies every field into one sync log row and turns non-string
 * request and response data into JSON.
 */
package kd.fi.er.business.trip.exception;

import java.io.Serializable;

/**
 * 商旅同步日志参数：一次商旅集成调用（同步、登录等）的跟踪号、处理状态和提示信息。
 * <p>
 * 集成引擎按"类名.方法名"调用取值插件时，把同一个日志参数随映射参数一并传入；插件取不到值时
 * 在这里标记状态（如 "B"）和提示，由引擎写入同步日志。
 */
public class TripSyncLogParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 跟踪号：同一次集成调用的各个取值共用 */
    private String traceid;
    /** 处理状态 */
    private String status;
    /** 提示信息 */
    private String message;
    /** 功能类型：集成流程所属的功能（表单标识），如 er_trip_autoopen */
    private String functiontype;
    /** 请求数据：发给服务商的请求，写入同步日志 */
    private Object requestdata;
    /** 返回数据：服务商的响应原文，写入同步日志 */
    private Object responsedata;

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFunctiontype() {
        return functiontype;
    }

    public void setFunctiontype(String functiontype) {
        this.functiontype = functiontype;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }
}
