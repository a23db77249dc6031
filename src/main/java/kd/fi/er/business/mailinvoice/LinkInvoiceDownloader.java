/*
 * Finds http(s) links in a mail message's body text, matches each against active link rules loaded
 * once per instance, and downloads invoice files into attachment entries. The matched rule's
 * download type picks the route: 3 hands the link to an interactive adapter, 2 fetches a landing
 * page and extracts a file address from it, and any other value fetches the link itself. Every
 * fetch goes through downloadDirect, which follows redirects one hop at a time and checks each
 * hop's protocol, host name and resolved addresses before connecting. Bytes are kept only when
 * their leading bytes match a supported invoice type, and that type also sets the file extension.
 * Failures are logged and never propagate out of downloadFromLinks.
 */
package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.mailinvoice.accessor.MailMessage;

/**
 * 邮箱票夹·发票链接下载器。
 * 解析邮件正文中的下载链接，按链接解析规则下载发票文件。
 */
public class LinkInvoiceDownloader {

    private static final Log logger = LogFactory.getLog(LinkInvoiceDownloader.class);

    /**
     * Used as both connect and read timeout, applied again on every redirect hop, so one link can
     * take several times this long.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 30_000;
    /**
     * 50 MiB = 52,428,800 bytes; enforced while streaming in downloadDirect and again before
     * content is kept.
     */
    private static final int MAX_FILE_SIZE = 50 * 1024 * 1024;
    /**
     * Counts links that matched a rule, whether or not their download succeeded; links matching no
     * rule do not use up the budget.
     */
    private static final int MAX_DOWNLOAD_COUNT = 5;
    /**
     * Counts hops after the first request; on the 21st redirect response, redirects already equals
     * 20 and ProtocolException is thrown.
     */
    private static final int MAX_REDIRECTS = 20;
    private static final String ENTITY_LINK_RULES = "er_link_parse_rules";

    /** 从落地页 HTML/JS 中提取真实文件地址的模式集合 */
    private static final Pattern EMBEDDED_FILE_URL = Pattern.compile(
            "\"(?:pdfUrl|ofdUrl|downloadUrl|fileUrl|pdf_url|ofd_url|invoiceUrl)\"\\s*:\\s*\"(https?:[^\"]+)\"",
            Pattern.CASE_INSENSITIVE);
    /**
     * Fallback pattern that accepts both "/" and the JSON-escaped "\/" after the scheme and stops
     * lazily at the first .pdf, .ofd or .xml, plus an optional query; e.g. https:\/\/h\/a.pdf?x=1
     * matches whole and normalizeUrl then unescapes it.
     */
    private static final Pattern FILE_SUFFIX_URL = Pattern.compile(
            "https?:(?:\\\\/|/)[^\"'<>\\s]+?\\.(?:pdf|ofd|xml)(?:\\?[^\"'<>\\s]*)?",
            Pattern.CASE_INSENSITIVE);

    /** 交互式平台适配器 */
    private static final List<InteractiveLinkAdapter> INTERACTIVE_ADAPTERS = Collections.singletonList(
            (InteractiveLinkAdapter) new NuonuoLinkAdapter());

    /**
     * Null until loadRulesIfNeeded runs; after that a list, possibly empty, reused for the life of
     * this instance, so new rule rows are seen only by a new instance.
     */
    private List<LinkRule> rules;

