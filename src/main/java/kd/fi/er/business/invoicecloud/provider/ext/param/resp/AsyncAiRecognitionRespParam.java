/*
 * Holds the reply to submitting a recognition task: a success flag, a message, and the task id
 * that later keys that task's results.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.io.Serializable;

/**
 * 提交异步识别的应答
 */
public class AsyncAiRecognitionRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否成功 */
    private boolean success;
    /** 说明 */
    private String msg;
    /** 识别任务id */
    private String taskId;

    /**
     * Primitive, so a reply that was never filled in reads as failed.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
