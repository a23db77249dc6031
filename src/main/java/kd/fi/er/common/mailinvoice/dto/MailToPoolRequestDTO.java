/*
 * Carries the input for moving mail invoices into bill pools: the mail records to process,
 * optionally a subset of their attachment rows, optional user, cost company and business item
 * overrides, and attachment addresses to bind. It holds no logic; a null field means the default
 * given on that field applies, and the code that reads the request chooses that default.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 邮件发票转账单池请求：邮件记录、可选的附件范围、用户与费用承担公司、业务事项及要绑定的附件
 */
public class MailToPoolRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 邮件记录（er_mail_invoice_scan）ID */
    private List<Long> mailRecordIds;

    /** 只处理的附件行ID，空时处理全部待处理附件 */
    private List<Long> fileEntryIds;

    /** 用户ID，空时为当前用户 */
    private Long userId;

    /** 费用承担公司ID，空时由用户任职部门推导 */
    private Long costCompanyId;

    /** 业务事项ID，空时按发票映射 */
    private Long bizItemId;

    /** 绑定到金额最大账单池的附件地址 */
    private List<String> attachmentFileUrls;

    public List<Long> getMailRecordIds() {
        return mailRecordIds;
    }

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through this request.
     */
    public void setMailRecordIds(List<Long> mailRecordIds) {
        this.mailRecordIds = mailRecordIds;
    }

    public List<Long> getFileEntryIds() {
        return fileEntryIds;
    }

    public void setFileEntryIds(List<Long> fileEntryIds) {
        this.fileEntryIds = fileEntryIds;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public List<String> getAttachmentFileUrls() {
        return attachmentFileUrls;
    }

    public void setAttachmentFileUrls(List<String> attachmentFileUrls) {
        this.attachmentFileUrls = attachmentFileUrls;
    }
}
