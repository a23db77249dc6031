/* Stand-in for the host platform: a label control; it records the text set on it. */
package kd.bos.form.control;

public class Label extends Control {
    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        state.put("text", text);
    }
}
