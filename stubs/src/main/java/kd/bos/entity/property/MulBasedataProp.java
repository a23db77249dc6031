/* Stand-in for the host platform: a multi-select basedata field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the rows (each holding "fbasedataid") kept under this field. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) getParent()).entryType(getName());
    }
}
