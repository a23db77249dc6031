/* Stand-in for the host platform: the type of the rows of an entry (or sub-entry). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
