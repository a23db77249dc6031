/* Stand-in for the host platform: the base of data entities. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract DynamicObjectType getDataEntityType();

    public abstract Object getPkValue();
}
