/* Stand-in for the host platform (SDK): extension point that judges whether a travel order is used. */
package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITripCheckOrderUserStatusService {

    /** True when the order counts as used (may be reimbursed). */
    boolean checkOrderUserStatus(DynamicObject orderBill);
}
