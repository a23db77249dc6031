/* Stand-in for the host platform (SDK): extension point run after orders were written into a reimbursement. */
package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITripOrderUpdateReimService {

    void orderUpdateReim(DynamicObject reimBill);
}
