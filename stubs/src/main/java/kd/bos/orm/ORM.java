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

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.get().newId();
        }
        return ids;
    }
}
