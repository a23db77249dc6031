/*
 * Reports three steps in one object: the billing pool sync, the attachment mounting and the
 * reimbursement bill. Each step has a Boolean flag and its own error text, alongside the pool
 * list, the bill's id, number and type, and maps for a snapshot and a submit check. The flags are
 * boxed, so each can be true, false or null when never set, and nothing keeps a flag and its
 * message consistent. UploadAndReimburseResponse.PoolPhaseResult and ReimbursePhaseResult repeat
 * these fields, split by phase.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class InvoiceToPoolAndReimburseResultDTO implements Serializable {
    /** 费用池同步成功 */
    private Boolean poolSuccess;
    /** 费用池同步错误信息 */
    private String poolErrorMsg;
    /** 附件挂载成功 */
    private Boolean attachmentSuccess;
    /** 附件挂载错误信息 */
    private String attachmentErrorMsg;

    /**附件视觉识别信息*/
    private String recognizeAttachmentsVisually;

    /** 费用池列表 */
    private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;

    /** 创建报销单成功 */
    private Boolean reimburseSuccess;
    /** 报销单错误信息 */
    private String reimburseErrorMsg;
    /** 单据ID */
    private Long billId;
    /** 单据编号 */
    private String billNo;
    /** 单据类型标识 */
    private String entityId;
    /** 借款申请结果列表 */
    private List<DrawApplyResultDTO> drawApplyResults;

    /** 单据快照 */
    private Map<String, Object> billSnapshot;

    /** 提交校验结果 */
    private Map<String, Object> submitValidate;

    /**
     * Test with Boolean.TRUE.equals rather than unboxing, since null is a legal value here and
     * unboxing it throws.
     */
    public Boolean getPoolSuccess() {
        return poolSuccess;
    }

    public void setPoolSuccess(Boolean poolSuccess) {
        this.poolSuccess = poolSuccess;
    }

    public String getPoolErrorMsg() {
        return poolErrorMsg;
    }

    public void setPoolErrorMsg(String poolErrorMsg) {
        this.poolErrorMsg = poolErrorMsg;
    }

    public Boolean getAttachmentSuccess() {
        return attachmentSuccess;
    }

    public void setAttachmentSuccess(Boolean attachmentSuccess) {
        this.attachmentSuccess = attachmentSuccess;
    }

    public String getAttachmentErrorMsg() {
        return attachmentErrorMsg;
    }

    public void setAttachmentErrorMsg(String attachmentErrorMsg) {
        this.attachmentErrorMsg = attachmentErrorMsg;
    }

    /**
     * Holds a single string, not a list, for the visual attachment recognition text, and its
     * format is not checked here.
     */
    public String getRecognizeAttachmentsVisually() {
        return recognizeAttachmentsVisually;
    }

    public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) {
        this.recognizeAttachmentsVisually = recognizeAttachmentsVisually;
    }

    public List<InvoiceToPoolResultDTO.PoolInfoDTO> getPoolList() {
        return poolList;
    }

    public void setPoolList(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        this.poolList = poolList;
    }

    public Boolean getReimburseSuccess() {
        return reimburseSuccess;
    }

    public void setReimburseSuccess(Boolean reimburseSuccess) {
        this.reimburseSuccess = reimburseSuccess;
    }

    public String getReimburseErrorMsg() {
        return reimburseErrorMsg;
    }

    public void setReimburseErrorMsg(String reimburseErrorMsg) {
        this.reimburseErrorMsg = reimburseErrorMsg;
    }

    /**
     * billId, billNo and entityId are set separately. Nothing ensures they describe the same bill
     * or are all set together.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<DrawApplyResultDTO> getDrawApplyResults() {
        return drawApplyResults;
    }

    public void setDrawApplyResults(List<DrawApplyResultDTO> drawApplyResults) {
        this.drawApplyResults = drawApplyResults;
    }

    /**
     * The map is returned as stored, with untyped Object values, so readers must cast each value
     * and handle missing keys themselves.
     */
    public Map<String, Object> getBillSnapshot() {
        return billSnapshot;
    }

    public void setBillSnapshot(Map<String, Object> billSnapshot) {
        this.billSnapshot = billSnapshot;
    }

    public Map<String, Object> getSubmitValidate() {
        return submitValidate;
    }

    /**
     * The parameter name differs from the field, but the value is always written to submitValidate
     * and read back by getSubmitValidate.
     */
    public void setSubmitValidate(Map<String, Object> saveValidateResult) {
        this.submitValidate = saveValidateResult;
    }
}
