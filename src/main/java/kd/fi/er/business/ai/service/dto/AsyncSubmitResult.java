/*
 * Immutable pairing of one pending foreign-invoice file with the invoice cloud's response to its
 * asynchronous recognition submission. This lets the response be traced back to the file that was
 * submitted.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;

/**
 * 国外发票异步识别的一次提交结果：待识别的文件与发票云的应答（含任务ID）
 */
public class AsyncSubmitResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 提交的待识别文件 */
    private final PendingForeignRecognition pending;

    /** 发票云的提交应答 */
    private final AsyncAiRecognitionRespParam respParam;

    /**
     * Both references are stored as given, and neither is checked for null.
     */
    public AsyncSubmitResult(PendingForeignRecognition pending, AsyncAiRecognitionRespParam respParam) {
        this.pending = pending;
        this.respParam = respParam;
    }

    public PendingForeignRecognition getPending() {
        return pending;
    }

    public AsyncAiRecognitionRespParam getRespParam() {
        return respParam;
    }
}
