/*
 * Stand-in for the host platform: a trace span. There is no tracing backend here; the span only
 * keeps its tags in memory until it is closed.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final boolean realtime;
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(EntityTraceHint hint) {
        this.realtime = hint != null && hint.isRealtime();
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public boolean isRealtime() {
        return realtime;
    }

    @Override
    public void close() {
        tags.clear();
    }
}