    /**
     * 从邮件正文中提取发票链接并尝试下载。
     *
     * @param message 邮件消息
     * @return 下载到的附件列表（可能为空）
     */
    public List<MailMessage.AttachmentData> downloadFromLinks(MailMessage message) {
        // Collected here and returned even when an exception stops the loop midway, so files
        // already downloaded are still returned.
        List<MailMessage.AttachmentData> results = new ArrayList<>();
        try {
            String bodyText = message.getBodyText();
            if (bodyText == null || bodyText.isEmpty()) {
                return results;
            }

            // 从正文中提取 URL
            List<String> urls = extractUrls(bodyText);
            if (urls.isEmpty()) {
                return results;
            }

            // Loaded only after at least one URL is found, so mails without links never reach the
            // database.
            loadRulesIfNeeded();

            int downloadCount = 0;
            for (String url : urls) {
                if (downloadCount >= MAX_DOWNLOAD_COUNT) {
                    logger.warn("Reached maximum download limit: {}", MAX_DOWNLOAD_COUNT);
                    break;
                }
                // The first rule in load order whose pattern matches the whole URL wins.
                LinkRule matchedRule = matchRule(url);
                if (matchedRule != null) {
                    try {
                        downloadByRule(url, matchedRule, results);
                    } catch (Exception e) {
                        logger.warn("Download from link failed: platform={}, url={}, error={}",
                                matchedRule.platformName, url, e.getMessage());
                    }
                    // Incremented after the attempt whatever its outcome, so five failing matched
                    // links still end the loop.
                    downloadCount++;
                }
            }
        } catch (Exception e) {
            logger.warn("Link invoice download failed", e);
        }
        return results;
    }

    /**
     * 从正文（HTML 标签或纯文本）中提取 http(s) URL。
     */
    private List<String> extractUrls(String bodyText) {
        List<String> urls = new ArrayList<>();
        // Compiled on every call; the character class stops at double quotes, angle brackets and
        // whitespace, which ends a link inside an HTML attribute, but it includes '&' and single
        // quotes.
        Matcher regexMatcher = Pattern.compile(
                "https?://[\\w\\-._~:/?#\\[\\]@!$'()*+,;=%&]+", Pattern.CASE_INSENSITIVE).matcher(bodyText);
        // Drops repeated links while keeping first-seen order, so each distinct link is tried
        // once.
        Set<String> checkedUrls = new LinkedHashSet<>();
        while (regexMatcher.find()) {
            checkedUrls.add(regexMatcher.group());
        }
        urls.addAll(checkedUrls);
        return urls;
    }

    private void downloadByRule(String url, LinkRule rule, List<MailMessage.AttachmentData> results)
            throws Exception {
        // The interactive route validates and names files itself, so it returns before the shared
        // addIfInvoice step.
        if (rule.downloadType == 3) {
            downloadFromInteractive(url, rule, results);
            return;
        }

        byte[] content;
        String sourceUrl;
        if (rule.downloadType == 2) {
            String realUrl = resolveRealUrlFromLandingPage(url);
            // Null covers an empty or non-200 landing page as well as a page where neither pattern
            // finds a file address.
            if (realUrl == null) {
                logger.warn("Landing page parse found no real invoice url: platform={}, url={}",
                        rule.platformName, url);
                return;
            }
            content = downloadDirect(realUrl);
            sourceUrl = realUrl;
        } else {
            content = downloadDirect(url);
            sourceUrl = url;
        }
        // sourceUrl is the resolved file address for type 2, so the file name comes from the real
        // file and not from the landing page.
        addIfInvoice(content, sourceUrl, rule, results);
    }

