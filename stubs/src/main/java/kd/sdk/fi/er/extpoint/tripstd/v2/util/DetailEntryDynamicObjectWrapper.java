/* Stand-in for the host platform's SDK: a detail row handed to an extension plugin. */
package kd.sdk.fi.er.extpoint.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailEntryDynamicObjectWrapper {
    private final DynamicObject detailEntry;

    public DetailEntryDynamicObjectWrapper(DynamicObject detailEntry) {
        this.detailEntry = detailEntry;
    }
}
