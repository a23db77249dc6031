/*
 * Turns an invoice share link into a list of downloadable files, using two HTTP stages.
 * resolveDownloads first has resolveFinalUrl follow the link's redirects by hand to reach the
 * landing page. It then takes the paramList query value from that page's URL and has postDetailApi
 * send it to a detail endpoint on the same scheme and host. The reply is not parsed as JSON but
 * scanned with regular expressions for a status, an invoice number and up to three file URLs.
 * Every hop in both stages goes through validateUrl first, and any failure yields an empty list
 * rather than an exception.
 */
package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 诺诺网交互式链接适配器
 *
 * 处理诺诺发票分享链接，以详情接口返回的 fphm 为前缀，组装最多 3 条下载记录：
 * - {fphm}.ofd：服务端 ofdDownloadUrl
 * - {fphm}.pdf：服务端 url
 * - {fphm}.xml：服务端 xmlUrl
 *
 * 先访问分享链接得到重定向后的落地页（含 paramList），再以 paramList 请求服务端详情接口
 * 拿到所有下载链接。
 *
 */
public class NuonuoLinkAdapter implements InteractiveLinkAdapter {

    private static final Log logger = LogFactory.getLog(NuonuoLinkAdapter.class);

    /**
     * Used as both the connect timeout and the read timeout on every hop, so each request can wait
     * up to this long in each phase.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Both loops run from 0 to MAX_REDIRECTS inclusive, so up to 21 requests are made, 20 of them
     * redirects, before IOException is thrown.
     */
    private static final int MAX_REDIRECTS = 20;
    // 服务端详情接口的路径
    private static final String DETAIL_API_PATH = "/sapi/scan2/getIvcDetailShow.do";

