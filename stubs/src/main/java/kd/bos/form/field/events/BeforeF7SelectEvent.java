/* Stand-in for the host platform: raised before a basedata field's selection list (F7) is shown. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
    private FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Raised by the field's control for an entry row (0 on the head); the list to show is set afterwards. */
    public BeforeF7SelectEvent(Object source, int row, Object param) {
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Filters listeners add for the list beside those of its show parameter. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
