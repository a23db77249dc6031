/* Stand-in for the host platform: the hint a trace span is created with (whether it records in realtime). */
package kd.bos.dataentity.trace;

public class EntityTraceHint {
    private final boolean realtime;

    public EntityTraceHint(boolean realtime) {
        this.realtime = realtime;
    }

    boolean isRealtime() {
        return realtime;
    }
}
