package kd.fi.er;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

/**
 * An outside supplier for tests: the run file's loopback link host ("serve"), with the requests it
 * got (path and body) handed back apart from the other events.
 */
public final class RecordingServer {
    private RecordingServer() {
    }

    /** Runs the run file: "{{serve}}" stands for the link host's address. */
    public static JSONObject run(JSONObject input, List<String[]> requests) throws Exception {
        JSONObject out = Runner.run(input);
        out.getJSONArray("events").removeIf(e -> {
            JSONObject event = (JSONObject) e;
            boolean request = "request".equals(event.getString("kind"));
            if (request) {
                requests.add(new String[]{event.getString("path"), event.getString("body")});
            }
            return request;
        });
        return out;
    }
}
