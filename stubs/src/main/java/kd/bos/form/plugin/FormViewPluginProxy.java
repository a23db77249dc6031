/*
 * Stand-in for the host platform: the plugins of a form view. No product form plugins run here,
 * so a view's proxy holds none: events fired through it reach no plugin.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** The plugin of the given class name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin p : plugIns) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }

    /** Fires afterBindData on every plugin (none here). */
    public void fireAfterBindData(EventObject e) {
    }

    /** Fires registerListener on every plugin (none here), as the view does once its controls exist. */
    public void fireRegisterListener(EventObject e) {
    }
}
