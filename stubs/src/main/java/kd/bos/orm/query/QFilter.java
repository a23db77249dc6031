/*
 * Stand-in for the host platform: a filter condition, evaluated for real over rows:
 * = != <> > >= < <= in, not in, like, not like, is null, is not null, joined by and/or, with
 * dotted paths through referenced objects and entry rows. The nests are applied left to right.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;

/**
 * Filters here are evaluated in memory over DynamicObject rows through test and testAll, with
 * dotted paths read by Paths.values. Nests are combined strictly left to right with no precedence,
 * so "a or b and c" is read as "(a or b) and c".
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The compare operators under their QFilter names, as callers pass them (QFilter.equals ...). */
    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    public static final String in = QCP.in;
    private final String property;
    private final String cp;
    private final Object value;
    /** A filter that holds for every row (QFilter.of("1=1")). */
    private final boolean always;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.always = false;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter(boolean always) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.always = always;
    }

    /** Only the constant expressions "1=1" / "1!=1" and "field op ?" with one parameter are read. */
    public static QFilter of(String expr, Object... params) {
        // Only single terms, and-joined terms, or or-joined terms with literal values are read.
        // Any other expression, such as one that mixes and with or, throws
        // IllegalArgumentException.
        String e = expr.replace(" ", "");
        if ("1=1".equals(e)) {
            return new QFilter(true);
        }
        if ("1!=1".equals(e) || "1<>1".equals(e) || "1=0".equals(e)) {
            // "1!=1" becomes an always-true filter and-ed with the term 1 = 0. own() reads that
            // term as Paths.equal(1, 0), so test gives false for every row.
            QFilter f = new QFilter(true);
            f.nests.add(new Object[]{"and", new QFilter("1", "=", 0)});
            return f;
        }
        java.util.regex.Matcher m = Pattern
                .compile("^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|not like|like|is null|is not null)\\s*(\\(?\\?\\)?)?\\s*$",
                        Pattern.CASE_INSENSITIVE)
                .matcher(expr);
        if (!m.matches()) {
            QFilter compound = compound(expr, params);
            if (compound != null) {
                return compound;
            }
            QFilter either = either(expr);
            if (either != null) {
                return either;
            }
            throw new IllegalArgumentException("QFilter.of: unsupported expression " + expr);
        }
        Object v = params.length == 0 ? null : (params.length == 1 ? params[0] : params);
        return new QFilter(m.group(1), m.group(2), v);
    }

    public static QFilter equals(String property, Object value) {
        return new QFilter(property, QCP.equals, value);
    }

    public static QFilter not_equals(String property, Object value) {
        return new QFilter(property, QCP.not_equals, value);
    }

    public static QFilter in(String property, Object value) {
        return new QFilter(property, QCP.in, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter like(String property, Object value) {
        return new QFilter(property, QCP.like, value);
    }

    /**
     * One term, or terms joined by "and": "field op ?", "field op 'text'", "field op 123", "field is
     * [not] null"; each "?" takes the next parameter. Null when the expression is not of that form.
     */
    private static QFilter compound(String expr, Object[] params) {
        String[] terms = expr.trim().split("(?i)\\s+and\\s+");
        Pattern term = Pattern.compile(
                "^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|is null|is not null)\\s*(\\?|'[^']*'|-?\\d+(?:\\.\\d+)?)?\\s*$",
                Pattern.CASE_INSENSITIVE);
        QFilter result = null;
        int next = 0;
        for (String t : terms) {
            java.util.regex.Matcher m = term.matcher(t);
            if (!m.matches() || (m.group(3) == null) != m.group(2).toLowerCase().startsWith("is ")) {
                return null;
            }
            String v = m.group(3);
            Object value = v == null ? null
                    : "?".equals(v) ? (next < params.length ? params[next++] : null)
                    : v.startsWith("'") ? v.substring(1, v.length() - 1) : new java.math.BigDecimal(v);
            QFilter f = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /**
     * Terms with literal values joined by "or": "field op 'text'" or "field op 123", e.g.
     * "producttype !='2' or servicefeepaytype='1'". Null when the expression is not of that form.
     */
    private static QFilter either(String expr) {
        String[] terms = expr.trim().split("(?i)\\s+or\\s+");
        if (terms.length < 2) {
            return null;
        }
        Pattern term = Pattern.compile("^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*('[^']*'|-?\\d+(?:\\.\\d+)?)\\s*$");
        QFilter result = null;
        for (String t : terms) {
            java.util.regex.Matcher m = term.matcher(t);
            if (!m.matches()) {
                return null;
            }
            String v = m.group(3);
            QFilter f = new QFilter(m.group(1), m.group(2),
                    v.startsWith("'") ? v.substring(1, v.length() - 1) : new java.math.BigDecimal(v));
            result = result == null ? f : result.or(f);
        }
        return result;
    }

    /** The filter as text (serialized form), read back by fromSerializedString. */
    public String toSerializedString() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("QFilter cannot be serialized: " + this, e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + text, e);
        }
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = always ? new QFilter(true) : new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when the row meets this filter and its nests. */
    public boolean test(DynamicObject row) {
        boolean result = always || own(row);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean own(DynamicObject row) {
        if ("1".equals(property)) {
            return Paths.equal(1, value);
        }
        List<Object> found = Paths.values(row, property);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (one(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean one(Object v) {
        // Comparing with QEmptyValue under =, != or <> tests emptiness, not equality: null, blank
        // text, a zero number, or an object whose key is empty.
        if (value instanceof QEmptyValue && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return "=".equals(cp) == QEmptyValue.isEmpty(v);
        }
        switch (cp) {
            case "is null":
                // A zero number counts as null only when the property name ends with "id".
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0
                        && property.endsWith("id"));
            case "is not null":
                return v != null && !"".equals(v);
            case "=":
                return Paths.equal(v, value);
            case "!=":
            case "<>":
                // A null field value fails !=, <>, not in and not like, as well as every ordering
                // comparison.
                return v != null && !Paths.equal(v, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer c = v == null ? null : Paths.compare(v, value);
                return c != null && ((cp.startsWith(">") ? c > 0 : c < 0) || (cp.endsWith("=") && c == 0));
            case "in":
                return inList(v);
            case "not in":
                return v != null && !inList(v);
            case "like":
            case "ftlike":
                return v != null && like(v.toString());
            case "not like":
                return v != null && !like(v.toString());
            default:
                throw new IllegalArgumentException("QFilter: unsupported operator " + cp);
        }
    }

    private boolean inList(Object v) {
        for (Object candidate : Paths.asList(value)) {
            if (Paths.equal(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(String text) {
        String pattern = String.valueOf(value);
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        // A pattern without % or _ matches anywhere in the text, as if it were wrapped in %.
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(always ? "1=1" : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
