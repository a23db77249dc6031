/* Stand-in for the host platform: the edit control of a date-range field; it records the limits set on it. */
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    public DateRangeEdit(String key) {
        super(key);
    }

    public void setMinDate(Date minDate) {
        state.put("minDate", minDate);
    }
}
