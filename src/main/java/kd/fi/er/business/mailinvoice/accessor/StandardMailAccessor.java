/*
 * Connects to a mailbox over IMAP or POP3 with javax.mail, lists inbox messages in a date range as
 * MailMessage objects, and later pulls whitelisted attachments from them. init must run first to
 * fix the protocol, server and port. connect then opens the read-only INBOX that the search and
 * fetch methods require. searchByDateRange caches each raw Message by its id, and
 * downloadAttachments removes it from that cache. Attachments can therefore be fetched once per
 * search, and only until the next connect or close, because closeQuietly clears the cache.
 */
package kd.fi.er.business.mailinvoice.accessor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * 标准邮件访问器实现，基于 Jakarta Mail (javax.mail) 实现 IMAP/POP3 连接。
 * <p>
 * 邮件协议通过 MailAccessorContext.protocol 决定，服务器与端口优先取上下文，其次取 Email_Provider 预置配置：
 * - pop3：SSL 时存储类型 pop3s，否则 pop3，端口缺省 995
 * - 其它（含 null/imap）：SSL 时存储类型 imaps，否则 imap，端口缺省 993
 * <p>
 * authType 为 oauth2 时使用 XOAUTH2 SASL 认证机制；IMAP 密码登录时禁用 LOGIN、允许 PLAIN。
 * IMAP 协议特有：会发送 IMAP ID 命令（RFC 2971），以满足 Coremail 等企业邮箱对客户端标识的要求；
 * POP3 协议无 ID 扩展，跳过。
 * <p>
 * 连接失败自动重试（最多 2 次，间隔 3s、6s），每次尝试前关闭旧连接。
 */
public class StandardMailAccessor implements MailAccessor {

    private static final Log logger = LogFactory.getLog(StandardMailAccessor.class);
    /** 附件大小上限（50MB），超限跳过防 OOM */
    private static final int MAX_ATTACHMENT_SIZE = 50 * 1024 * 1024;

    private static final String INBOX_FOLDER = "INBOX";

    /**
     * Replaced on every connect attempt and set to null by closeQuietly. A null or closed inbox is
     * how the search methods detect that no connection is open.
     */
    private Store store;
    private Folder inbox;

    private String mailServer;
    private int mailPort;
    private String emailAddress;
    /**
     * Passed as the password argument of Store.connect. In oauth2 mode the XOAUTH2 mechanism
     * receives it in that same slot.
     */
    private String credential;
    private String authType;
    /** 实际生效协议：pop3 | imap（init 内归一化，null/异常值按 imap 处理） */
    private String protocol;
    /**
     * When true, the store protocol gets an "s" suffix (imaps or pop3s) and buildProperties adds
     * the SSL socket settings under that prefix.
     */
    private boolean ssl;

    /** messageId → 原始 Message 缓存，供 downloadAttachments 使用 */
    private final Map<String, Message> messageCache = new ConcurrentHashMap<>();

    /**
     * Each value is taken from the context first, then from the provider config, then from a fixed
     * default. For example, pop3 with an empty context server, context port 0 and config port 0
     * gives the config's POP3 server and port 995.
     */
    public void init(MailAccessorContext context) {
        EmailProviderConfig config = EmailProviderConfigHelper.getByType(context.getProviderType());
        // The protocol is normalised before the branch, so " POP3 " selects the POP3 settings and
        // any other value falls through to the IMAP ones.
        this.protocol = normalizeProtocol(context.getProtocol());
        this.ssl = context.isSsl();
        this.emailAddress = context.getEmailAddress();
        this.credential = context.getCredential();
        this.authType = context.getAuthType();
        if ("pop3".equals(protocol)) {
            String ctxServer = context.getPop3Server();
            this.mailServer = (ctxServer == null || ctxServer.isEmpty()) ? config.getPop3Server() : ctxServer;
            this.mailPort = context.getPop3Port() > 0 ? context.getPop3Port() : config.getPop3Port();
            if (this.mailPort <= 0) {
                this.mailPort = 995;
            }
        } else {
            String ctxServer = context.getImapServer();
            this.mailServer = (ctxServer == null || ctxServer.isEmpty()) ? config.getImapServer() : ctxServer;
            this.mailPort = context.getImapPort() > 0 ? context.getImapPort() : config.getImapPort();
            if (this.mailPort <= 0) {
                this.mailPort = 993;
            }
        }
    }

