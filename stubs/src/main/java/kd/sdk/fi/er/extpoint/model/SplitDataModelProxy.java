/* Stand-in for the host platform (SDK): the bill's data model as an extension of the row split sees it. */
package kd.sdk.fi.er.extpoint.model;

import kd.bos.entity.datamodel.IDataModel;

public class SplitDataModelProxy {
    private final IDataModel model;

    public SplitDataModelProxy(IDataModel model) {
        this.model = model;
    }
}
