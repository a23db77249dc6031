/* Stand-in for the host platform: a plugin of a form, as its view's plugin proxy holds it. */
package kd.bos.form.plugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;

public interface IFormPlugin {
    String getPluginName();

    void clientCallBack(ClientCallBackEvent e);

    void beforeItemClick(BeforeItemClickEvent e);
}