    /**
     * 归一化协议标识：仅认 "pop3" / "imap"（大小写不敏感）。
     * null、空串、其它值一律按 "imap" 处理。
     */
    private static String normalizeProtocol(String ctxProtocol) {
        // For example, " Pop3 " becomes "pop3", while "imaps" or "smtp" become "imap". The SSL
        // suffix is therefore never part of this value.
        String p = ctxProtocol;
        if (p == null || p.trim().isEmpty()) {
            return "imap";
        }
        p = p.trim().toLowerCase(Locale.ROOT);
        return "pop3".equals(p) ? "pop3" : "imap";
    }

    /**
     * After init, protocol is only "pop3" or "imap", so any non-POP3 connection counts as IMAP
     * here. Before init it is null and this returns false.
     */
    private boolean isImap() {
        return "imap".equals(protocol);
    }

    /**
     * Makes up to three attempts, waiting 3 s after the first failure and 6 s after the second,
     * with no wait after the last. Every attempt begins with closeQuietly, so a half-opened store
     * from the previous try is dropped, and the message cache is emptied as well. An interrupt
     * during a wait restores the interrupt flag and aborts with a MessagingException instead of
     * retrying.
     */
    public void connect() throws MessagingException {
        // Must be built the same way as in buildProperties, so getStore picks the provider whose
        // "mail.<protocol>" keys were set. For example, imap with SSL gives "imaps" and the keys
        // start with mail.imaps.
        String storeProtocol = ssl ? protocol + "s" : protocol;
        java.util.Properties props = buildProperties();
        // No Authenticator is registered. The credentials reach the server only through the
        // explicit store.connect call below.
        Session session = Session.getInstance(props);

        MessagingException lastEx = null;
        for (int i = 0; i <= 2; i++) {
            try {
                closeQuietly();
                store = session.getStore(storeProtocol);
                logger.info("Mail connecting: protocol={}, server={}, port={}, ssl={}, email={}",
                        protocol, mailServer, mailPort, ssl, emailAddress);
                store.connect(mailServer, mailPort, emailAddress, credential);
                // The ID command is sent after login and before the INBOX is opened.
                if (isImap()) {
                    sendImapId(store, emailAddress);
                }
                inbox = store.getFolder(INBOX_FOLDER);
                // READ_ONLY means searching and reading content do not change message flags on the
                // server. closeQuietly also closes the folder without expunging.
                inbox.open(Folder.READ_ONLY);
                logger.info("Mail connected: {} ({})", emailAddress, protocol);
                return;
            } catch (MessagingException e) {
                lastEx = e;
                logger.warn("Mail connect attempt {} failed: {}", i + 1, e.getMessage());
                closeQuietly();
                if (i < 2) {
                    try {
                        // With i = 0 the wait is 3000 ms, and with i = 1 it is 6000 ms. The i < 2
                        // check skips waiting after the third failure.
                        Thread.sleep(3000L * (i + 1));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        closeQuietly();
                        throw new MessagingException("Connection interrupted", ie);
                    }
                }
            }
        }
        closeQuietly();
        // lastEx is non-null here, because the loop only falls through after three caught
        // exceptions.
        throw lastEx;
    }

