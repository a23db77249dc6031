/* Stand-in for the host platform (SDK): extension point called for each field written to a split expense row. */
package kd.sdk.fi.er.extpoint.split;

import kd.sdk.fi.er.extpoint.model.SplitDataModelProxy;
import kd.sdk.fi.er.extpoint.model.SplitDynamicObjectProxy;

public interface SplitReimburseDetailServiceI {
    void splitField(SplitDataModelProxy model, SplitDynamicObjectProxy source, String parentPkValue, Long pkValue,
            int row, int tripIndex, int count, int index, String fieldName);
}
