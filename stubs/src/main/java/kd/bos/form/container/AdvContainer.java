/* Stand-in for the host platform: a collapsible container; it records whether it is collapsed. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public AdvContainer() {
    }

    public AdvContainer(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        state.put("collapse", collapse);
    }
}
