/*
 * Stand-in for the host platform: reads a dotted field path over a row, through referenced
 * objects (filled from the store) and entry rows, and compares values as the database would.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Paths {
    private Paths() {
    }

    /** Every value the path reaches; several when it crosses entry rows. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        walk(row, path.trim().toLowerCase().split("\\."), 0, out);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length && cur instanceof DynamicObjectCollection && !((DynamicObjectCollection) cur).isEmpty()
                && ((DynamicObjectCollection) cur).get(0).values().containsKey("fbasedataid")) {
            // A path that ends on a multi-select field reaches the objects selected in its rows.
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                out.add(r.get("fbasedataid"));
            }
            return;
        }
        if (i == segs.length) {
            out.add(cur instanceof ILocaleString ? ((ILocaleString) cur).getLocaleValue() : cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) cur;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : rows) {
                walk(r, segs, i, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        if (obj.values().containsKey(seg)) {
            walk(obj.values().get(seg), segs, i + 1, out);
            return;
        }
        // The rest of the path may be one flat key (a query row holds "org.name").
        String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        if (obj.values().containsKey(rest)) {
            out.add(obj.values().get(rest));
            return;
        }
        if ("id".equals(seg) || "fid".equals(seg)) {
            walk(obj.getPkValue(), segs, i + 1, out);
            return;
        }
        DynamicObject stored = MemStore.get().find(obj.getDataEntityType().getName(), obj.getPkValue());
        if (stored != null && stored != obj && stored.values().containsKey(seg)) {
            walk(stored.values().get(seg), segs, i + 1, out);
            return;
        }
        walk(obj.get(seg), segs, i + 1, out);
    }

    public static Object first(DynamicObject row, String path) {
        List<Object> v = values(row, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /** A value as the database holds it: a referenced object's id, a text's local value. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Compares two values as the database would; null when they can't be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    public static boolean equal(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    public static List<Object> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof java.util.Collection) {
            return new ArrayList<>((java.util.Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        return Collections.singletonList(value);
    }
}