    /**
     * 交互式链接下载，由平台适配器解析出下载地址。
     * 下载的字节做真实内容校验（复用 {@link #detectInvoiceExt}），与普通直链保持一致的防御策略。
     */
    private void downloadFromInteractive(String url, LinkRule rule, List<MailMessage.AttachmentData> results) {
        InteractiveLinkAdapter adapter = selectInteractiveAdapter(url);
        if (adapter == null) {
            logger.warn("No interactive adapter can handle url: platform={}, url={}", rule.platformName, url);
            return;
        }
        // Candidates are tried in the adapter's order; one that throws, is empty, oversized or not
        // an invoice moves on to the next.
        for (InteractiveLinkAdapter.InvoiceDownload download : adapter.resolveDownloads(url)) {
            try {
                byte[] content = downloadDirect(download.getUrl());
                if (content == null || content.length == 0 || content.length > MAX_FILE_SIZE) {
                    continue;
                }
                String realExt = detectInvoiceExt(content);
                if (realExt == null) {
                    logger.warn("Interactive downloaded content is not a valid invoice, discarded: url={}",
                            download.getUrl());
                    continue;
                }
                // Only the base of the adapter's name is kept as is; the extension follows the
                // detected content, e.g. "inv.pdf" whose bytes detect as ofd becomes "inv.ofd".
                String fileName = ensureExtension(download.getFileName(), realExt);
                results.add(new MailMessage.AttachmentData(fileName, content));
                logger.info("Downloaded invoice from interactive link: platform={}, file={}, ext={}, size={}",
                        rule.platformName, fileName, realExt, content.length);
                // 一个链接只需一张有效发票，成功即退出
                return;
            } catch (Exception e) {
                logger.warn("Interactive download attempt failed: url={}, error={}", download.getUrl(), e.getMessage());
            }
        }
    }

    /**
     * Returns the first adapter whose canHandle accepts the url, or null when none does.
     */
    private InteractiveLinkAdapter selectInteractiveAdapter(String url) {
        for (InteractiveLinkAdapter adapter : INTERACTIVE_ADAPTERS) {
            if (adapter.canHandle(url)) {
                return adapter;
            }
        }
        return null;
    }

    private void addIfInvoice(byte[] content, String sourceUrl, LinkRule rule,
            List<MailMessage.AttachmentData> results) {
        // Null content (non-200, redirect without Location, stream over the limit), empty or
        // oversized content is dropped without logging; only non-invoice bytes are logged.
        if (content == null || content.length == 0 || content.length > MAX_FILE_SIZE) {
            return;
        }
        String realExt = detectInvoiceExt(content);
        if (realExt == null) {
            logger.warn("Downloaded content is not a valid invoice file, discarded: platform={}, url={}",
                    rule.platformName, sourceUrl);
            return;
        }
        String fileName = buildFileName(sourceUrl, realExt);
        results.add(new MailMessage.AttachmentData(fileName, content));
        logger.info("Downloaded invoice from link: platform={}, type={}, ext={}, url={}, size={}",
                rule.platformName, rule.downloadType, realExt, sourceUrl, content.length);
    }

    /**
     * 下载落地页并从中提取真实发票文件地址。
     *
     * @param landingUrl 落地页地址
     * @return 真实文件地址；解析不到时返回 null
     */
    private String resolveRealUrlFromLandingPage(String landingUrl) throws Exception {
        byte[] html = downloadDirect(landingUrl);
        if (html == null || html.length == 0) {
            return null;
        }
        // Decoded as UTF-8 whatever the page declares; both patterns only look for ASCII text.
        String text = new String(html, StandardCharsets.UTF_8);
        Matcher embedded = EMBEDDED_FILE_URL.matcher(text);
        // Named JSON keys take precedence over the suffix scan, and only the first match of either
        // pattern is used.
        if (embedded.find()) {
            return normalizeUrl(embedded.group(1));
        }
        Matcher suffix = FILE_SUFFIX_URL.matcher(text);
        if (suffix.find()) {
            return normalizeUrl(suffix.group());
        }
        return null;
    }

    /** 落地页 JSON 中的转义斜杠 "\/" 还原为 "/"，避免拼出 https:\/\/ 非法地址 */
    private static String normalizeUrl(String url) {
        return url == null ? null : url.replace("\\/", "/");
    }

