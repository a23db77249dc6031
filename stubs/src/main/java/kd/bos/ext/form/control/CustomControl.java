/* Stand-in for the host platform: a custom front-end control; the data sent to it is recorded ("data"). */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        state.put("data", data);
    }
}