    /**
     * All keys sit under "mail.<storeProtocol>", for example mail.pop3s.host. Both the connect
     * timeout and the read timeout are 30000 ms.
     */
    private java.util.Properties buildProperties() {
        java.util.Properties props = new java.util.Properties();
        String storeProtocol = ssl ? protocol + "s" : protocol;
        props.put("mail.store.protocol", storeProtocol);

        String prefix = "mail." + storeProtocol;
        props.put(prefix + ".host", mailServer);
        props.put(prefix + ".port", String.valueOf(mailPort));
        props.put(prefix + ".connectiontimeout", String.valueOf(30000));
        props.put(prefix + ".timeout",           String.valueOf(30000));

        // SSL mode sets trust to the configured host and installs an explicit SSLSocketFactory on
        // the same port. Fallback is disabled, so a failure of that factory is not retried with a
        // plain socket.
        if (ssl) {
            props.put(prefix + ".ssl.enable",        "true");
            props.put(prefix + ".ssl.trust",         mailServer);
            props.put(prefix + ".socketFactory.class",    "javax.net.ssl.SSLSocketFactory");
            props.put(prefix + ".socketFactory.fallback", "false");
            props.put(prefix + ".socketFactory.port",     String.valueOf(mailPort));
        }

        // authType is compared case-insensitively. Disabling LOGIN and PLAIN leaves XOAUTH2 as the
        // only mechanism tried. Any other authType, including null, goes to the password path,
        // which adds no auth properties for POP3.
        if ("oauth2".equalsIgnoreCase(this.authType)) {
            props.put(prefix + ".auth.mechanisms", "XOAUTH2");
            props.put(prefix + ".auth.login.disable", "true");
            props.put(prefix + ".auth.plain.disable", "true");
        } else {
            if (isImap()) {
                //禁用 LOGIN 认证
                props.put(prefix + ".auth.login.disable","true");
                //允许 PLAIN 认证（密码登录）
                props.put(prefix + ".auth.plain.disable", "false");
            }
        }
        return props;
    }

    /**
     * 发送 IMAP ID 命令（RFC 2971），供 Coremail 等企业邮箱识别客户端。
     * 该扩展只有 IMAP 有，调用方需保证当前为 IMAP 连接。
     */
    private void sendImapId(Store store, String username) {
        // The id(Map) method is looked up by reflection on the concrete store class, so the code
        // depends only on the plain Store type. A store without that public method is logged and
        // skipped. Any other failure, including a server error wrapped by invoke, is logged and
        // the connection carries on.
        try {
            Map<String, String> idParams = new HashMap<>();
            idParams.put("name", "kd-fi-er-mailinvoice");
            idParams.put("version", "1.0");
            idParams.put("vendor", "example-vendor");
            idParams.put("support-email", username);
            java.lang.reflect.Method idMethod = store.getClass().getMethod("id", java.util.Map.class);
            idMethod.invoke(store, idParams);
            logger.info("IMAP ID command sent (Coremail compatibility)");
        } catch (NoSuchMethodException e) {
            logger.info("Store does not support IMAP ID command, skip: {}", e.getMessage());
        } catch (Exception e) {
            logger.warn("Send IMAP ID command failed (continue): {}", e.getMessage());
        }
    }

