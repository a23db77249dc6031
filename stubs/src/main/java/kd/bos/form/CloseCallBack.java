/* Stand-in for the host platform: whom a shown form reports back to when it closes (a plugin and an action id). */
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;

    /** The plugin, by class name, and the action id it is told of. */
    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    /** The plugin instance, by its class, and the action id. */
    public CloseCallBack(Object plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
