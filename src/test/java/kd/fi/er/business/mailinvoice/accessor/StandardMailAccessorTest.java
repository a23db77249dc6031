package kd.fi.er.business.mailinvoice.accessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/** The mailbox is a GreenMail server on loopback (free ports): the start has none, so the mailbox reader runs here. */
class StandardMailAccessorTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final byte[] PDF = "%PDF-1.4 invoice 001".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] PNG = "\u0089PNG scan".getBytes(StandardCharsets.ISO_8859_1);
    private static final Date OLD = new Date(1577836800000L); // 2020-01-01

    private static GreenMail mail;

    @BeforeAll
    static void startMailbox() throws Exception {
        mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", "imap").dynamicPort(),
                new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort() });
        mail.start();
        GreenMailUser user = mail.setUser("finance@example.com", "finance@example.com", "secret");
        Session session = Session.getInstance(new java.util.Properties());

        MimeMessage withId = new MimeMessage(session) {
            @Override
            protected void updateMessageID() throws javax.mail.MessagingException {
                setHeader("Message-ID", "<inv-001@example.com>");
            }
        };
        withId.setFrom(new InternetAddress("fp@example.com", "Tax Bureau"));
        withId.setSubject("发票 001", "UTF-8");
        withId.setSentDate(new Date());
        withId.setContent(multipart(
                text("下载地址 https://dl.example.com/inv/001.pdf"),
                file("inv1.pdf", PDF), file("inv1.xml", "<?xml version=\"1.0\"?><inv/>".getBytes(StandardCharsets.UTF_8)),
                file("scan.PNG", PNG), file("readme.txt", "hello".getBytes(StandardCharsets.UTF_8))));
        withId.saveChanges();
        user.deliver(withId);

        MimeMessage noId = new MimeMessage(session);
        noId.setFrom(new InternetAddress("noreply@example.com"));
        noId.setSubject("no id");
        noId.setSentDate(OLD);
        noId.setContent(multipart(text("see attachment"), file("b.ofd", "PK\u0003\u0004ofd".getBytes(StandardCharsets.ISO_8859_1))));
        noId.saveChanges();
        noId.removeHeader("Message-ID");
        user.deliver(noId);
    }

    @AfterAll
    static void stopMailbox() {
        mail.stop();
    }

    private static MimeBodyPart text(String body) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(body, "UTF-8");
        return part;
    }

    private static MimeBodyPart file(String name, byte[] data) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
        part.setFileName(name);
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        return part;
    }

    private static MimeMultipart multipart(MimeBodyPart... parts) throws Exception {
        MimeMultipart mp = new MimeMultipart();
        for (MimeBodyPart p : parts) {
            mp.addBodyPart(p);
        }
        return mp;
    }

    private static StandardMailAccessor open(String protocol) throws Exception {
        MailAccessorContext ctx = new MailAccessorContext();
        ctx.setProtocol(protocol);
        ctx.setEmailAddress("finance@example.com");
        ctx.setCredential("secret");
        ctx.setImapServer("127.0.0.1");
        ctx.setImapPort(mail.getImap().getPort());
        ctx.setPop3Server("127.0.0.1");
        ctx.setPop3Port(mail.getPop3().getPort());
        StandardMailAccessor accessor = new StandardMailAccessor();
        accessor.init(ctx);
        accessor.connect();
        return accessor;
    }

    private static MailMessage byId(List<MailMessage> messages, String prefix) {
        for (MailMessage m : messages) {
            if (m.getMessageId().startsWith(prefix)) {
                return m;
            }
        }
        throw new AssertionError("no message " + prefix);
    }

    private static List<String> names(List<MailMessage.AttachmentData> files) {
        List<String> names = new ArrayList<>();
        for (MailMessage.AttachmentData f : files) {
            names.add(f.getFileName());
        }
        return names;
    }

    private static void whitelist(String value) {
        MemStore.reset();
        ThreadCache.clear();
        AppCache.clear();
        if (value != null) {
            JSONObject row = new JSONObject();
            row.put("id", 1);
            row.put("key", "mail_invoice_attachment_ext_whitelist");
            row.put("value", value);
            MemStore.get().table("er_stdconfig").put(1L, Runner.toObject("er_stdconfig", row));
        }
    }

    @Test
    void imapListsInboxAndDownloadsWhitelistedAttachmentsOnce() throws Exception {
        whitelist(null);
        StandardMailAccessor accessor = open("IMAP");
        try {
            Date now = new Date();
            List<MailMessage> found = accessor.searchByDateRange(new Date(now.getTime() - DAY), now);
            assertEquals(2, found.size());
            MailMessage invoice = byId(found, "inv-001@example.com");
            assertEquals("发票 001", invoice.getSubject());
            assertEquals("Tax Bureau <fp@example.com>", invoice.getFrom());
            assertEquals(Arrays.asList("inv1.pdf", "inv1.xml", "scan.PNG", "readme.txt"),
                    Arrays.asList(invoice.getAttachmentNames()));
            assertTrue(invoice.getBodyText().contains("https://dl.example.com/inv/001.pdf"));
            assertTrue(byId(found, "synthetic-").getMessageId().matches("synthetic-[0-9a-f]{64}"));

            // the xml of the same invoice gives way to the pdf; txt is not whitelisted
            List<MailMessage.AttachmentData> files = accessor.downloadAttachments(invoice);
            assertEquals(Arrays.asList("inv1.pdf", "scan.PNG"), names(files));
            assertArrayEquals(PDF, files.get(0).getData());
            assertArrayEquals(PNG, files.get(1).getData());
            assertTrue(accessor.downloadAttachments(invoice).isEmpty());

            assertEquals("发票 001", accessor.fetchByMessageId("inv-001@example.com", now).getSubject());
        } finally {
            accessor.close();
        }
    }

    @Test
    void dateRangeWhitelistAndProtocolRules() throws Exception {
        // no connection: the start reports the check
        assertTrue(Runner.run(RunFiles.load("j86-mail-not-connected.json")).getString("error")
                .endsWith("MessagingException: INBOX not opened"));

        whitelist("PDF, .ofd,,");
        Date now = new Date();
        StandardMailAccessor imap = open(null);
        String syntheticId;
        try {
            assertTrue(imap.searchByDateRange(new Date(now.getTime() - 10 * DAY), new Date(now.getTime() - 2 * DAY)).isEmpty());
            List<MailMessage> found = imap.searchByDateRange(new Date(now.getTime() - DAY), now);
            assertEquals(Arrays.asList("inv1.pdf"), names(imap.downloadAttachments(byId(found, "inv-001"))));
            syntheticId = byId(found, "synthetic-").getMessageId();
            assertNull(imap.fetchByMessageId("missing@example.com", now));
            assertNull(imap.fetchByMessageId("", now));
        } finally {
            imap.close();
        }

        // POP3 filters locally by the Date header; the synthetic id is the same as over IMAP
        StandardMailAccessor pop3 = open(" pop3 ");
        try {
            List<MailMessage> recent = pop3.searchByDateRange(new Date(now.getTime() - DAY), new Date(now.getTime() + DAY));
            assertEquals(1, recent.size());
            assertEquals("inv-001@example.com", recent.get(0).getMessageId());
            List<MailMessage> all = pop3.searchByDateRange(null, null);
            assertEquals(syntheticId, byId(all, "synthetic-").getMessageId());
            assertEquals(Arrays.asList("b.ofd"), names(pop3.downloadAttachments(byId(all, "synthetic-"))));
            assertEquals("no id", pop3.fetchByMessageId(syntheticId, null).getSubject());
        } finally {
            pop3.close();
        }
        whitelist(null);
    }
}
