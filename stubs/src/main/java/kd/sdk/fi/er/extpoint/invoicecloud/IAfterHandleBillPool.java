/*
 * Stand-in for the host platform (SDK extension point): lets an extension fill a built
 * billing-pool object from the generate model's extension map. No extension is registered here.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAfterHandleBillPool {

    void handleExtMapAfterGenBillPool(Map<String, Object> extMap, DynamicObject billingPool);
}
