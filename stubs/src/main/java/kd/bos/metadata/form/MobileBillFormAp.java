/* Stand-in for the host platform: the layout root of a mobile bill form. */
package kd.bos.metadata.form;

public class MobileBillFormAp extends BillFormAp {
}
