/*
 * Stand-in for the host platform: copies of data entities. The store is schemaless, so every
 * property counts as a stored one; entry rows are copied, referenced objects are shared.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    private OrmUtils() {
    }

    /** A copy of the object and its entry rows; with clearPrimaryKeyValue, none of them keeps its id. */
    public static Object clone(DataEntityBase dataEntity, IDataEntityType dt, boolean onlyDbProperty,
            boolean clearPrimaryKeyValue) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.values().remove("id");
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