    /**
     * 识别下载字节的真实发票文件类型。
     *
     * @return 真实扩展名（pdf/ofd/xml/png/jpg），不属于受支持发票类型时返回 null
     */
    static String detectInvoiceExt(byte[] data) {
        // Input under 4 bytes is rejected before any signature check; startsWith also returns
        // false when data is shorter than the prefix.
        if (data == null || data.length < 4) {
            return null;
        }
        // Signatures are checked in this fixed order and the first match decides the extension.
        if (startsWith(data, new byte[] { 0x25, 0x50, 0x44, 0x46, 0x2D })) {
            return "pdf";
        }
        if (startsWith(data, new byte[] { 0x50, 0x4B, 0x03, 0x04 })) {
            return "ofd";
        }
        if (startsWith(data, new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47 })) {
            return "png";
        }
        if (startsWith(data, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF })) {
            return "jpg";
        }
        // Reached only when no binary signature matched; readHead lowercases, so "<?XML" also
        // counts as xml.
        String head = readHead(data);
        if (head.startsWith("<?xml")) {
            return "xml";
        }
        return null;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** 读取文件头部前若干字节为小写 ASCII 文本（用于判断 XML 等文本发票） */
    private static String readHead(byte[] bytes) {
        // Skips three specific leading marker bytes when all are present, then any spaces, tabs
        // and line breaks, so an XML declaration preceded by them is still found.
        int head = 0;
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            head = 3;
        }
        while (head < bytes.length && (bytes[head] == ' ' || bytes[head] == '\t'
                || bytes[head] == '\r' || bytes[head] == '\n')) {
            head++;
        }
        // At most 64 bytes are read, each mapped to the char of the same value, so non-ASCII bytes
        // are not decoded as UTF-8.
        int len = Math.min(bytes.length - head, 64);
        // Input made only of skipped bytes yields "", which detectInvoiceExt treats as
        // unsupported.
        if (len <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = head; i < head + len; i++) {
            sb.append((char) (bytes[i] & 0xFF));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private void loadRulesIfNeeded() {
        if (rules != null) {
            return;
        }
        // Assigned before the query so a failed load leaves an empty list that is not retried;
        // every link then matches no rule.
        rules = new ArrayList<>();
        try {
            // Loads only rows whose isactive equals "1".
            DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_LINK_RULES, "id,platformname,urlpattern,downloadtype,isactive", new QFilter[] {
                    new QFilter("isactive", "=", "1") });
            if (objs != null) {
                for (DynamicObject obj : objs) {
                    LinkRule rule = new LinkRule();
                    rule.platformName = obj.getString("platformname");
                    // An invalid stored pattern throws here into the catch, keeping the rules
                    // already added and dropping the rest.
                    rule.urlPattern = Pattern.compile(obj.getString("urlpattern"), Pattern.CASE_INSENSITIVE);
                    rule.downloadType = obj.getInt("downloadtype");
                    rules.add(rule);
                }
            }
        } catch (Exception e) {
            logger.warn("Load link parse rules failed, link download disabled", e);
        }
    }

    private LinkRule matchRule(String url) {
        for (LinkRule rule : rules) {
            if (rule.urlPattern.matcher(url).matches()) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Each hop passes checkTarget before a connection opens, so redirect targets get the same
     * protocol, host and address checks as the first URL.
     */
    private static byte[] downloadDirect(String urlStr) throws Exception {
        URL parsedUrl = new URL(urlStr);
        for (int redirects = 0; ; redirects++) {
            checkTarget(parsedUrl);

            HttpURLConnection conn = (HttpURLConnection) parsedUrl.openConnection();
            conn.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            conn.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Redirects are followed by this loop instead of the connection, so each Location is
            // checked on the next pass.
            conn.setInstanceFollowRedirects(false);

            try {
                int code = conn.getResponseCode();
                if (isRedirect(code)) {
                    String location = conn.getHeaderField("Location");
                    // A redirect without Location ends the download with null rather than an
                    // exception.
                    if (location == null) {
                        return null;
                    }
                    if (redirects >= MAX_REDIRECTS) {
                        throw new ProtocolException("Server redirected too many times (" + MAX_REDIRECTS + ")");
                    }
                    parsedUrl = new URL(parsedUrl, location);
                    continue;
                }
                // Any other status, including 2xx codes other than 200, yields null.
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                try (InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                        // Checked after every chunk, so reading stops once more than MAX_FILE_SIZE
                        // bytes have arrived; Content-Length is not consulted.
                        if (bos.size() > MAX_FILE_SIZE) {
                            return null;
                        }
                    }
                    return bos.toByteArray();
                }
            } finally {
                // Runs on return, continue and exception alike, so each hop's connection is
                // released before the next one opens.
                conn.disconnect();
            }
        }
    }

    /**
     * Accepts 301, 302, 303, 307 and 308; other 3xx codes fall through to the non-200 null result.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
    }

    private static void checkTarget(URL url) throws Exception {
        String protocol = url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new SecurityException("Unsupported protocol: " + protocol);
        }
        String host = url.getHost().toLowerCase();
        if (host.isEmpty() || isInternalHost(host)) {
            throw new SecurityException("Access to internal host is not allowed: " + host);
        }
        // Every address the name resolves to must pass; a resolution failure throws
        // UnknownHostException up to the caller's logging.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (isInternalAddress(address)) {
                throw new SecurityException("Access to internal host is not allowed: " + host);
            }
        }
    }

    private static boolean isInternalAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        // Also rejects IPv6 addresses whose first byte masked with 0xFE equals 0xFC, that is a
        // first byte of 0xFC or 0xFD.
        return address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
    }

    /**
     * 校验 URL 是否指向内网/本地地址（SSRF 防护）。
     */
    private static boolean isInternalHost(String host) {
        // 检查 hostname 是否为内网/本地地址（不解析 DNS）
        return host.endsWith(".internal") || host.endsWith(".local")
                || "localhost".equals(host) || "127.0.0.1".equals(host)
                || host.startsWith("192.168.") || host.startsWith("10.")
                || host.startsWith("172.16.") || host.startsWith("172.17.")
                || host.startsWith("172.18.") || host.startsWith("172.19.")
                || host.matches("172\\.2\\d\\..*") || host.startsWith("172.30.") || host.startsWith("172.31.");
    }

    /**
     * Drops a query that starts after position 0, keeps the last path segment and uses it only if
     * longer than five characters and dotted; e.g. ".../files/a1b2c3.pdf?t=9" gives "a1b2c3.pdf",
     * while ".../dl" gives "invoice_<millis>.pdf".
     */
    private static String buildFileName(String url, String realExt) {
        String path = url;
        int queryIdx = path.indexOf('?');
        if (queryIdx > 0) {
            path = path.substring(0, queryIdx);
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        if (path.length() > 5 && path.contains(".")) {
            return ensureExtension(path, realExt);
        }
        return "invoice_" + System.currentTimeMillis() + "." + realExt;
    }

    /**
     * 按真实类型保证文件名扩展名与下载内容一致。
     */
    static String ensureExtension(String name, String realExt) {
        // Null or blank names get "invoice_" plus the current millisecond count and the detected
        // extension.
        if (name == null || name.trim().isEmpty()) {
            return "invoice_" + System.currentTimeMillis() + "." + realExt;
        }
        String trimmed = name.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Matches the extension ignoring case but returns the trimmed name unchanged, e.g. "A.PDF"
        // stays "A.PDF" for pdf.
        if (lower.endsWith("." + realExt)) {
            return trimmed;
        }
        int dot = trimmed.lastIndexOf('.');
        // dot > 0 keeps a name starting with its only dot whole, e.g. ".x" becomes ".x.pdf", while
        // "inv.txt" becomes "inv.pdf".
        String base = dot > 0 ? trimmed.substring(0, dot) : trimmed;
        return base + "." + realExt;
    }

    /**
     * Holds one active er_link_parse_rules row; downloadType chooses the route in downloadByRule.
     */
    private static class LinkRule {
        String platformName;
        Pattern urlPattern;
        int downloadType;
    }
}
