/* Stand-in for the host platform (SDK): the row being split as an extension of the row split sees it. */
package kd.sdk.fi.er.extpoint.model;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitDynamicObjectProxy {
    private final DynamicObject source;

    public SplitDynamicObjectProxy(DynamicObject source) {
        this.source = source;
    }
}
