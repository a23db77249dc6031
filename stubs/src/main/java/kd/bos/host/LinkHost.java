/*
 * Stand-in for outside link hosts: a small HTTP server on this machine (loopback, a free port)
 * that serves the bytes a run file gives ("serve": {path: text, or {"base64": ...}}) and answers
 * 404 for any other path. Each request it gets (method, path, body) is recorded for the runner to
 * print ("request").
 */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public final class LinkHost implements AutoCloseable {
    private final HttpServer server;

    public LinkHost(JSONObject serve) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        for (String path : serve.keySet()) {
            Object v = serve.get(path);
            files.put(path, v instanceof JSONObject
                    ? Base64.getDecoder().decode(((JSONObject) v).getString("base64"))
                    : String.valueOf(v).getBytes(StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("path", exchange.getRequestURI().getPath());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    got.write(buf, 0, n);
                }
                request.put("body", new String(got.toByteArray(), StandardCharsets.UTF_8));
            }
            MemStore.get().record("request", request);
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The address that "{{serve}}" in the run file stands for. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }
}
