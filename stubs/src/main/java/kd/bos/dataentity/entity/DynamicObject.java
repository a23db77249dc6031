/*
 * Stand-in for the host platform: a map-backed, schemaless data entity. A property is made on
 * first set, an entry collection on first read; an unknown property reads as null (0 / false for
 * the primitive getters). A basedata field holds a DynamicObject and also answers field_id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("row"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values, by lower-case property name. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    public boolean containsProperty(IDataEntityProperty property) {
        return containsProperty(property.getName());
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof kd.bos.entity.property.EntryProp || prop instanceof kd.bos.entity.property.MulBasedataProp) {
            // Read before it is set, an entry holds an empty collection, made on that first read.
            return getDynamicObjectCollection(name);
        }
        if (k.endsWith("_id")) {
            Object ref = values.get(k.substring(0, k.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(k.substring(dot + 1));
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        IDataEntityProperty p = type.getProperties().get(index);
        return get(p.getName());
    }

    public void set(String name, Object value) {
        kindOf(name, value);
        if ((value instanceof String || value instanceof ILocaleString) && !(value instanceof OrmLocaleValue)
                && type.getProperty(name) instanceof kd.bos.entity.property.MuliLangTextProp) {
            // A multilingual field holds its text as an OrmLocaleValue.
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof String) {
                text.setLocaleValue((String) value);
            } else {
                text.putAll((ILocaleString) value);
            }
            value = text;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key(name), value);
    }

    /** A property first given an entry or a referenced object takes that kind. */
    private void kindOf(String name, Object value) {
        IDataEntityProperty p = type.ensure(name);
        if (p.getClass() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.class) {
            return;
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty kind = null;
        if (value instanceof MulBasedataDynamicObjectCollection) {
            kind = new kd.bos.entity.property.MulBasedataProp();
        } else if (value instanceof DynamicObjectCollection) {
            kind = type.getParent() == null ? new kd.bos.entity.property.EntryProp()
                    : new kd.bos.entity.property.SubEntryProp();
        } else if (value instanceof DynamicObject) {
            kd.bos.entity.property.BasedataProp b = new kd.bos.entity.property.BasedataProp();
            b.setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
            kind = b;
        }
        if (kind != null) {
            kind.setName(p.getName());
            type.registerProperty(kind);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    private static Number number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public long getLong(String name) {
        Number n = number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        Number n = number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Number n = number(get(name));
        if (n == null) {
            return BigDecimal.ZERO;
        }
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    /** A date from a Date, a millisecond number or a text yyyy-MM-dd[ HH:mm:ss]. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = type.getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(type.entryType(name), this)
                : new DynamicObjectCollection(type.entryType(name), this);
        set(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = new LocaleString(v == null ? null : String.valueOf(v));
        if (v != null) {
            set(name, s);
        }
        return s;
    }

    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject r : src) {
                    rows.add(r.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
