/*
 * Downloads a file over HTTP GET with fixed connect and read timeouts, and hands back its bytes as
 * an in-memory stream together with the declared size. Every failure path returns a map without
 * the in key instead of throwing.
 */
package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求服务：按 URL 取外部文件（订单影像、发票云附件、对话附件等）
 */
public class HttpServiceHelper {

    private static final Log log = LogFactory.getLog(HttpServiceHelper.class);

    /** 连接超时(ms) */
    private static final int CONNECT_TIMEOUT = 10000;
    /** 读取超时(ms) */
    private static final int READ_TIMEOUT = 30000;

    /**
     * GET 请求下载文件。
     * <p>返回 map：in 为文件内容的输入流（可 mark/reset，便于按内容判断文件类型），
     * size 为响应头声明的文件大小（Long，未声明时为 -1）。
     * 地址为空、请求失败或响应码不是 200 时 map 中没有 in。</p>
     *
     * @param url 文件地址
     * @return 含 in、size 的 map
     */
    public static Map<String, Object> doGetInputStream(String url) {
        Map<String, Object> result = new HashMap<>(2);
        if (url == null || url.trim().isEmpty()) {
            log.info("doGetInputStream：url为空");
            return result;
        }
        HttpURLConnection conn = null;
        try {
            URLConnection c = new URL(url).openConnection();
            // Non-HTTP schemes, such as file URLs, return the empty map without reading anything.
            if (!(c instanceof HttpURLConnection)) {
                log.info("doGetInputStream：不是http地址，url={}", url);
                return result;
            }
            conn = (HttpURLConnection) c;
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // getResponseCode sends the request, and any status other than 200 leaves the map
            // without in.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                log.info("doGetInputStream：下载失败，url={}, HTTP status={}", url, code);
                return result;
            }
            // The whole body is copied into memory so the connection can be closed in finally
            // while the returned stream stays readable and supports mark/reset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            result.put("in", new ByteArrayInputStream(out.toByteArray()));
            // getContentLengthLong gives -1 when the header is absent, so size can differ from the
            // number of bytes actually read.
            result.put("size", conn.getContentLengthLong());
        } catch (IOException e) {
            // Failures are logged and swallowed; callers detect them by the absence of in.
            log.error("doGetInputStream：下载异常，url=" + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
