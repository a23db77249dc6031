/* Stand-in for the host platform: a control of a form; it records what was set on it. */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class Control {
    private String key;
    protected final Map<String, Object> state = new LinkedHashMap<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVisible(boolean visible) {
        state.put("visible", visible);
    }

    public void setEnable(String prop, boolean enable, int rowIndex) {
        state.put("enable" + (rowIndex >= 0 ? "[" + rowIndex + "]" : ""), enable);
    }

    /** What was set on the control, by name. */
    public Map<String, Object> getState() {
        return state;
    }
}