    // 提取落地页 URL 中 paramList 参数值，遇 & 或 # 截止
    private static final Pattern PARAM_LIST = Pattern.compile("[?&]paramList=([^&#]+)");
    // 详情接口响应用正则提取字段
    private static final Pattern PDF_URL =
            Pattern.compile("\"url\"\\s*:\\s*\"(https?://[^\"]+)\"");
    private static final Pattern OFD_URL =
            Pattern.compile("\"ofdDownloadUrl\"\\s*:\\s*\"(https?://[^\"]+)\"");
    private static final Pattern XML_URL =
            Pattern.compile("\"xmlUrl\"\\s*:\\s*\"(https?://[^\"]+)\"");
    /**
     * This can match an empty value, in which case resolveDownloads falls back to the fixed base
     * name nuonuo-invoice.
     */
    private static final Pattern FPHM = Pattern.compile("\"fphm\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"");

    // 本适配器负责处理的链接关键字
    private static final String[] HOST_KEYWORDS = {
            "nuonuo", "jss.com.cn", "nnfp", "of1.cn"
    };

    /**
     * The match is a substring test over the whole lowercased URL, not only the host, so a keyword
     * in the path or query also qualifies; null gives false.
     */
    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        for (String kw : HOST_KEYWORDS) {
            if (lower.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<InvoiceDownload> resolveDownloads(String candidateUrl) {
        // Every exit returns this list, so callers always get a non-null list that is empty on any
        // failure.
        List<InvoiceDownload> result = new ArrayList<>();
        if (candidateUrl == null || candidateUrl.trim().isEmpty()) {
            return result;
        }
        String finalUrl;
        try {
            finalUrl = resolveFinalUrl(candidateUrl);
        } catch (Exception e) {
            logger.warn("Nuonuo fetch landing page failed: {} ({})", candidateUrl, e.getMessage());
            return result;
        }
        // resolveFinalUrl returns null only when the connection reports no URL; the original link
        // then stands in as the landing page.
        if (finalUrl == null) {
            finalUrl = candidateUrl;
        }
        String paramList = extractParamList(finalUrl);
        if (paramList == null) {
            logger.warn("Nuonuo paramList not found in landing url: {}", finalUrl);
            return result;
        }
        String apiUrl = detailApiUrl(finalUrl);
        if (apiUrl == null) {
            return result;
        }
        String json;
        try {
            // The landing URL is passed along to be sent as the Referer header.
            json = postDetailApi(apiUrl, paramList, finalUrl);
        } catch (Exception e) {
            logger.warn("Nuonuo request detail api failed: {} ({})", apiUrl, e.getMessage());
            return result;
        }
        if (json == null) {
            return result;
        }
        // status 非 0000 表示业务失败，不再提取 fphm / 下载链接
        String status = firstGroup(STATUS, json);
        // A reply with no status field counts as success; only a status that is present and not
        // "0000" stops processing.
        if (status != null && !"0000".equals(status)) {
            logger.warn("Nuonuo detail api business status not success: status={}", status);
            return result;
        }
        String fphm = firstGroup(FPHM, json);
        String baseName = (fphm == null || fphm.isEmpty()) ? "nuonuo-invoice" : fphm;
        // The order of these calls fixes the list order as OFD, PDF, XML. For example, fphm 123
        // with only url and xmlUrl present yields 123.pdf, then 123.xml.
        addIfPresent(result, firstGroup(OFD_URL, json), baseName + ".ofd");
        addIfPresent(result, firstGroup(PDF_URL, json), baseName + ".pdf");
        addIfPresent(result, firstGroup(XML_URL, json), baseName + ".xml");
        if (result.isEmpty()) {
            logger.warn("Nuonuo detail api returned no download url: {}", apiUrl);
        }
        return result;
    }

    private void addIfPresent(List<InvoiceDownload> list, String url, String fileName) {
        if (url == null || url.isEmpty()) {
            return;
        }
        list.add(new InvoiceDownload(url, fileName));
    }

    /**
     * Follows redirects one hop at a time so that each target is validated before it is requested.
     * Returns the URL of the first response that is not a redirect, whatever its status. Throws on
     * a validation failure or after too many hops.
     */
    private String resolveFinalUrl(String urlStr) throws Exception {
        URL current = new URL(urlStr);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            validateUrl(current.toString());
            HttpURLConnection conn = (HttpURLConnection) current.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Automatic redirects are off because the JDK would otherwise follow them without
            // passing each target through validateUrl.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = conn.getResponseCode();
                URL next = redirectTarget(conn, code, current);
                if (next == null) {
                    // Because redirects are not followed automatically, this is the URL just
                    // requested.
                    URL finalUrl = conn.getURL();
                    return finalUrl != null ? finalUrl.toString() : null;
                }
                current = next;
            } finally {
                // Runs on the return path too, so every connection opened in the loop is closed.
                conn.disconnect();
            }
        }
        throw new IOException("Too many redirects: " + urlStr);
    }

    /**
     * Sends the form body as a POST and follows redirects by hand, validating each hop. Returns
     * the UTF-8 body of a final 200 response, or null for any other final status. Throws on too
     * many hops.
     */
    private String postDetailApi(String apiUrl, String paramList, String referer) throws Exception {
        URL current = new URL(apiUrl);
        boolean post = true;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            validateUrl(current.toString());
            HttpURLConnection conn = (HttpURLConnection) current.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // setDoOutput is needed to obtain the output stream; hops after post becomes false
            // keep the default GET.
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
            }
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            if (post) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("Referer", referer);
            try {
                if (post) {
                    // Each hop opens a new connection, so the body is rebuilt and written again on
                    // every POST hop.
                    byte[] payload = buildDetailBody(paramList).getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(payload);
                    }
                }
                int code = conn.getResponseCode();
                URL next = redirectTarget(conn, code, current);
                if (next != null) {
                    // Only 307 keeps the POST. After 300, 301, 302 or 303 the request continues
                    // without a body, and because post never turns true again, a later 307 also
                    // stays without a body.
                    if (code != 307) {
                        post = false;
                    }
                    current = next;
                    continue;
                }
                // A final 304, or a redirect with no Location or a changed scheme, also ends here
                // with null.
                if (code != 200) {
                    logger.warn("Nuonuo detail api http status: {}", code);
                    return null;
                }
                try (InputStream is = conn.getInputStream();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    // The whole body is buffered in memory before being decoded as UTF-8.
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    return new String(bos.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("Too many redirects: " + apiUrl);
    }

    private static URL redirectTarget(HttpURLConnection conn, int code, URL current) throws Exception {
        if (code < 300 || code > 307 || code == 304 || code == 305 || code == 306) {
            return null;
        }
        String location = conn.getHeaderField("Location");
        if (location == null) {
            return null;
        }
        URL next = new URL(current, location);
        if (!current.getProtocol().equalsIgnoreCase(next.getProtocol())) {
            return null;
        }
        return next;
    }

    /**
     * 拼接 getIvcDetailShow 详情接口请求体，paramList 同时作为 code 参数，均做 URL 编码
     */
    private String buildDetailBody(String paramList) {
        // The value is encoded once and sent under both parameter names.
        String encoded = urlEncode(paramList);
        return "paramList=" + encoded + "&code=" + encoded
                + "&aliView=true&shortLinkSource=1";
    }

    private String urlEncode(String value) {
        try {
            // If encoding throws, the unencoded value is returned instead.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * URL 安全校验：
     * - 仅允许 http/https 协议
     * - 拒绝内部地址（内网 IP / localhost），按主机名及其解析出的地址判断
     */
    private static void validateUrl(String urlStr) throws Exception {
        URL parsed = new URL(urlStr);
        String protocol = parsed.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new SecurityException("Unsupported protocol: " + protocol);
        }
        String host = parsed.getHost().toLowerCase();
        if (isInternalHost(host)) {
            throw new SecurityException("Access to internal host is not allowed: " + host);
        }
        // Every address the name resolves to must pass, so one internal address among several
        // rejects the host. An unresolvable name throws here, and callers treat that as a failure.
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            if (isInternalAddress(addr)) {
                throw new SecurityException("Access to internal host is not allowed: " + host);
            }
        }
    }

    /**
     * These checks cover the wildcard, loopback, link-local, site-local and multicast ranges.
     */
    private static boolean isInternalAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                || addr.isSiteLocalAddress() || addr.isMulticastAddress()) {
            return true;
        }
        if (addr instanceof Inet6Address) {
            byte[] b = addr.getAddress();
            // isSiteLocalAddress does not cover IPv6 unique-local addresses (fc00::/7), so the top
            // seven bits of the first byte are tested: fc and fd both pass the mask.
            return (b[0] & 0xfe) == 0xfc;
        }
        return false;
    }

