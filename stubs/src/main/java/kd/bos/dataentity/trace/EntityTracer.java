/* Stand-in for the host platform: creates trace spans (in-memory, nothing is reported). */
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(hint);
    }
}
