/*
 * Serializable request that lists the ids of asynchronous recognition tasks whose results are
 * wanted.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 查询异步识别结果的请求参数
 */
public class GetAiRecognitionResultReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 识别任务id */
    private java.util.List<String> taskIds;

    public java.util.List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(java.util.List<String> taskIds) {
        this.taskIds = taskIds;
    }
}