    /**
     * 判断是否为内部地址
     */
    private static boolean isInternalHost(String host) {
        return host.endsWith(".internal")
                || host.endsWith(".local")
                || "localhost".equals(host)
                || "127.0.0.1".equals(host)
                || host.startsWith("192.168.")
                || host.startsWith("10.")
                || host.startsWith("172.16.")
                || host.startsWith("172.17.")
                || host.startsWith("172.18.")
                || host.startsWith("172.19.")
                || host.matches("172\\.2[0-9]\\..*")
                || host.startsWith("172.30.")
                || host.startsWith("172.31.");
    }

    /**
     * Takes the first paramList value after ? or & and stops at & or #. The value is URL-decoded,
     * so "a%3Db" becomes "a=b", and buildDetailBody encodes it again. If decoding throws, the raw
     * text is kept.
     */
    private String extractParamList(String url) {
        Matcher m = PARAM_LIST.matcher(url);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1);
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (Exception e) {
            return raw;
        }
    }

    private String detailApiUrl(String finalUrl) {
        try {
            URL u = new URL(finalUrl);
            return u.getProtocol() + "://" + u.getHost() + DETAIL_API_PATH;
        } catch (Exception e) {
            logger.warn("Nuonuo cannot build detail api url from: {}", finalUrl);
            return null;
        }
    }

    /**
     * Returns capture group 1 of the first match, or null; every pattern passed here has exactly
     * one group.
     */
    private static String firstGroup(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
