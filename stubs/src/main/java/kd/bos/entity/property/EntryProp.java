/* Stand-in for the host platform: an entry (a collection of rows); the run's input declares it. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) getParent()).entryType(getName());
    }
}
