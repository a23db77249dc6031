/*
 * Stand-in for the host platform (SDK extension point): lets an extension add properties to the
 * billing-pool query made before amounts are written back. No extension is registered here.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

import java.util.Map;

public interface IBeforeHandleBillPoolParamPrepare {

    /** Text appended to the select list, with its own leading comma. */
    String prepareSelectPropertiesBeforeAmountBack(Map<String, Object> extMap);
}
