/* Stand-in for the host platform: a toolbar item is about to be clicked; a plugin may cancel it. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    /** Whether a plugin cancelled the click (no plugins run here). */
    public boolean isCancel() {
        return cancel;
    }
}
