/* Stand-in for the host platform: the edit control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    private kd.bos.dataentity.metadata.IDataEntityProperty property;

    /** The property of the field the control edits. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        this.property = property;
    }
}
