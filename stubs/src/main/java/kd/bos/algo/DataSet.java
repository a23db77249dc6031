/* Stand-in for the host platform: a one-pass result set over query rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private final List<String> names;
    private int next;

    public DataSet(List<DynamicObject> rows, List<String> names) {
        this.rows = new ArrayList<>(rows);
        this.names = names;
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++), names);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rows, names);
    }

    /**
     * close() does nothing in this stub; the platform's DataSet releases the resources behind the
     * set when it is closed.
     */
    public void close() {
    }

    /**
     * The rows not yet read here that meet a filter expression, as a filter gives it by toString():
     * "field op value", then " and (...)" / " or (...)" nests; "1=1" holds for every row.
     */
    public DataSet filter(String expr) {
        kd.bos.orm.query.QFilter filter = parseFilter(expr);
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows.subList(next, rows.size())) {
            if (filter.test(row)) {
                kept.add(row);
            }
        }
        return new DataSet(kept, names);
    }

    private static kd.bos.orm.query.QFilter parseFilter(String expr) {
        String e = expr.trim();
        List<int[]> nests = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && c == ' ') {
                String rest = e.substring(i).toLowerCase();
                int len = rest.startsWith(" and (") ? 6 : rest.startsWith(" or (") ? 5 : 0;
                if (len > 0) {
                    nests.add(new int[]{i, i + len - 1});
                    i += len - 2;
                }
            }
        }
        String head = nests.isEmpty() ? e : e.substring(0, nests.get(0)[0]);
        kd.bos.orm.query.QFilter filter = term(head.trim());
        for (int[] n : nests) {
            int open = n[1];
            int close = open;
            for (int d = 0; close < e.length(); close++) {
                d += e.charAt(close) == '(' ? 1 : e.charAt(close) == ')' ? -1 : 0;
                if (d == 0) {
                    break;
                }
            }
            kd.bos.orm.query.QFilter inner = parseFilter(e.substring(open + 1, close));
            filter = e.substring(n[0], open).trim().equalsIgnoreCase("and") ? filter.and(inner) : filter.or(inner);
        }
        return filter;
    }

    private static kd.bos.orm.query.QFilter term(String t) {
        if ("1=1".equals(t.replace(" ", ""))) {
            return kd.bos.orm.query.QFilter.of("1=1");
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "^([\\w.]+)\\s+(is not null|is null|not in|not like|like|in|>=|<=|!=|<>|=|>|<)\\s*(.*)$",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(t);
        if (!m.matches()) {
            throw new IllegalArgumentException("DataSet.filter: unsupported expression " + t);
        }
        String text = m.group(3).trim();
        Object value = text;
        if (m.group(2).toLowerCase().startsWith("is ") || "null".equals(text)) {
            value = null;
        } else if (text.startsWith("[") && text.endsWith("]")) {
            List<String> items = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                items.add(item.trim());
            }
            value = items;
        }
        return new kd.bos.orm.query.QFilter(m.group(1), m.group(2), value);
    }

    /** An inner join of the rows not yet read here with those of the other set. */
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(rows.subList(next, rows.size()), other.rows.subList(other.next, other.rows.size()));
    }

    /** The rows not yet read here, grouped by the given fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(new ArrayList<>(rows.subList(next, rows.size())), fields);
    }
}
