/* Stand-in for the host platform: a form plugin, bound to the view it serves. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The plugin's name: its class name. */
    public String getPluginName() {
        return getClass().getName();
    }
}
