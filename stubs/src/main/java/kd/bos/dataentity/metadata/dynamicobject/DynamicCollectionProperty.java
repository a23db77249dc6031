/* Stand-in for the host platform: a property holding a collection of rows (an entry). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return ((DynamicObjectType) getParent()).entryType(getName());
    }
}