    /**
     * IMAP filters on the server by received date. POP3 downloads the whole inbox and filters
     * locally on sent date. before must not be null on the IMAP path, because Calendar.setTime
     * dereferences it.
     */
    @Override
    public List<MailMessage> searchByDateRange(Date since, Date before) throws Exception {
        if (inbox == null || !inbox.isOpen()) {
            throw new MessagingException("INBOX not opened");
        }
        Message[] messages;
        if (isImap()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(before);
            // IMAP date searches compare calendar days. Moving before forward one day and using LT
            // keeps messages received on the before day itself. For example, before on day D
            // becomes nextDay D+1, and the search matches messages received before D+1.
            cal.add(Calendar.DATE, 1);
            Date nextDay = cal.getTime();
            logger.info("[MailDebug] searchByDateRange params: since={}, before={}, nextDay={}",
                    since, before, nextDay);

            SearchTerm term = new AndTerm(
                    new ReceivedDateTerm(ComparisonTerm.GE, since),
                    new ReceivedDateTerm(ComparisonTerm.LT, nextDay)
            );
            messages = inbox.search(term);
            logger.info("[MailDebug] IMAP search returned {} messages", messages.length);
        } else {
            Message[] all = inbox.getMessages();
            logger.info("[MailDebug] POP3 fetched {} messages, will filter locally by sentDate", all.length);
            messages = filterByDateRangeLocal(all, since, before);
            logger.info("[MailDebug] POP3 after local date filter: {} messages", messages.length);
        }
        List<MailMessage> result = new ArrayList<>();
        // At most 2000 messages are converted, in the order the server or local filter returned
        // them. A message whose conversion throws is logged and skipped without aborting the rest.
        int limit = Math.min(messages.length, 2000);
        for (int i = 0; i < limit; i++) {
            try {
                MailMessage mm = convertMessage(messages[i]);
                // Only messages that reach this point are cached, so downloadAttachments works
                // only for ids returned by this method.
                if (mm.getMessageId() != null) {
                    messageCache.put(mm.getMessageId(), messages[i]);
                }
                logger.info("[MailDebug] msg[{}]: subject={}, from={}, sentDate={}, messageId={}, attachments={}",
                        i, mm.getSubject(), mm.getFrom(), mm.getSentDate(),
                        mm.getMessageId(),
                        mm.getAttachmentNames() != null ? Arrays.toString(mm.getAttachmentNames()) : "[]");
                result.add(mm);
            } catch (Exception e) {
                logger.warn("Convert message failed, skip", e);
            }
        }
        return result;
    }

    /**
     * POP3 本地日期过滤（一次性拉全量后按 sentDate 本地过滤）。
     * 保留 sentDate 落在 [since, before] 内的邮件；无 sentDate 的邮件一律保留，读取失败的跳过。
     */
    private Message[] filterByDateRangeLocal(Message[] messages, Date since, Date before) {
        if (messages == null || messages.length == 0) {
            return new Message[0];
        }
        long sinceMillis = since != null ? since.getTime() : Long.MIN_VALUE;
        long beforeMillis = before != null ? before.getTime() : Long.MAX_VALUE;
        List<Message> matched = new ArrayList<>();
        for (Message msg : messages) {
            if (msg == null) {
                continue;
            }
            try {
                Date sent = msg.getSentDate();
                if (sent == null) {
                    matched.add(msg);
                    continue;
                }
                long t = sent.getTime();
                if (t >= sinceMillis && t <= beforeMillis) {
                    matched.add(msg);
                }
            } catch (MessagingException e) {
                logger.warn("Read sentDate failed, skip message: {}", e.getMessage());
            }
        }
        return matched.toArray(new Message[0]);
    }

    @Override
    public List<MailMessage.AttachmentData> downloadAttachments(MailMessage message) throws Exception {
        if (message.getMessageId() == null) {
            return Collections.emptyList();
        }
        Message rawMessage = messageCache.remove(message.getMessageId());
        if (rawMessage == null) {
            logger.warn("Original message not found in cache, messageId={}", message.getMessageId());
            return Collections.emptyList();
        }
        return extractInvoiceAttachments(rawMessage);
    }

