package kd.fi.er.business.mailinvoice.accessor;

import java.util.Date;
import java.util.List;

/**
 * 邮箱访问器：按收件箱只读方式检索邮件并下载发票附件。
 * <p>
 * 实现类负责建立连接；检索与回查要求收件箱已打开，附件只能从本次连接检索到的邮件中下载。
 */
public interface MailAccessor {

    /**
     * 检索收件日期落在 [since, before] 内的邮件（before 当天收到的邮件也包含在内）。
     *
     * @return 邮件列表，无匹配时为空列表
     */
    List<MailMessage> searchByDateRange(Date since, Date before) throws Exception;

    /**
     * 按 RFC 2822 Message-ID 回查单封邮件，sentDate 非空时用作检索时间窗的中心。
     *
     * @return 找到的邮件；messageId 为空或未找到时返回 null
     */
    MailMessage fetchByMessageId(String messageId, Date sentDate) throws Exception;

    /**
     * 下载邮件中白名单内的发票附件。
     *
     * @return 附件数据，邮件无可用附件时为空列表
     */
    List<MailMessage.AttachmentData> downloadAttachments(MailMessage message) throws Exception;

    /** 关闭收件箱与连接，可重复调用。 */
    void close();
}
