/*
 * Stand-in for the host platform: fills the referenced objects of built objects. A reference set
 * only by id ("field_id") becomes the stored object of its entity (the declared base entity of the
 * field, else the field name), or an object holding just the id when the store has none; entry
 * rows are filled the same way.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    /** The stored objects of the type's entity with these ids (missing ids are skipped), references filled. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        java.util.List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = MemStore.get().find(type.getName(), pk);
            if (stored != null) {
                out.add(MemStore.get().load(stored));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            Object v = e.getValue();
            String key = e.getKey();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fill(row);
                }
            } else if (key.endsWith("_id") && key.length() > 3) {
                String field = key.substring(0, key.length() - 3);
                obj.values().remove(key);
                Object pk = MemStore.normalize(v);
                if (pk == null || (pk instanceof Long && (Long) pk == 0L)) {
                    obj.set(field, null);
                    continue;
                }
                String entity = field;
                IDataEntityProperty prop = obj.getDataEntityType().getProperty(field);
                if (prop instanceof kd.bos.entity.property.BasedataProp
                        && ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId() != null) {
                    entity = ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
                }
                DynamicObject stored = MemStore.get().find(entity, pk);
                obj.set(field, stored != null ? MemStore.get().load(stored)
                        : new DynamicObject(EntityMetadataCache.getDataEntityType(entity), pk));
            }
        }
    }
}
