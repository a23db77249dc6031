/*
 * Stand-in for the host platform: the one in-memory store behind the data service helpers
 * (entity number -> rows by id), the run's parameters and what a call saved, deleted or sent.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class MemStore {
    private static MemStore current = new MemStore();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, Map<Object, DynamicObject>> saved = new LinkedHashMap<>();
    private final Map<String, List<Object>> deleted = new LinkedHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(900000000000L);
    /** The run's input: parameters, operation statuses and answers of stand-in services. */
    private JSONObject input = new JSONObject();

    public static MemStore get() {
        return current;
    }

    /** Starts an empty store (one run, or one test). */
    public static MemStore reset() {
        current = new MemStore();
        kd.bos.entity.EntityMetadataCache.clear();
        return current;
    }

    public JSONObject input() {
        return input;
    }

    public void setInput(JSONObject input) {
        this.input = input == null ? new JSONObject() : input;
    }

    public long newId() {
        return sequence.incrementAndGet();
    }

    private static String key(String entity) {
        return entity == null ? "" : entity.toLowerCase();
    }

    public Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(key(entity), k -> new LinkedHashMap<>());
    }

    public boolean exists(String entity, Object pk) {
        return find(entity, pk) != null;
    }

    /** The stored row (not a copy), or null. */
    public DynamicObject find(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        Map<Object, DynamicObject> t = tables.get(key(entity));
        if (t == null) {
            return null;
        }
        DynamicObject row = t.get(normalize(pk));
        return row;
    }

    public static Object normalize(Object pk) {
        if (pk instanceof Number && !(pk instanceof Long)) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        if (pk instanceof DynamicObject) {
            return normalize(((DynamicObject) pk).getPkValue());
        }
        return pk;
    }

    public Collection<DynamicObject> rows(String entity) {
        return table(entity).values();
    }

    /** Copies of the stored rows, their basedata references filled from the store. */
    public DynamicObject load(DynamicObject row) {
        DynamicObject copy = row.copy();
        resolveRefs(copy, 2);
        return copy;
    }

    private void resolveRefs(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    resolveRefs(r, depth);
                }
            } else if (v instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = find(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null && stored != v) {
                    DynamicObject c = stored.copy();
                    resolveRefs(c, depth - 1);
                    e.setValue(c);
                }
            }
        }
    }

    /**
     * Stores a copy of the object, giving it and its entry rows ids where they have none. The
     * fields it holds replace those of a stored row with the same id; others stay, as when a
     * partial object is saved.
     */
    public void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject copy = obj.copy();
        Object pk = normalize(obj.getPkValue());
        DynamicObject stored = find(entity, pk);
        if (stored != null) {
            for (Map.Entry<String, Object> e : stored.values().entrySet()) {
                copy.values().putIfAbsent(e.getKey(), e.getValue());
            }
        }
        table(entity).put(pk, copy);
        saved.computeIfAbsent(key(entity), k -> new LinkedHashMap<>()).put(pk, copy);
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            obj.setPkValue(newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    assignIds(r);
                    if (r.get("seq") == null) {
                        r.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public boolean delete(String entity, Object pk) {
        Object k = normalize(pk);
        DynamicObject removed = table(entity).remove(k);
        if (removed != null) {
            deleted.computeIfAbsent(key(entity), x -> new ArrayList<>()).add(k);
            Map<Object, DynamicObject> s = saved.get(key(entity));
            if (s != null) {
                s.remove(k);
            }
        }
        return removed != null;
    }

    /** Records a message sent, a form shown or a notification, for the runner to print. */
    public void record(String kind, Map<String, Object> what) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("kind", kind);
        e.putAll(what);
        events.add(e);
    }

    public Map<String, Map<Object, DynamicObject>> saved() {
        return saved;
    }

    public Map<String, List<Object>> deleted() {
        return deleted;
    }

    public List<Map<String, Object>> events() {
        return events;
    }
}
