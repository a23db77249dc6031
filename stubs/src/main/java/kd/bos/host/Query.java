/*
 * Stand-in for the host platform: runs a query over the in-memory store. Select fields accept
 * "a.b", "x as y" and "x y"; one row is given per entry row when entry fields are selected.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored rows (as loaded copies) that meet every filter, in order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(MemStore.get().rows(entity))) {
            DynamicObject loaded = MemStore.get().load(row);
            if (QFilter.testAll(filters, loaded)) {
                out.add(loaded);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String field = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object va = Paths.first(a, field);
                Object vb = Paths.first(b, field);
                if (va == null || vb == null) {
                    return va == vb ? 0 : (va == null ? -1 : 1);
                }
                Integer r = Paths.compare(va, vb);
                return r == null ? 0 : r;
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** Query rows: one per stored row, or one per entry row when entry fields are selected. */
    public static DynamicObjectCollection select(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = parseFields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : find(entity, filters, null)) {
            String entry = entryOf(row, fields);
            if (entry == null) {
                result.add(project(row, null, null, fields, rowType));
            } else {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    result.add(project(row, entry, null, fields, rowType));
                }
                for (DynamicObject er : rows) {
                    DynamicObject r = project(row, entry, er, fields, rowType);
                    // An entry filter keeps only the entry rows that meet it.
                    if (entryRowMeets(filters, entry, row, er)) {
                        result.add(r);
                    }
                }
            }
        }
        sort(result, orderBy);
        if (top > 0 && result.size() > top) {
            result = new ArrayList<>(result.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, result);
    }

    private static boolean entryRowMeets(QFilter[] filters, String entry, DynamicObject head, DynamicObject er) {
        if (filters == null) {
            return true;
        }
        DynamicObject single = head.copy();
        DynamicObjectCollection only = new DynamicObjectCollection(er.getDataEntityType(), single);
        only.add(er);
        single.set(entry, only);
        return QFilter.testAll(filters, single);
    }

    /** The names the rows of a select answer under. */
    public static List<String> selectAliases(String selectFields) {
        List<String> names = new ArrayList<>();
        for (String[] f : parseFields(selectFields)) {
            names.add(f[1]);
        }
        return names;
    }

    static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            selectFields = "id";
        }
        for (String f : selectFields.split(",")) {
            String t = f.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] parts = t.split("(?i)\\s+as\\s+");
            if (parts.length == 1) {
                // "path alias": the alias may follow the path without "as".
                parts = t.split("\\s+");
            }
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            fields.add(new String[]{path, alias});
        }
        return fields;
    }

    private static String entryOf(DynamicObject row, List<String[]> fields) {
        for (String[] f : fields) {
            String first = f[0].split("\\.")[0].toLowerCase();
            if (f[0].contains(".") && row.values().get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    private static DynamicObject project(DynamicObject head, String entry, DynamicObject er, List<String[]> fields,
            DynamicObjectType rowType) {
        DynamicObject out = new DynamicObject(rowType);
        for (String[] f : fields) {
            Object v;
            String path = f[0];
            if ("*".equals(path)) {
                for (java.util.Map.Entry<String, Object> e : head.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        out.set(e.getKey(), plain(e.getValue()));
                    }
                }
                continue;
            }
            if (entry != null && path.toLowerCase().startsWith(entry + ".")) {
                v = er == null ? null : Paths.first(er, path.substring(entry.length() + 1));
            } else {
                v = Paths.first(head, path);
            }
            out.set(f[1], plain(v));
        }
        return out;
    }

    /** A query answers the id of a referenced object, not the object. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        return v;
    }
}
