/* Stand-in for the host platform: the ORM over the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;

public class ORM {
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public long genLongId(String entityName) {
        return MemStore.get().newId();
    }

    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return MemStore.get().newId();
    }

    /** Gives the object an id from the store's sequence when it has none. */
    public void setPrimaryKey(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.setPkValue(MemStore.get().newId());
        }
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.get().newId();
        }
        return ids;
    }

    public long[] genLongIds(kd.bos.dataentity.metadata.IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields,
            kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.host.Query.select(entityName, selectFields, filters, null, -1);
    }

    /** The number of the entity's rows that meet the filters. */
    public int count(String algoKey, String entityName, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.host.Query.find(entityName, filters, null).size();
    }
}
