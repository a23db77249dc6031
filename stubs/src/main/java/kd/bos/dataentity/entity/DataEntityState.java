/* Stand-in for the host platform: which properties of an object were changed by business code. */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }

    private boolean pushChanged;

    /** Marks the object as changed by a push (a bill built from another), as its form then treats it. */
    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
