package kd.fi.er;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.bos.runner.Runner;

/**
 * An outside supplier for tests: a JDK HTTP server on loopback that answers each path from the run
 * file's "serve" entries (404 for others) and records every request it got (path and body).
 */
public final class RecordingServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String[]> requests = new ArrayList<>();

    public RecordingServer(JSONObject serve) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            synchronized (requests) {
                requests.add(new String[]{path, new String(body.toByteArray(), StandardCharsets.UTF_8)});
            }
            String answer = serve.getString(path);
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** Runs the run file against this server: "{{serve}}" stands for its address. */
    public static JSONObject run(JSONObject input, List<String[]> requests) throws Exception {
        JSONObject serve = (JSONObject) input.remove("serve");
        try (RecordingServer s = new RecordingServer(serve)) {
            JSONObject out = Runner.run(JSON.parseObject(input.toJSONString().replace("{{serve}}", s.base()),
                    Feature.OrderedField));
            requests.addAll(s.requests);
            return out;
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }
}
