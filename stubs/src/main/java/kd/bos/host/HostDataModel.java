/*
 * Stand-in for the host platform: a form's data model over one DynamicObject. A field that is
 * not on the head is looked up in the entries (and their sub-entries) whose rows hold it.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Keeps one DynamicObject as a form's data and resolves each field name to the head or to an
 * entry: a name not on the head is read as "<entry>.<field>" or found by a depth-first search of
 * entry row types, so a sub-entry's field is reached through its parent's current row. Current
 * rows are kept per lower-cased entry name, and default to 0 when the entry has rows and to -1
 * when it has none. Ids set on basedata fields become objects loaded from MemStore, and every
 * change that finds its row sets the changed flag, which load clears.
 */
public class HostDataModel implements kd.bos.entity.datamodel.IBillModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;
    private boolean changed;

    public HostDataModel(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(data.getDataEntityType().getName());
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty p = data.getDataEntityType().getProperty(name);
        if (p != null) {
            return p;
        }
        String entry = entryOf(name);
        return entry == null ? null : typeOf(entry).getProperty(name);
    }

    /** The entry (or sub-entry) whose rows hold the field; null for a head field. */
    private String entryOf(String field) {
        if (data.getDataEntityType().getProperty(field) != null) {
            return null;
        }
        // "<entry>.<field>" names a field of that entry's rows, as "tripentry.id" a trip row's id.
        int dot = field.indexOf('.');
        if (dot > 0 && getProperty(field.substring(0, dot)) instanceof kd.bos.entity.property.EntryProp) {
            return field.substring(0, dot);
        }
        return find(data.getDataEntityType(), field);
    }

    /** The field's name on an entry row: without the "<entry>." it may be given with. */
    private String rowField(String entry, String field) {
        return field.startsWith(entry + ".") ? field.substring(entry.length() + 1) : field;
    }

    private static String find(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                DynamicObjectType rowType = type.entryType(p.getName());
                if (rowType.getProperty(field) != null) {
                    return p.getName();
                }
                String deeper = find(rowType, field);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    private DynamicObjectType typeOf(String entry) {
        return getEntryEntity(entry).getDynamicObjectType();
    }

    /** The parent entry of a sub-entry, or null. */
    private String parentEntry(String entry) {
        if (data.getDataEntityType().getProperty(entry) != null) {
            return null;
        }
        return find(data.getDataEntityType(), entry);
    }

    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(rowField(entry, name));
    }

    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject row = entry == null ? null : getEntryRowEntity(entry, rowIndex, parentRowIndex);
        return row == null ? null : row.get(rowField(entry, name));
    }

    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry == null) {
            data.set(name, reference(name, value, data.getDataEntityType()));
            changed = true;
        } else {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            setValue(name, value);
            return;
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row != null) {
            row.set(rowField(entry, name), reference(rowField(entry, name), value, row.getDataEntityType()));
            changed = true;
        }
    }

    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            setValue(name, value);
            return;
        }
        DynamicObject row = entry == null ? null : getEntryRowEntity(entry, rowIndex, parentRowIndex);
        if (row != null) {
            row.set(rowField(entry, name), reference(rowField(entry, name), value, row.getDataEntityType()));
            changed = true;
        }
    }

    /** An id set on a basedata field becomes the referenced object, as the platform does. */
    private static Object reference(String name, Object value, DynamicObjectType type) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            return references((kd.bos.entity.property.MulBasedataProp) p, (Object[]) value, type);
        }
        if (p instanceof kd.bos.entity.property.BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String entity = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
            Object pk = MemStore.normalize(value);
            if (pk instanceof Long && (Long) pk == 0L) {
                return null;
            }
            DynamicObject stored = MemStore.get().find(entity, pk);
            return stored != null ? MemStore.get().load(stored)
                    : new DynamicObject(EntityMetadataCache.getDataEntityType(entity), pk);
        }
        return value;
    }

    /** Ids set on a multi-select basedata field become its rows, each holding the object as "fbasedataid". */
    private static Object references(kd.bos.entity.property.MulBasedataProp p, Object[] pks, DynamicObjectType type) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                type.entryType(p.getName()), null);
        for (Object pk : pks) {
            DynamicObject row = rows.addNew();
            Object ref = pk instanceof DynamicObject ? pk : reference("fbasedataid", pk, basedataRowType(p));
            row.set("fbasedataid", ref);
        }
        return rows;
    }

    private static DynamicObjectType basedataRowType(kd.bos.entity.property.MulBasedataProp p) {
        DynamicObjectType t = new DynamicObjectType(p.getName());
        kd.bos.entity.property.BasedataProp b = new kd.bos.entity.property.BasedataProp();
        b.setName("fbasedataid");
        b.setBaseEntityId(p.getBaseEntityId());
        t.registerProperty(b);
        return t;
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = parentEntry(entryName);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryName);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(data.getDataEntityType().entryType(entryName), null)
                : parentRow.getDynamicObjectCollection(entryName);
    }

    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex) {
        String parent = parentEntry(entryName);
        if (parent == null) {
            return getEntryRowEntity(entryName, rowIndex);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, parentRowIndex);
        if (parentRow == null) {
            return null;
        }
        DynamicObjectCollection rows = parentRow.getDynamicObjectCollection(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName.toLowerCase(), getEntryRowCount(entryName) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName.toLowerCase(), rowIndex);
    }

    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        // A new row takes the next line number (seq), as the platform numbers entry rows.
        rows.addNew().set("seq", rows.size());
        changed = true;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        changed = true;
        return at;
    }

    public int[] appendEntryRow(String entryName, int rowIndex, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(rowIndex + 1, rows.size()));
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = at + i;
        }
        changed = true;
        return indexes;
    }

    public void deleteEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            changed = true;
        }
    }

    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryName, sorted[i]);
        }
    }

    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        changed = true;
    }

    /**
     * Both cache updates do nothing in this stub, unlike the platform's model, which writes its
     * data back to the page cache.
     */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public void updateCache() {
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitialized() {
        return !initializing;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /** Replaces the data with the stored bill of this key (an empty bill with that id when none is stored). */
    public void load(Object pkValue) {
        DynamicObject stored = MemStore.get().find(data.getDataEntityType().getName(), pkValue);
        data.values().clear();
        if (stored != null) {
            data.values().putAll(MemStore.get().load(stored).values());
        } else {
            data.setPkValue(MemStore.normalize(pkValue));
        }
        changed = false;
    }
}
