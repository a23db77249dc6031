/*
 * Holds the outcome of fetching asynchronous recognition results: a success flag, a message and a
 * fastjson object of results. It is a serializable bean in which success defaults to false.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.io.Serializable;

/**
 * 异步识别结果的应答：resultData 按任务id给出各任务的结果
 */
public class AiRecognitionResultRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否成功 */
    private boolean success;
    /** 说明 */
    private String msg;
    /** 任务id -> 识别结果 */
    private com.alibaba.fastjson.JSONObject resultData;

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

    /**
     * Returns the held JSONObject itself, so changes to it are seen by every holder of this
     * response. It is null when nothing was set.
     */
    public com.alibaba.fastjson.JSONObject getResultData() {
        return resultData;
    }

    public void setResultData(com.alibaba.fastjson.JSONObject resultData) {
        this.resultData = resultData;
    }
}
