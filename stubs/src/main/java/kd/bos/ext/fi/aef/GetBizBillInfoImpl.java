/*
 * Stand-in for the host platform: the base of the services the accounting electronic archive (AEF)
 * calls to get a business bill's ticket (invoice) information. A product's implementation extends it.
 */
package kd.bos.ext.fi.aef;

public class GetBizBillInfoImpl {
}
