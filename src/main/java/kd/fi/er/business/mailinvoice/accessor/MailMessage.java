/*
 * Mutable holder for one mail found by an accessor, filled through its setters, with a nested
 * immutable pair for one downloaded invoice file. Arrays are stored and returned as the same
 * reference, not copied.
 */
package kd.fi.er.business.mailinvoice.accessor;

import java.util.Date;

/**
 * 邮箱票夹中的一封邮件：标识、主题、发件人、日期、附件名与正文文本。
 * messageId 为 RFC 2822 Message-ID（去尖括号），缺失时为访问器生成的 "synthetic-" 合成标识。
 */
public class MailMessage {

    /**
     * This is the identifier fetchByMessageId takes to find the same mail again.
     */
    private String messageId;
    private String subject;
    /** "显示名 &lt;邮箱地址&gt;"，无显示名时仅邮箱地址 */
    private String from;
    /**
     * May be passed back to fetchByMessageId as the centre of its search window.
     */
    private Date sentDate;
    /** 邮件中所有带文件名的附件/内联部件名，未经扩展名白名单过滤 */
    private String[] attachmentNames;
    /** 正文文本，用于提取发票下载链接 */
    private String bodyText;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this message.
     */
    public String[] getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(String[] attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    /**
     * 一个发票文件：文件名与内容字节（来自邮件附件或正文链接下载）。
     */
    public static class AttachmentData {

        private final String fileName;
        /**
         * The byte array is kept by reference, so a caller that modifies the returned array
         * modifies this attachment.
         */
        private final byte[] data;

        public AttachmentData(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }
    }
}
