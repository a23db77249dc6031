/* Stand-in for the host platform: deletes rows from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.MemStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Query.find(entityName, filters, null)) {
            if (MemStore.get().delete(entityName, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemStore.get().delete(type.getName(), pk);
        }
    }
}
