/*
 * Gathers the result of an upload, recognize, billing pool and reimbursement flow into one
 * serializable object. Top-level status, errorMsg and failedPhase give the overall outcome as free
 * strings. Three nested static classes hold each phase's detail, and mappingResult links invoices
 * and attachments to pool records. Each phase object is null until set, so check a phase result
 * for null before reading its fields. The nested classes are independent value holders and share
 * no state with the outer object or with each other.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 发票上传同步 + 报销单创建 一站式响应 DTO。
 *
 * <p>封装三个阶段（识别、费用池、报销单）的分阶段结果。</p>
 *
 * <ul>
 *   <li>{@link #recognizeResult} 识别阶段结果</li>
 *   <li>{@link #poolResult} / {@link #reimburseResult} 费用池与报销单阶段结果</li>
 * </ul>
 */
public class UploadAndReimburseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**处理状态*/
    private String status;

    /**整体错误信息*/
    private String errorMsg;

    /**失败阶段*/
    private String failedPhase;

    /**识别阶段详情*/
    private RecognizePhaseResult recognizeResult;

    /**费用池同步阶段结果*/
    private PoolPhaseResult poolResult;

    /**发票和附件与费用池的映射结果*/
    private List<InvoiceMappingItemResultDTO> mappingResult;

    /**报销单阶段结果*/
    private ReimbursePhaseResult reimburseResult;

    // ==================== 识别阶段 ====================

    /**
     * 识别阶段响应结果封装。
     */
    public static class RecognizePhaseResult implements Serializable {
        /**
         * Fixed at 1 for this nested class too, since Java serialization versions each class on
         * its own.
         */
        private static final long serialVersionUID = 1L;

        /**识别阶段详细结果*/
        private UploadRecognizeResponse detail;

        /**本次识别成功的数量*/
        private int recognizedCount;

        /**本次识别失败的数量*/
        private int failedCount;

        public UploadRecognizeResponse getDetail() { return detail; }
        public void setDetail(UploadRecognizeResponse detail) { this.detail = detail; }
        /**
         * The counts are primitive ints that start at 0 and are set by the caller. They are not
         * computed from detail, so they can disagree with the lists inside it.
         */
        public int getRecognizedCount() { return recognizedCount; }
        public void setRecognizedCount(int recognizedCount) { this.recognizedCount = recognizedCount; }
        public int getFailedCount() { return failedCount; }
        public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
    }

    // ==================== 费用池阶段 ====================

    /**
     * 费用池同步阶段响应结果封装。
     */
    public static class PoolPhaseResult implements Serializable {
        private static final long serialVersionUID = 1L;
        /**费用池同步阶段结果（true=成功 / false=失败）*/
        private Boolean success;
        /**费用池同步信息列表*/
        private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;
        /**附件视觉识别信息*/
        private String recognizeAttachmentsVisually;

        /**
         * success is a boxed Boolean, so besides true and false it can be null when never set.
         * Test it with Boolean.TRUE.equals instead of unboxing.
         */
        public Boolean getSuccess() { return success; }
        public void setSuccess(Boolean success) { this.success = success; }
        /**
         * The pool list reuses InvoiceToPoolResultDTO.PoolInfoDTO, the same element type as the
         * flat result DTO, so a list can be passed across as is.
         */
        public List<InvoiceToPoolResultDTO.PoolInfoDTO> getPoolList() { return poolList; }
        public void setPoolList(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) { this.poolList = poolList; }
        public String getRecognizeAttachmentsVisually() { return recognizeAttachmentsVisually; }
        public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) { this.recognizeAttachmentsVisually = recognizeAttachmentsVisually; }
    }

    // ==================== 报销单阶段 ====================

    /**
     * 报销单阶段响应结果封装。
     */
    public static class ReimbursePhaseResult implements Serializable {
        private static final long serialVersionUID = 1L;

        /**报销单阶段结果（true=成功 / false=失败）*/
        private Boolean success;
        /**提示信息*/
        private String message;
        /**单据ID*/
        private Long billId;
        /**单据编号*/
        private String billNo;
        /**单据类型标识*/
        private String entityId;
        /**借款申请结果列表*/
        private List<DrawApplyResultDTO> drawApplyResults;
        /**单据快照*/
        private Map<String, Object> billSnapshot;
        /**提交校验结果*/
        private Map<String, Object> submitValidate;

        /**
         * The same three-state rule applies as for the pool phase: a null success means it was
         * never set, which is not the same as false.
         */
        public Boolean getSuccess() { return success; }
        public void setSuccess(Boolean success) { this.success = success; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public Long getBillId() { return billId; }
        public void setBillId(Long billId) { this.billId = billId; }
        public String getBillNo() { return billNo; }
        public void setBillNo(String billNo) { this.billNo = billNo; }
        public String getEntityId() { return entityId; }
        public void setEntityId(String entityId) { this.entityId = entityId; }
        public List<DrawApplyResultDTO> getDrawApplyResults() { return drawApplyResults; }
        public void setDrawApplyResults(List<DrawApplyResultDTO> drawApplyResults) { this.drawApplyResults = drawApplyResults; }
        /**
         * The snapshot and submit check maps hold untyped values and are returned as stored, so
         * readers cast entries and handle missing keys.
         */
        public Map<String, Object> getBillSnapshot() { return billSnapshot; }
        public void setBillSnapshot(Map<String, Object> billSnapshot) { this.billSnapshot = billSnapshot; }
        public Map<String, Object> getSubmitValidate() { return submitValidate; }
        public void setSubmitValidate(Map<String, Object> submitValidate) { this.submitValidate = submitValidate; }
    }

    // ==================== 顶层 Getter/Setter ====================

    public String getStatus() { return status; }
    /**
     * status is a free string with no fixed set of values enforced here. failedPhase and errorMsg
     * are likewise set independently of it.
     */
    public void setStatus(String status) { this.status = status; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public String getFailedPhase() { return failedPhase; }
    public void setFailedPhase(String failedPhase) { this.failedPhase = failedPhase; }
    public RecognizePhaseResult getRecognizeResult() { return recognizeResult; }
    public void setRecognizeResult(RecognizePhaseResult recognizeResult) { this.recognizeResult = recognizeResult; }
    public PoolPhaseResult getPoolResult() { return poolResult; }
    public void setPoolResult(PoolPhaseResult poolResult) { this.poolResult = poolResult; }
    public ReimbursePhaseResult getReimburseResult() { return reimburseResult; }
    public void setReimburseResult(ReimbursePhaseResult reimburseResult) { this.reimburseResult = reimburseResult; }
    /**
     * Stored as given and not derived from the phase results, so it may be null even when
     * poolResult is set.
     */
    public List<InvoiceMappingItemResultDTO> getMappingResult() { return mappingResult; }
    public void setMappingResult(List<InvoiceMappingItemResultDTO> mappingResult) { this.mappingResult = mappingResult; }
}
