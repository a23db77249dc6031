/*
 * Stand-in for the host platform: the "empty value" a filter compares with; a field equals it
 * when it is null, blank text or zero.
 */
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    /** True when v counts as empty: null, blank text or a zero number. */
    public static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0D;
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return isEmpty(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        return v.toString().trim().isEmpty();
    }

    @Override
    public String toString() {
        return "(empty)";
    }
}