    /**
     * 按 RFC 2822 Message-ID（可选时间窗）精确回查单封邮件。
     * IMAP 走 HeaderTerm(SEARCH HEADER Message-ID) + ReceivedDateTerm（合成 id 仅按时间窗拉取后本地比对）；POP3 全量 Message-ID 扫描（无服务端搜索）。
     */
    @Override
    public MailMessage fetchByMessageId(String messageId, Date sentDate) throws Exception {
        if (inbox == null || !inbox.isOpen()) {
            throw new MessagingException("INBOX not opened");
        }
        if (messageId == null || messageId.isEmpty()) {
            return null;
        }
        if (isImap()) {
            // IMAP：用服务端 SEARCH HEADER Message-ID 精准匹配 + 宽时间窗过滤；
            // 合成 id 不存在于邮件头，只按时间窗拉取后本地比对
            boolean synthetic = messageId.startsWith("synthetic-");
            SearchTerm term = synthetic ? null : new HeaderTerm("Message-ID", messageId);
            if (sentDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sentDate);
                cal.add(Calendar.DATE, -3);
                Date since = cal.getTime();
                cal.setTime(sentDate);
                cal.add(Calendar.DATE, 3);
                Date before = cal.getTime();
                SearchTerm window = new AndTerm(
                        new ReceivedDateTerm(ComparisonTerm.GE, since),
                        new ReceivedDateTerm(ComparisonTerm.LT, before));
                term = term == null ? window : new AndTerm(term, window);
            }
            Message[] messages = term == null ? inbox.getMessages() : inbox.search(term);
            if (messages == null || messages.length == 0) {
                return null;
            }
            if (!synthetic) {
                return convertMessage(messages[0]);
            }
            for (Message msg : messages) {
                if (msg != null && messageId.equals(getMessageId(msg))) {
                    return convertMessage(msg);
                }
            }
            return null;
        }
        // POP3：无服务端搜索，全量拉取后按 Message-ID 本地匹配
        Message[] messages = inbox.getMessages();
        if (messages == null) {
            return null;
        }
        for (Message msg : messages) {
            if (msg == null) {
                continue;
            }
            String mid = getMessageId(msg);
            if (messageId.equals(mid)) {
                return convertMessage(msg);
            }
        }
        return null;
    }

    /**
     * A message whose content is not multipart yields an empty list. If the walk throws partway,
     * the attachments collected before the failure are still deduplicated and returned.
     */
    public List<MailMessage.AttachmentData> extractInvoiceAttachments(Message message) {
        List<MailMessage.AttachmentData> raw = new ArrayList<>();
        try {
            Object content = message.getContent();
            if (content instanceof Multipart) {
                extractFromMultipart((Multipart) content, raw);
            }
        } catch (Exception e) {
            logger.warn("Extract attachments failed", e);
        }
        // 同一张票多格式去重：同基名（去扩展）仅保留优先级最高的格式（OFD > PDF > XML）；
        // 其它扩展（ZIP/RAR/图片等无固定优先级）原样保留。
        List<MailMessage.AttachmentData> deduped = dedupSameInvoiceByFormat(raw);
        if (deduped.size() < raw.size()) {
            logger.info("Same-invoice dedup: {} attachments -> {} kept",
                    raw.size(), deduped.size());
        }
        return deduped;
    }

    /** 同一张票多格式的优先级（数字越小越优先）。返回 0 表示无固定优先级（原样保留，不参与择优）。 */
    private static int formatPriority(String ext) {
        if ("ofd".equals(ext)) return 1;
        if ("pdf".equals(ext)) return 2;
        if ("xml".equals(ext)) return 3;
        return 0;
    }

    /**
     * 同张票多格式去重：文件基名（去扩展）相同的视为同一张票的多种表现形式，
     * 仅保留优先级最高的格式（OFD > PDF > XML）；非票格式（ZIP/RAR/图片等，priority=0）原样保留。
     */
    private List<MailMessage.AttachmentData> dedupSameInvoiceByFormat(
            List<MailMessage.AttachmentData> files) {
        // Lists of zero or one element are returned as the same instance, so the caller's size
        // comparison reports no drop.
        if (files == null || files.size() <= 1) {
            return files;
        }
        java.util.LinkedHashMap<String, java.util.List<MailMessage.AttachmentData>> groups =
                new java.util.LinkedHashMap<String, java.util.List<MailMessage.AttachmentData>>();
        for (MailMessage.AttachmentData f : files) {
            String key = baseNameKey(f.getFileName());
            groups.computeIfAbsent(key, k -> new java.util.ArrayList<MailMessage.AttachmentData>()).add(f);
        }
        List<MailMessage.AttachmentData> out = new ArrayList<MailMessage.AttachmentData>();
        for (java.util.List<MailMessage.AttachmentData> group : groups.values()) {
            MailMessage.AttachmentData best = null;
            int bestPriority = Integer.MAX_VALUE;
            for (MailMessage.AttachmentData f : group) {
                int p = formatPriority(extensionOf(f.getFileName()));
                if (p > 0 && p < bestPriority) {
                    bestPriority = p;
                    best = f;
                }
            }
            for (MailMessage.AttachmentData f : group) {
                int p = formatPriority(extensionOf(f.getFileName()));
                if (p == 0) {
                    // 非票格式：原样保留（ZIP/RAR/图片等）
                    out.add(f);
                } else if (f == best) {
                    // 票格式里优先级最高的保留
                    out.add(f);
                } else {
                    logger.info("Same-invoice dedup: discard lower-priority format {}", f.getFileName());
                }
            }
        }
        return out;
    }

    /** 对比基名：小写、去首尾空格、去最后一个扩展。 */
    private static String baseNameKey(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.trim().toLowerCase(java.util.Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 提取文件扩展（小写、不含点）；无扩展返回空串。 */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.trim().toLowerCase(java.util.Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return (dot >= 0 && dot < name.length() - 1) ? name.substring(dot + 1) : "";
    }

    @Override
    public void close() {
        closeQuietly();
    }

    /**
     * Clears the cache first, then closes the folder and the store. Each field is nulled in
     * finally, so later calls see no connection even if a close threw. Calling it repeatedly is
     * harmless, because the null checks skip closed resources.
     */
    private void closeQuietly() {
        messageCache.clear();
        try {
            if (inbox != null && inbox.isOpen()) {
                inbox.close(false);
            }
        } catch (MessagingException e) {
            logger.warn("Close inbox failed", e);
        } finally {
            inbox = null;
        }
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (MessagingException e) {
            logger.warn("Close store failed", e);
        } finally {
            store = null;
        }
    }

    /**
     * The message content is parsed separately for attachment names, body text and, when
     * Message-ID is missing, the synthetic id. Only getSubject exceptions escape from here, and
     * searchByDateRange catches and skips them.
     */
    private MailMessage convertMessage(Message msg) throws Exception {
        MailMessage mm = new MailMessage();
        mm.setMessageId(getMessageId(msg));
        mm.setSubject(msg.getSubject());
        mm.setFrom(decodeFromAddress(msg));
        mm.setSentDate(resolveMailDate(msg));
        mm.setAttachmentNames(getAttachmentNames(msg));
        mm.setBodyText(getTextContent(msg));
        return mm;
    }

    /**
     * Prefers the Date header and falls back to the server's received date. The result is null
     * only when both are missing or unreadable.
     */
    private static Date resolveMailDate(Message msg) {
        try {
            Date sent = msg.getSentDate();
            if (sent != null) {
                return sent;
            }
        } catch (MessagingException e) {
            logger.warn("Read sentDate failed, fallback to receivedDate: {}", e.getMessage());
        }
        try {
            return msg.getReceivedDate();
        } catch (MessagingException e) {
            logger.warn("Read receivedDate failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Only the first Message-ID header is used. "<abc@host>" becomes "abc@host", while an empty
     * header or "<>" trims to empty and falls through to the synthetic id.
     */
    private static String getMessageId(Message msg) {
        // 优先解析 RFC 2822 Message-ID 头并去掉外层尖括号
        try {
            String[] headers = msg.getHeader("Message-ID");
            if (headers != null && headers.length > 0) {
                String mid = headers[0].trim();
                if (mid.startsWith("<") && mid.endsWith(">")) {
                    mid = mid.substring(1, mid.length() - 1);
                }
                if (!mid.isEmpty()) {
                    return mid;
                }
            }
        } catch (MessagingException e) {
            logger.warn("Read Message-ID header failed, fallback to synthetic id: {}", e.getMessage());
        }
        // Message-ID 缺失时构造稳定的合成 messageId（from + subject + 时间戳 + 附件名的 SHA-256 hex），
        // 保证同一封邮件跨轮询始终产出相同 messageId，且 `synthetic-` 前缀与 RFC 真实 Message-ID 空间隔离。
        return buildSyntheticMessageId(msg);
    }

    /**
     * 构造稳定的合成 messageId，用作 Message-ID 缺失时的去重键。
     * <p>
     * 输入来源：from / subject / sentDate(time) / attachmentNames（Arrays.toString 快照）。
     * 同一封邮件跨轮询必产出相同 id。
     * 任一组件读取异常时记录告警并跳过该部分，不中断流程（保证永远返回非 null）。
     *
     * @return 形如 "synthetic-<64位hex>" 的字符串
     */
    private static String buildSyntheticMessageId(Message msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(decodeFromAddress(msg)).append('|');
        try {
            String subject = msg.getSubject();
            if (subject != null) {
                sb.append(subject);
            }
        } catch (MessagingException e) {
            logger.warn("Read subject for synthetic id failed: {}", e.getMessage());
        }
        sb.append('|');
        Date date = resolveMailDate(msg);
        if (date != null) {
            sb.append(date.getTime());
        }
        sb.append('|');
        try {
            String[] names = getAttachmentNames(msg);
            if (names != null) {
                sb.append(java.util.Arrays.toString(names));
            }
        } catch (Exception e) {
            logger.warn("Read attachment names for synthetic id failed: {}", e.getMessage());
        }
        String raw = sb.toString();
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest. The & 0xF mask handles negative bytes, and a byte 0x0a is written as "0a"
            // because its high nibble emits '0'.
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return "synthetic-" + hex;
        } catch (java.security.NoSuchAlgorithmException e) {
            // SHA-256 为 JDK 标配算法，不应走到这里；fallback 用 hashCode 十六进制保证非 null
            logger.warn("SHA-256 unavailable, fallback to hashCode for synthetic id: {}", e.getMessage());
            // Pads the hash to eight hex digits, so a hashCode of 255 gives "synthetic-000000ff".
            return String.format("synthetic-%08x", raw.hashCode());
        }
    }

    /**
     * 提取发件人地址为 "显示名 <邮箱地址>" 格式。
     * <p>
     * 对 InternetAddress 使用 getPersonal() 获取显示名，再拼接 getAddress() 得到邮箱地址；
     * 无显示名时仅返回邮箱地址。其它地址类型及异常时退回 MimeUtility.decodeText() 解码。
     */
    private static String decodeFromAddress(Message msg) {
        try {
            if (msg.getFrom() == null || msg.getFrom().length == 0) {
                return "";
            }
            Address addr = msg.getFrom()[0];
            if (!(addr instanceof InternetAddress)) {
                return MimeUtility.decodeText(addr.toString());
            }
            InternetAddress ia = (InternetAddress) addr;
            String personal = ia.getPersonal();
            String email = ia.getAddress();
            if (personal != null && !personal.isEmpty()) {
                return personal + " <" + (email != null ? email : "") + ">";
            }
            return email != null ? email : "";
        } catch (Exception e) {
            try {
                return MimeUtility.decodeText(msg.getFrom()[0].toString());
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * Any parse failure gives an empty array, so a malformed body never makes convertMessage or
     * the synthetic id fail.
     */
    private static String[] getAttachmentNames(Message message) {
        try {
            Object content = message.getContent();
            if (!(content instanceof Multipart)) {
                return new String[0];
            }
            List<String> names = new ArrayList<>();
            collectAttachmentNames((Multipart) content, names);
            return names.toArray(new String[0]);
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * A single-part body is returned as is, so a lone HTML body keeps its tags. Only the multipart
     * path strips them.
     */
    private static String getTextContent(Message message) {
        try {
            Object content = message.getContent();
            if (content instanceof String) {
                return (String) content;
            }
            if (!(content instanceof Multipart)) {
                return "";
            }
            return extractTextFromMultipart((Multipart) content);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lists every attachment or inline part that has a file name, without the extension whitelist
     * or size limit. attachmentNames can therefore include files that downloadAttachments will not
     * return. Parts with no disposition are skipped.
     */
    private static void collectAttachmentNames(Multipart mp, List<String> names) throws Exception {
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            if (part.getContent() instanceof Multipart) {
                collectAttachmentNames((Multipart) part.getContent(), names);
            } else {
                String disp = part.getDisposition();
                if (Part.ATTACHMENT.equalsIgnoreCase(disp)
                        || Part.INLINE.equalsIgnoreCase(disp)) {
                    String fn = decodeFileName(part.getFileName());
                    if (fn != null) {
                        names.add(fn);
                    }
                }
            }
        }
    }

    /**
     * The extension keeps its dot, so "scan.PDF" gives ".pdf". A name without a dot gives "",
     * which never matches because blank entries are dropped from the whitelist. The whitelist is
     * re-read from config at every nesting level, and oversized parts come back null and are left
     * out.
     */
    private static void extractFromMultipart(Multipart mp,
                                              List<MailMessage.AttachmentData> result) throws Exception {
        Set<String> allowedExts = getAttachmentExtWhitelist();
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            if (part.getContent() instanceof Multipart) {
                extractFromMultipart((Multipart) part.getContent(), result);
            } else {
                String disp = part.getDisposition();
                if (Part.ATTACHMENT.equalsIgnoreCase(disp)
                        || Part.INLINE.equalsIgnoreCase(disp)) {
                    String fn = decodeFileName(part.getFileName());
                    if (fn != null) {
                        String lower = fn.toLowerCase();
                        int dotIdx = lower.lastIndexOf('.');
                        String ext = (dotIdx >= 0) ? lower.substring(dotIdx) : "";
                        if (allowedExts.contains(ext)) {
                            byte[] data = readPartData(part, MAX_ATTACHMENT_SIZE);
                            if (data != null) {
                                result.add(new MailMessage.AttachmentData(fn, data));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries from the config value are split on commas, trimmed, lowercased and given a leading
     * dot. For example, "PDF, .ofd,," becomes {".pdf", ".ofd"}. A null or blank config value falls
     * back to the built-in list.
     */
    private static Set<String> getAttachmentExtWhitelist() {
        String configValue = ErStdConfig.get("mail_invoice_attachment_ext_whitelist");
        String raw = (configValue != null && !configValue.trim().isEmpty())
            ? configValue
            : ".pdf,.ofd,.xml,.png,.jpg,.jpeg,.bmp,.tif,.tiff,.zip,.rar";
        Set<String> exts = new HashSet<>();
        for (String s : raw.split(",")) {
            String trimmed = s.trim().toLowerCase();
            if (!trimmed.isEmpty()) {
                if (!trimmed.startsWith(".")) {
                    trimmed = "." + trimmed;
                }
                exts.add(trimmed);
            }
        }
        return exts;
    }

    /**
     * Concatenates text/plain parts unchanged and replaces each HTML tag with a space, then
     * recurses into nested multiparts. Any text/plain part is appended, even one marked as an
     * attachment. Parts of other types add nothing.
     */
    private static String extractTextFromMultipart(Multipart mp) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            if (part.isMimeType("text/plain")) {
                sb.append(part.getContent());
            } else if (part.isMimeType("text/html")) {
                sb.append(((String) part.getContent()).replaceAll("<[^>]+>", " "));
            } else if (part.getContent() instanceof Multipart) {
                sb.append(extractTextFromMultipart((Multipart) part.getContent()));
            }
        }
        return sb.toString();
    }

    /**
     * 读取附件数据，超过 maxSize 时跳过并返回 null（防 OOM）。
     */
    private static byte[] readPartData(BodyPart part, int maxSize) throws Exception {
        try (InputStream is = part.getInputStream();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int len;
            int totalRead = 0;
            while ((len = is.read(buf)) != -1) {
                if (totalRead + len > maxSize) {
                    logger.warn("Attachment size exceeds limit: {} > {}",
                            totalRead + len, maxSize);
                    return null;
                }
                bos.write(buf, 0, len);
                totalRead += len;
            }
            return bos.toByteArray();
        }
    }

    /**
     * Decodes MIME encoded-word file names. If decoding fails the raw name is returned, and null
     * stays null so callers skip the part.
     */
    private static String decodeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        try {
            return MimeUtility.decodeText(fileName);
        } catch (Exception e) {
            return fileName;
        }
    }
}
